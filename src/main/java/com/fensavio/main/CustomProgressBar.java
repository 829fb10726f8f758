/*
 * A ProgressBar that draws its own white round-capped arc, starting at the top and sweeping
 * clockwise in proportion to progress, and a full circle once progress reaches 100. Stroke width
 * and insets are designed for a 1440-pixel-wide screen and scaled to the real width by
 * setCurrentDeviceWidth.
 */
package com.fensavio.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CustomProgressBar extends ProgressBar {

    private int currentProgressAngle;
    private Paint paint = new Paint();
    private float progressCenterStrokeWidth = 16f;

    int circleMinus = 20;
    int centerCircleX = 16;
    int centerCircleY = 12;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Common style init
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressCenterStrokeWidth);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The full circle is centred in the view with a radius of half the width less circleMinus.
        if (currentProgressAngle >= 360) {
            //Draw circle
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - circleMinus) / 2, paint);
        } else {
            //Draw part of circle
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(progressCenterStrokeWidth);
            // The arc box uses the height for both its right and bottom edges, so it is square on
            // the view height. It starts at -90 degrees, which is the top.
            canvas.drawArc(new RectF(
                    centerCircleX, centerCircleY, getHeight() - centerCircleX, getHeight() - centerCircleY),
                    -90,
                    Math.abs(currentProgressAngle),
                    false,
                    paint);
        }
    }

    public void setCurrentProgress(int currentProgress) {
        // Integer math multiplies first, so 45 gives 162 degrees and 1 gives 3 degrees instead of
        // 0.
        this.currentProgressAngle = 360 * currentProgress / 100;
        invalidate();
    }

    /**
     * Scales the current values, so a second call scales again. Example: width 1080 gives a rate
     * of 0.75, so the stroke becomes 12, circleMinus 15, centerCircleX 12 and centerCircleY 9.
     */
    public void setCurrentDeviceWidth(int displayWidth) {
        float rate = ((float)displayWidth/1440f);
        progressCenterStrokeWidth = 16f * rate;
        circleMinus= (int) (circleMinus * rate);
        centerCircleX= (int) (centerCircleX * rate);
        centerCircleY= (int) (centerCircleY * rate);

    }
}
