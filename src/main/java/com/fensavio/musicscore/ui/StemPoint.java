/*
 * Keeps a stem as one x and two y floats, fixed by the constructor. With a single x the line is
 * always vertical, and its length is the difference between the two y values.
 */
package com.fensavio.musicscore.ui;

/**
 * A stem's line: one x, from its start y (at the note head) to its end y.
 */
public class StemPoint {
	private float startX;
	private float startY;
	private float endY;

	public StemPoint(float startX, float startY, float endY) {
		this.startX = startX;
		this.startY = startY;
		this.endY = endY;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndY() {
		return endY;
	}
}
