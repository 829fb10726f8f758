/*
 * Pairs a slur's bounding box with whether its arc bows upward, as DrawSlurs reads when drawing.
 */
package com.fensavio.musicscore.ui;

import android.graphics.RectF;

public class Slur {
	private boolean isSlurUp;
	private RectF slurRectF;
	
	public Slur(boolean isSlurUp, RectF slurRectF){
		this.isSlurUp = isSlurUp;
		this.slurRectF = slurRectF;
	}

	public boolean isSlurUp() {
		return isSlurUp;
	}

	public RectF getSlurRectF() {
		return slurRectF;
	}
}
