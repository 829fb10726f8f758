/*
 * ViewPager that lets neighbouring plan pages overlap the current page. The attribute constructor
 * scales a 318px margin from a 1440px-wide reference to the screen width, sets it as a negative
 * page margin and turns off child clipping. The context-only constructor skips all of this setup.
 */
package com.fensavio.plan;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PurchasePlanCarouselPicker extends ViewPager {
	private int SCREEN_WIDTH;

	private int margin;

    public PurchasePlanCarouselPicker(Context context) {
        super(context);
    }

    // 1440px 기준 값을 현재 화면 폭에 맞게 환산 (최소 1)
    private int getWidthPx(int margin) {

		float wdith = (((float) margin) / 1440f) * SCREEN_WIDTH;
		int integerWidth = (int) wdith;
		// For example, a width of 1080 gives 318 / 1440 * 1080 = 238.5, truncated to 238. Results
		// below 1 become 1.
		return integerWidth <= 0 ? 1 : integerWidth;
	}

    public PurchasePlanCarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
		SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
		margin = this.getWidthPx(318);
		setPageMargin(-margin);
		init();
    }

    private void init() {
        setClipChildren(false);
        setFadingEdgeLength(0);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Keeps every page attached so overlapping neighbours never disappear.
        if (adapter != null) {
            this.setOffscreenPageLimit(adapter.getCount());
        }
    }
}
