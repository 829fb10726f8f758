/*
 * A ViewPager that shows neighbouring pages next to the current one. A negative page margin pulls
 * the pages together, child clipping is turned off so pages can draw outside their bounds, and
 * every page is kept alive offscreen.
 */
package com.fensavio.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CarouselPicker extends ViewPager {
    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    private int margin;

    public CarouselPicker(Context context) {
        this(context, null);
    }

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels;
        // Example: on a 1080x1920 screen, 480 scales to 811, and (1080 - 811) * 1.1 gives 295, so
        // the page margin is -295.
        margin = (int) ((SCREEN_WIDTH - getHeightByIphone4Inch(480)) * 1.1f);
        setPageMargin(-margin);
        init();
    }

    private void init() {
        setClipChildren(false);
        setFadingEdgeLength(0);
    }

    /**
     * Scales a height given on a 1136-unit reference to this screen's height, with a minimum of 1
     * pixel.
     */
    public int getHeightByIphone4Inch(int height) {
        float heightF = (float) SCREEN_HEIGHT * ((float) height / 1136f);
        int result = (int) heightF;
        result = result > 0 ? result : 1;
        return result;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // Sets the offscreen limit to the page count, so every page is created and stays
            // created.
            setOffscreenPageLimit(adapter.getCount());
        }
    }
}
