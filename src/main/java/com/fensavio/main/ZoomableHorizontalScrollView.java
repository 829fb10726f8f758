/*
 * Adds pinch zoom to a horizontal scroll view by redrawing one LinearLayout at a new scale through
 * zero-duration ScaleAnimations that stay applied. setGesture must run before any touch arrives,
 * because it creates both detectors that dispatchTouchEvent feeds, and it also applies the
 * starting scale. mScale holds the inverse of the drawn scale, so the layout is drawn at 1 /
 * mScale.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ZoomableHorizontalScrollView extends HorizontalScrollView {
    private GestureDetector gestureDetector;
    /**
     * Inverse of the drawn scale; setGesture replaces this value before it is used.
     */
    private float mScale = (float) 0.5;
    private ScaleGestureDetector mScaleDetector;

    public ZoomableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableHorizontalScrollView(Context context) {
        super(context);
    }

    public void setGesture(final LinearLayout linearLayout, float screen_width, float showEntireWidth) {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float beforeScale = mScale;
                        // Spreading the fingers gives a factor above 1 and lowers mScale: a factor
                        // of 1.1 from 1.5 gives 1.4, drawing the layout at about 0.71 instead of
                        // 0.67. The clamp keeps the drawn scale between 0.4 and 1.
                        mScale += 1.0f - detector.getScaleFactor();
                        if (mScale < 1)
                            mScale = 1;
                        if (mScale > 2.5)
                            mScale = 2.5f;
                        // Animates from the old drawn scale to the new one around the pinch focus;
                        // fillAfter keeps the result, and view animations change only how the
                        // layout is drawn, not its size.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1f / beforeScale, 1f / mScale, 1f / beforeScale, 1f / mScale, detector.getFocusX(), detector.getFocusY());
                        scaleAnimation.setDuration(0);
                        scaleAnimation.setFillAfter(true);
                        linearLayout.startAnimation(scaleAnimation);
                        return true;
                    }
                });

        // Starts at screen_width / showEntireWidth, e.g. 1080 / 2160 gives 0.5, drawing the layout
        // at twice its size; this start value is only clamped on the first pinch.
        mScale = screen_width / showEntireWidth;
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f / mScale, 1f / mScale, 1f / mScale, 1f / mScale, 0, 0);
        scaleAnimation.setDuration(0);
        scaleAnimation.setFillAfter(true);
        linearLayout.startAnimation(scaleAnimation);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so scrolling and the children still get the event; both detectors then
        // see it as well.
        super.dispatchTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // Returns the gesture detector's answer rather than super's; since onDown returns true, a
        // down event is reported as consumed.
        return gestureDetector.onTouchEvent(ev);
    }


    /**
     * Claims down and double-tap events without acting on them, so the gesture detector keeps
     * tracking each gesture.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
