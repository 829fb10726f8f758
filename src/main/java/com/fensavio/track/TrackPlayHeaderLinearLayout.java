/*
 * LinearLayout that paints a 5 px white playhead line over its children at a set x. setStartX
 * moves the line and invalidates, so the next draw shows it.
 */
package com.fensavio.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TrackPlayHeaderLinearLayout extends LinearLayout {

    private Paint paint;
    private float startX = -1f;
    public TrackPlayHeaderLinearLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
    }

    public TrackPlayHeaderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The line is drawn after the children so it stays on top. The initial -1, or any x of 5
        // or less passed to setStartX, leaves it hidden.
        if (startX > 0) {
            canvas.drawLine(startX, 0, startX, getHeight(), paint);
        }
    }

    public void setStartX (float x) {
        // Shifts left by the stroke width, so x = 100 draws the line at 95.
        startX = x - paint.getStrokeWidth();
        invalidate();
    }
}
