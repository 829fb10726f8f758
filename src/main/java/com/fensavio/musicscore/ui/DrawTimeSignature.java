/*
 * Draws a time signature as two stacked numbers at the element's position, with text 2.2 head
 * widths in size.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Canvas;

import com.fensavio.musicscore.element.TimeSignature;

/**
 * 메저시작에 있는 Time signature를 UI로 나타낸다.
 */
public class DrawTimeSignature extends UIforBasicMusicScoreElementABS {
	private TimeSignature timeSignature;

	public DrawTimeSignature(TimeSignature timeSignature, int remainRightWidth){
		super(remainRightWidth);
		this.timeSignature = timeSignature;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		 
		paint.setTextSize(noteHeadWidth * 2.2f);
		// The top number's baseline is three staff spacings below the element's y, and the bottom
		// number's baseline is 1.55 head widths lower.
		float addHeight = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine() * 3;
		canvas.drawText("" + timeSignature.getTopNumber(), absoluteXposition, absoluteYposition + addHeight, paint);
		canvas.drawText("" + timeSignature.getBottomNumber(), absoluteXposition, absoluteYposition + addHeight + noteHeadWidth * 1.55f , paint);
	}
	
	
}
