/*
 * Builds an android.graphics.Path through a list of PointEx points, giving each point a tangent
 * (dx, dy) that is used as its cubic control offset. Only the last two points get their tangent
 * recomputed on each call. The other points keep whatever dx and dy they already hold. The path
 * then visits points in steps of three.
 */
package com.fensavio.analysis;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * Builds the smooth pitch curve of the record screen: cubic segments through the points, the
 * control offsets a third of the distance to the neighbours.
 */
class Gfx {
	public static Path makePath(ArrayList<PointEx> points) {
		if (points.size() > 1) {
			// The loop starts at size - 2, so a list of 6 points updates only indices 4 and 5.
			// Index 4 gets (p5 - p3) / 3 and index 5 gets (p5 - p4) / 3.
			for (int j = points.size() - 2; j < points.size(); j++) {
				if (j >= 0) {
					PointEx point = points.get(j);
					if (j == 0) {
						PointEx next = points.get(j + 1);
						point.dx = (next.x - point.x) / 3;
						point.dy = (next.y - point.y) / 3;
					} else if (j == points.size() - 1) {
						PointEx prev = points.get(j - 1);
						point.dx = (point.x - prev.x) / 3;
						point.dy = (point.y - prev.y) / 3;
					} else {
						PointEx next = points.get(j + 1);
						PointEx prev = points.get(j - 1);
						point.dx = (next.x - prev.x) / 3;
						point.dy = (next.y - prev.y) / 3;
					}
				}
			}
		}
		Path path = new Path();

		// The first step makes the last index land on a visited point, and after the first cubic
		// every step is 3. For 5 points the step is 7 % 3 = 1, so indices 0, 1 and 4 are visited.
		// For 4 points it is 6 % 3 = 0, becoming 3, so indices 0 and 3 are visited. A single point
		// gives only a moveTo.
		int step = (points.size() + 2) % 3;
		if (step <= 0) step = 3;

		for (int i = 0; i < points.size(); i += step) {
			PointEx pt = points.get(i);
			if (0 == i) {
				path.moveTo(pt.x, pt.y);
			} else {
				PointEx ptPrev = points.get(i - 1);
				path.cubicTo(ptPrev.x + ptPrev.dx, ptPrev.y + ptPrev.dy, pt.x - pt.dx, pt.y - pt.dy, pt.x, pt.y);
				step = 3;
			}
		}
		return path;
	}
}
