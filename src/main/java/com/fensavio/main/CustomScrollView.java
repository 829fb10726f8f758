/*
 * A ScrollView with one switch that, when off, makes it neither intercept nor handle touches. The
 * drag then stays with the child under the finger.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroller of the score whose scrolling can be turned off while a selection box is dragged.
 */
public class CustomScrollView extends ScrollView {
    // scrolling이 가능한지 여부
    private boolean scrollable = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect on the next touch event. The flag is checked on every event, not only when a
     * gesture starts.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    // Touches are not consumed while scrolling is disabled
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollable) return false;

        return super.onTouchEvent(ev);
    }

    // Return false if scrolling is disabled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interception off, the child that received ACTION_DOWN keeps getting the MOVE events
        // instead of the scroller taking the gesture over.
        if (!scrollable) return false;

        return super.onInterceptTouchEvent(ev);
    }
}
