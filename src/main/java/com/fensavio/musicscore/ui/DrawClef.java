/*
 * Draws a clef as a bitmap that is picked by its kind and scaled from the note head width and the
 * staff line spacing. The bitmap and its Y are built in setAbsoluteYposition, and onDraw only uses
 * what that call stored, so the Y position must be set before drawing. The F clef is moved down
 * one line spacing when it is built. The C clef gets the same shift when it is drawn.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.Clef;
import com.fensavio.musicscore.element.KindOfClef;

public class DrawClef extends UIforBasicMusicScoreElementABS {
	
	private Clef clef;
	private Bitmap clefBitmap;
	private float yPosition;
	/**
	 * This initializer reads the shared line spacing when the object is constructed, so any later
	 * change to the display measures does not affect it.
	 */
	private float bitmapHeight = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
	
	public DrawClef(Clef inClef, int rightMarginWidth) {
		super(rightMarginWidth);
		clef = inClef;		
	}
	
	
	@Override
	public void setAbsoluteYposition(float iniferYPoistion)
	{
		// The parent sets absoluteYposition first, and the bitmap setup then copies it into
		// yPosition.
		super.setAbsoluteYposition(iniferYPoistion);
		setBitmapResourceAsToClef();
	}
	
	
	//음자리표의 종류에 따라서 음자리표의 비트맵 생성하는 메소드.
	private void setBitmapResourceAsToClef() 
	{
		yPosition = absoluteYposition;
		Bitmap bitmap;
		
		// There is no default case, so any other kind leaves clefBitmap as it was.
		switch(clef.getKindOfClef())
		{
			case G:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.g_clef);
				// The int cast applies before multiplying, so the height is a whole multiple of 6.
				// A spacing of 25.83 gives 25 * 6 = 150.
				clefBitmap = Bitmap.createScaledBitmap(bitmap, (int)(noteHeadWidth * 3), (int) bitmapHeight * 6, true);
				break;
				
			case F:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.f_clef);
				// Here the cast comes after the multiply: 25.83 * 3.2 gives 82.
				clefBitmap = Bitmap.createScaledBitmap(bitmap, (int)(noteHeadWidth * 2), (int) (bitmapHeight * 3.2), true);				
				yPosition = yPosition + DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
				
		    	break;
				
			case C:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_clef);
				clefBitmap = Bitmap.createScaledBitmap(bitmap, (int)(noteHeadWidth * 2), (int) bitmapHeight * 4, true);					
		    	break;
		}
	}//setBitmapResourceAsToClef

	@Override
	public void onDraw(Canvas canvas) 
	{
		// The C clef is drawn one line spacing below the stored Y. The other kinds are drawn at
		// the stored Y.
		if(clef.getKindOfClef() == KindOfClef.C)
		{
			canvas.drawBitmap(clefBitmap, getAbSoluteStartXPosition(), yPosition + DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine(), paint);
		}else
		{
			canvas.drawBitmap(clefBitmap, getAbSoluteStartXPosition(), yPosition, paint);
		}
		
	}//onDraw
	
	
}//DrawClef
