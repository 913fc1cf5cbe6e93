/*
 * Wraps one TabIndicatorView in a horizontal scroller and forwards the pager binding and the
 * colours to it, so a row of titles wider than the screen can be scrolled.
 */
package com.dalredor.launcher.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Horizontally scrolling holder of one TabIndicatorView, which shows the titles of a ViewPager.
 */
public class SlidingTabView extends HorizontalScrollView {

    private final TabIndicatorView tabIndicatorView;

    public SlidingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabIndicatorView = new TabIndicatorView(context);
        // The indicator wraps its content in width, so it can grow past the scroller's width, and
        // matches the scroller's height.
        addView(tabIndicatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        tabIndicatorView.bindViewPager(viewPager);
    }

    public void setIndicatorColor(int color) {
        tabIndicatorView.setIndicatorColor(color);
    }

    public void setTextColor(int color) {
        tabIndicatorView.setTextColor(color);
    }

    /**
     * Fractional offsets are truncated toward zero before the animated scroll, so an offset of 0.7
     * scrolls nothing; the vertical offset is always 0.
     */
    void scrollTabsBy(float dx) {
        smoothScrollBy((int) dx, 0);
    }
}
