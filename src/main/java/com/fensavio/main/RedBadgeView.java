/*
 * A plain View that paints one red anti-aliased circle. Its radius starts at 0, so nothing shows
 * until setRadius is called.
 */
package com.fensavio.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A red dot marking a new item; drawn at the centre of the view with the radius set in pixels.
 */
public class RedBadgeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;

    public RedBadgeView(Context context) {
        super(context);
        paint.setColor(Color.RED);
    }

    /**
     * invalidate() schedules a redraw so the new radius appears without any other change to the
     * view.
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is not limited to the view size. A radius larger than half the smaller side
        // is cut off at the view's edges.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
