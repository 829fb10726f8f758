package com.fensavio.musicscore.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class DrawSlurs {
	private List<Slur> slurList;

	public DrawSlurs() {
		slurList = new ArrayList<Slur>();
	}

	public void addSlur(Slur slur) {
		slurList.add(slur);
	}

	/**
	 * Up slurs sweep 180 degrees from 180, over the top of the oval; down slurs sweep 120 degrees
	 * from 30, along the bottom.
	 */
	public void onDraw(Canvas canvas, Paint paint) {
		for (Slur slur : slurList) {
			if(slur.isSlurUp()){
				
				canvas.drawArc( slur.getSlurRectF(), 180, 180, false,paint);
			}
			else{
				canvas.drawArc( slur.getSlurRectF(), 30, 120, false,paint);
			}
		}
	}
}
