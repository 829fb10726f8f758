/*
 * A drawing layer that keeps finished strokes in its own ARGB bitmap, created in onSizeChanged. A
 * stroke still being drawn lives in drawPath. A normal brush stroke is shown over the bitmap from
 * onDraw and is written into the bitmap on ACTION_UP. An eraser stroke is written into the bitmap
 * with CLEAR on every move. Size, hardness, colour and the eraser flag are all folded into the
 * single drawPaint by setBrushPaint, which each setter calls.
 */
package com.fensavio.mediaeffects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer that finger strokes are drawn on while brush drawing mode is on. Strokes are
 * kept in the view's own bitmap, so the eraser clears strokes only and never the image below.
 */
public class BrushDrawingView extends View {

    /**
     * Stroke width in pixels, applied through setStrokeWidth.
     */
    private float brushSize = 25;
    private float brushHardness = 1;
    private int brushColor = Color.BLACK;
    private boolean brushDrawMode;
    private boolean isEraser;

    private Paint drawPaint;
    private Path drawPath;
    /**
     * Both stay null until the first onSizeChanged with a non-zero size. Until then touches are
     * ignored.
     */
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    /**
     * The previous touch point, used as the control point of the next quadratic segment.
     */
    private float lastX;
    private float lastY;

    public BrushDrawingView(Context context) {
        super(context);
        setupBrushDrawing();
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBrushDrawing();
    }

    private void setupBrushDrawing() {
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        // BlurMaskFilter, used for the hardness, is drawn only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setBrushPaint();
    }

    private void setBrushPaint() {
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setMaskFilter(new BlurMaskFilter(brushHardness, BlurMaskFilter.Blur.NORMAL));
        if (isEraser) {
            // CLEAR makes every pixel under the stroke transparent in the bitmap. Only strokes are
            // removed, since the bitmap holds nothing else.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            drawPaint.setXfermode(null);
            // Leaving the eraser restores the last chosen colour. Calling brushEraser does not
            // change brushColor.
            drawPaint.setColor(brushColor);
        }
    }

    public void setBrushDrawingMode(boolean brushDrawMode) {
        this.brushDrawMode = brushDrawMode;
    }

    public void setBrushSize(float size) {
        brushSize = size;
        setBrushPaint();
    }

    /**
     * Blur radius of the stroke edge in pixels: 1 draws a hard edge, larger values soften it.
     */
    public void setBrushHardness(float hardness) {
        brushHardness = hardness;
        setBrushPaint();
    }

    /**
     * Picking a colour ends the eraser.
     */
    public void setBrushColor(int color) {
        brushColor = color;
        isEraser = false;
        setBrushPaint();
    }

    public void brushEraser() {
        isEraser = true;
        setBrushPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects a zero width or height, so a collapsed view keeps its old
        // bitmap.
        if (w <= 0 || h <= 0) return;
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        // Strokes already drawn are kept when the view is resized.
        if (canvasBitmap != null) {
            // The old bitmap is copied at the origin. Shrinking the view crops its right and
            // bottom edges, and growing it leaves the new area empty.
            newCanvas.drawBitmap(canvasBitmap, 0, 0, null);
        }
        canvasBitmap = newBitmap;
        drawCanvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, null);
        }
        // The stroke in progress is shown on top until the finger lifts; an eraser stroke is
        // applied to the bitmap as it goes instead.
        if (!isEraser) {
            canvas.drawPath(drawPath, drawPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to the views underneath while drawing mode is off.
        if (!brushDrawMode || drawCanvas == null) {
            return false;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawPath.reset();
                drawPath.moveTo(touchX, touchY);
                lastX = touchX;
                lastY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Ends each segment at the midpoint between the last and current touch, which
                // smooths corners. A last point of (0,0) and a touch at (10,20) give control (0,0)
                // and end (5,10).
                drawPath.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
                lastX = touchX;
                lastY = touchY;
                if (isEraser) {
                    // The whole path from its start is drawn again on each move. Clearing pixels
                    // that are already clear changes nothing, so repeating it is harmless.
                    drawCanvas.drawPath(drawPath, drawPaint);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The quadratic segments end at midpoints, so this line carries the stroke to the
                // point where the finger lifted.
                drawPath.lineTo(touchX, touchY);
                drawCanvas.drawPath(drawPath, drawPaint);
                // Reset once the stroke is in the bitmap, so onDraw has no pending path left to
                // show.
                drawPath.reset();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed, and the view is not
                // invalidated.
                return false;
        }
        invalidate();
        return true;
    }
}
