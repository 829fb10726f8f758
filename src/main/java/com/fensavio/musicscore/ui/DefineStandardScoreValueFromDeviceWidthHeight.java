/*
 * Works out layout measures for drawing a score from a display size and keeps them in static
 * fields that every caller shares. One of the setMusicScoreWidthAndHight overloads, or
 * setDeviceWidthAndHeight itself, has to run before the getters, because the getters only read
 * these fields. The standard value is a tenth of the larger of width and height. The staff start
 * Y, the staff line spacing and the note head width are all derived from it through
 * getDeviceDisplayHeightDividedByRate.
 */
package com.fensavio.musicscore.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

//기기의 너비와 높이에 따른 표준값 설정.
//클래스단위.
public class DefineStandardScoreValueFromDeviceWidthHeight {
	private static int standardValueForMusicScore;
	private static int deviceDisplayWidth;
	private static int deviceDisplayHeight;
	
	
	//너비와 높이 중 큰 값을 기준으로 표준값을 계산.
	public static void setDeviceWidthAndHeight( int inputDeviceDisplayWidth, int inputDeviceDisplayHeight)
	{
		deviceDisplayWidth = inputDeviceDisplayWidth;
		deviceDisplayHeight = inputDeviceDisplayHeight;
		int rateValue;
		rateValue = 10;
		
		// When width equals height the else branch runs, which gives the same value. For example,
		// 1080x1920 takes height: 1920 / 10 = 192.
		if (( deviceDisplayWidth - deviceDisplayHeight) > 0)
		{
			standardValueForMusicScore = deviceDisplayWidth / rateValue ;
		}
		else
		{
			standardValueForMusicScore = deviceDisplayHeight / rateValue;
		}
	}
	
	public static void setMusicScoreWidthAndHight(Context context, int dwidth, int dheight)
	{	
		int currentDeviceDisplayWidth = dwidth;
		int currentDeviceDisplayHeight = dheight;
		
		int tempdeviceDisplayWidth;
		tempdeviceDisplayWidth = currentDeviceDisplayWidth;
		
		// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the margin is 30
		// pixels at any density and the width shrinks by 60.
		float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,30,context.getResources().getDisplayMetrics());
		
		//좌우 여백을 뺀 너비.
		float width = (float)tempdeviceDisplayWidth - (pxWidth * 2);
		
		setDeviceWidthAndHeight((int)width , currentDeviceDisplayHeight);
	}
	
	
	public static void setMusicScoreWidthAndHight(Context context)
	{	
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int currentDeviceDisplayWidth = displayMetrics.widthPixels;
        int currentDeviceDisplayHeight = displayMetrics.heightPixels;
		
		int tempdeviceDisplayWidth;
		tempdeviceDisplayWidth = currentDeviceDisplayWidth;
		
		// This overload uses a 15 pixel margin on each side, so the width shrinks by 30.
		float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,15,context.getResources().getDisplayMetrics());
		
		//좌우 여백을 뺀 너비.
		float width = (float)tempdeviceDisplayWidth - (pxWidth * 2);
		
		setDeviceWidthAndHeight((int)width , currentDeviceDisplayHeight);
	}
	
	
	//음표 표시부분의 높이 값을 리턴.
	public static int getDeviceDisplayHeight()
	{
		return deviceDisplayHeight;
	}
	
	//음표 표시부분의 너비 값을 리턴.
	public static int getDeviceDisplayWidth()
	{
		return deviceDisplayWidth;
	}
	
	public static int getDeviceDisplayHeightDividedByRate()
	{
		// The int cast truncates, so a standard value of 192 gives 307.
		return (int) (standardValueForMusicScore * 1.6f);
	}
	
	public static int getDeviceDisplayWidthDividedByRate()
	{
		return (int) (standardValueForMusicScore * 1.5f);
	}
	
	//음표 표시부분에서 각 요소별 좌우 마진폭.
	public static int getMarginBetweenViewElement()
	{
		// Integer division, so any width under 300 gives a margin of 0.
		return (deviceDisplayWidth / 300);

	}
	

	public static float getStartYvalueForStaff()
	{
		// The int is divided by 4 before the float cast, so 307 gives 76.0 and the fraction is
		// lost.
		return (float) (getDeviceDisplayHeightDividedByRate() /4);
	}
	
	public static float getSpanValueBetweenStaffLineAndLine()
	{
		float startY, endY;
		startY = getStartYvalueForStaff();
		endY = getDeviceDisplayHeightDividedByRate() - startY;
		
		// The staff runs from startY to height minus startY, split into six. From 307: (231 - 76)
		// / 6 ≈ 25.83.
		return ((endY - startY) / 6);
	}
	
	public static float getNoteHeadWidth()
	{
		float value = getSpanValueBetweenStaffLineAndLine();
		// The diagonal of a square whose side is the line spacing, scaled by 0.9. A spacing of
		// 25.83 gives about 32.88.
		return (float) ((Math.sqrt(2 * value * value ) * 0.9f));
	}

}
