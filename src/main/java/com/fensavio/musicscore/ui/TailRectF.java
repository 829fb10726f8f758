/*
 * Stores a tail's rectangle and whether the tail hangs downward; DrawStemsAndBeams places the tail
 * image using only this rectangle's left and top.
 */
package com.fensavio.musicscore.ui;

import android.graphics.RectF;

public class TailRectF {
	private RectF tailRectF;
	private boolean isDownDrawTail;
	
	public TailRectF(float x1, float y1, float x2, float y2,
			boolean isDownDrawTail){
		this.tailRectF = new RectF(x1, y1, x2, y2);
		this.isDownDrawTail = isDownDrawTail;
	}

	public boolean isDownDrawTail() {
		return isDownDrawTail;
	}

	public RectF getTailRectF() {
		return tailRectF;
	}
	
}
