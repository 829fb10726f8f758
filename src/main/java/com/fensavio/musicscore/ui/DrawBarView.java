package com.fensavio.musicscore.ui;

import android.graphics.Canvas;

import com.fensavio.musicscore.element.BarLine;

// Bar를 드로우 하는 클래스.
public class DrawBarView extends UIforBasicMusicScoreElementABS {
	
	private BarLine bar;
	private float spanBetweenStaff;
	
	public DrawBarView(BarLine inbar, int rightMarginWidth) {
		super(rightMarginWidth);
		bar = inbar;
		super.basicMusicScoreElementIF = bar;
		// Read once at construction, so a later change to the standard values does not resize an
		// existing bar.
		spanBetweenStaff = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
	}
	
	
	private void drawLineAsFlowBarType(Canvas canvas)
	{
		float startX = this.getAbSoluteStartXPosition() + (this.sumWidthAndRightMarginOfView / 2.0f);
		float startY = this.absoluteYposition + spanBetweenStaff;
		// The line runs from one gap below the reference Y to five gaps below it, four gaps in
		// all.
		float endY = this.absoluteYposition + (spanBetweenStaff * 5);

		
		//바 종류 4: 얇은 선을 앞에 하나 더 긋고 굵은 선으로 그림.
		if (bar.getKindOfBarLine() == BarLine.END_OF_BAR)
		{
			super.paint.setStrokeWidth(this.noteHeadWidth * 0.15f);
			// END_OF_BAR draws a thin line half a note head to the left first, then widens the stroke
			// for the main line.
			float newStartX = startX - (this.noteHeadWidth / 2);
			canvas.drawLine(newStartX , startY, newStartX, endY, super.paint);
			super.paint.setStrokeWidth(this.noteHeadWidth * 0.3f);
		}
		
		if (bar.getKindOfBarLine() == BarLine.STANDARD_BAR)
		{
			super.paint.setStrokeWidth(this.noteHeadWidth * 0.15f);
		}
		canvas.drawLine(startX , startY, startX, endY, super.paint);
		
		// Restores the shared paint to the default thin stroke so other drawing done with it is
		// not affected.
		super.paint.setStrokeWidth(this.noteHeadWidth * 0.06f);
	}

	
	@Override
	public void onDraw(Canvas canvas)
	{
		//Type에 따른 분기처리 메소드.
		drawLineAsFlowBarType(canvas);
	}

}
