/*
 * Draws a frame of corner brackets around the view's edges, then lets the normal text drawing
 * paint over it. Each corner gets two full-width strokes in R.color.white, each one tenth of the
 * view's width long. The corners are joined along every edge by half-width strokes in
 * R.color.white_50. One Paint is shared by all segments, so each drawLine depends on the color and
 * width set just before it.
 */
package com.fensavio.mediaeffects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fensavio.main.R;

public class BoundaryTextView extends AppCompatTextView {

    /**
     * Stroke width in pixels for corner segments; edge middles use half of it. A new value reaches
     * the paint only during the next onDraw, and setStrokeWidth does not invalidate the view.
     */
    private float strokeWidth = 10;
    /**
     * When false, onDraw skips the frame entirely and only the text is drawn.
     */
    private boolean isShowBoundary = true;
    /**
     * Shared by every segment; onDraw keeps switching its color and width between white full-width
     * and white_50 half-width.
     */
    private Paint paint;

    public BoundaryTextView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.white_50));
    }

    public BoundaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.white_50));
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isShowBoundary) {
            float positionX = 0;
            float positionY = 0;
            // getWidth() is an int, so the division truncates before widening: a 305-pixel-wide
            // view gives 30. Vertical corner strokes use this same length, so they scale with
            // width, not height.
            float length = getWidth() / 10;
            float realWidth = getWidth();
            float realHeight = getHeight();

            paint.setColor(getResources().getColor(R.color.white));
            // Top-left horizontal stroke. It uses whatever width the paint still holds: the
            // constructor's value on the first draw, and after that the width set at the end of
            // the previous draw.
            canvas.drawLine(positionX, positionY, positionX + length, positionY, paint);
            paint.setColor(getResources().getColor(R.color.white_50));
            paint.setStrokeWidth(strokeWidth / 2);
            // Middle of the top edge, from length to width minus length; for a 300x200 view that
            // is x 30 to 270.
            canvas.drawLine(positionX + length, positionY, (positionX + length) + (realWidth - (2 * length)), positionY, paint);
            paint.setColor(getResources().getColor(R.color.white));
            paint.setStrokeWidth(strokeWidth);
            // Top-right corner: this horizontal stroke ends at x = width, and the next call drops
            // the vertical part from y 0 to length.
            canvas.drawLine(positionX + length + (realWidth - (2 * length)), positionY, (positionX + length + realWidth - (2 * length)) + length, positionY, paint);
            canvas.drawLine(positionX + length + (realWidth - (2 * length)) + length, positionY, positionX + length + (realWidth - (2 * length)) + length, positionY + length, paint);
            paint.setColor(getResources().getColor(R.color.white_50));
            paint.setStrokeWidth(strokeWidth / 2);
            // Right edge middle; the x expression reduces to realWidth, and y runs from length to
            // height minus length (30 to 170 for 300x200).
            canvas.drawLine(positionX + length + (realWidth - (2 * length)) + length, positionY + length, positionX + length + (realWidth - (2 * length)) + length, positionY + length + (realHeight - (2 * length)), paint);
            paint.setColor(getResources().getColor(R.color.white));
            paint.setStrokeWidth(strokeWidth);
            // Lower part of the bottom-right corner, ending at y = height.
            canvas.drawLine(positionX + length + (realWidth - (2 * length)) + length, positionY + length + (realHeight - (2 * length)), positionX + length + (realWidth - (2 * length)) + length, (positionY + length + (realHeight - (2 * length))) + length, paint);
            // Vertical part of the top-left corner, completing the stroke drawn first.
            canvas.drawLine(positionX, positionY, positionX, positionY + length, paint);
            paint.setColor(getResources().getColor(R.color.white_50));
            paint.setStrokeWidth(strokeWidth / 2);
            canvas.drawLine(positionX, positionY + length, positionX, (positionY + length) + (realHeight - (2 * length)), paint);
            paint.setColor(getResources().getColor(R.color.white));
            paint.setStrokeWidth(strokeWidth);
            canvas.drawLine(positionX, (positionY + length) + (realHeight - (2 * length)), positionX, ((positionY + length) + (realHeight - (2 * length))) + length, paint);
            // Horizontal part of the bottom-left corner, at y = height.
            canvas.drawLine(positionX, ((positionY + length) + (realHeight - (2 * length))) + length, positionX + length, ((positionY + length) + (realHeight - (2 * length))) + length, paint);
            paint.setColor(getResources().getColor(R.color.white_50));
            paint.setStrokeWidth(strokeWidth / 2);
            // Middle of the bottom edge, mirroring the top edge middle.
            canvas.drawLine(positionX + length, ((positionY + length) + (realHeight - (2 * length))) + length, (positionX + length) + (realWidth - (2 * length)), ((positionY + length) + (realHeight - (2 * length))) + length, paint);

            paint.setColor(getResources().getColor(R.color.white));
            paint.setStrokeWidth(strokeWidth);
            // Horizontal part of the bottom-right corner. It leaves the paint at full width, which
            // the next draw's first stroke inherits.
            canvas.drawLine((positionX + length) + (realWidth - (2 * length)), ((positionY + length) + (realHeight - (2 * length))) + length, (positionX + length + realWidth - (2 * length)) + length, ((positionY + length) + (realHeight - (2 * length))) + length, paint);
        }
        // Called after the frame so the text is drawn on top of it.
        super.onDraw(canvas);
    }

    /**
     * Does not invalidate; the change shows on the next redraw.
     */
    public void setShowBoundary(boolean isShowBoundary) {
        this.isShowBoundary = isShowBoundary;
    }
}
