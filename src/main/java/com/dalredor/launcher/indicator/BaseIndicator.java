/*
 * Base view for page indicators that listens to a PagedView, stores the scrolled page and
 * fraction, and redraws; subclasses give a height and draw for the page count. attach must come
 * before the first draw, since onDraw reads the PagedView's page count. The view starts
 * transparent, jumps to full alpha when a drag begins and fades out once scrolling goes idle.
 */
package com.dalredor.launcher.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.dalredor.launcher.view.PagedView;

public abstract class BaseIndicator extends View implements PagedView.OnPageChangeListener {

    private PagedView pagedView;
    private int currentPage, color;
    private float pageOffset, size;

    public BaseIndicator(Context context) {
        this(context, null, 0);
    }

    public BaseIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Hidden until the first drag.
        setAlpha(0f);
    }

    public void attach(PagedView pagedView) {
        this.pagedView = pagedView;
        pagedView.addPageListener(this);
        // Pushes the current page at once so subclasses tracking the selection start in step.
        onPageSelected(pagedView.getActivePage());
    }

    public void detach() {
        pagedView.removePageListener(this);
        this.pagedView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getDesiredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing with no pages, which also keeps BarIndicator from dividing by zero.
        if (pagedView.getPageCount() == 0)
            return;
        drawIndicators(canvas, pagedView.getPageCount(), currentPage, pageOffset);
    }

    private void fadeOut() {
        animate()
                .setDuration(1500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .alpha(0f)
                .start();
    }

    private void showImmediately() {
        // Stops a running fade, or it would keep lowering the alpha just set.
        animate().cancel();
        setAlpha(1f);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        // Halfway from page 2 to page 3 arrives as 2 and 0.5; subclasses add the two.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * States other than SCROLL_STATE_IDLE and SCROLL_STATE_DRAGGING leave visibility unchanged.
     */
    @Override
    public void onStateChanged(int newState) {
        if (newState == SCROLL_STATE_IDLE)
            fadeOut();
        else if (newState == SCROLL_STATE_DRAGGING)
            showImmediately();
    }

    protected abstract int getDesiredHeight();

    protected abstract void drawIndicators(Canvas canvas, int count, int currentPage, float offset);

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }


    public PagedView getPagedView() {
        return pagedView;
    }

    public float getSize() {
        return size;
    }
}
