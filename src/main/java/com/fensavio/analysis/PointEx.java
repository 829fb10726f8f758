/*
 * Holds a mutable 2D point plus dx and dy, which both start at zero.
 */
package com.fensavio.analysis;

/**
 * 点を表す
 * 座標位置の他にdx,dyを含む
 */
class PointEx
{
	float x;
	float y;
	float dy;
	float dx;

	public PointEx(float in_x, float in_y)
	{
		x = in_x;
		y = in_y;
		dy = 0;
		dx = 0;

	}

	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}
};
