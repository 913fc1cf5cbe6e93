/*
 * Hands horizontal touches to the pager only when the superclass wants them and the gesture
 * belongs to the drawer switch: the drawer page is active, the touch lands outside the nested
 * DraggablePagedView, or the finger moves right while that pager is already at its left edge.
 * After the first global layout it jumps to page 1 without animation. Page selections are reported
 * to the listener.
 */
package com.dalredor.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * A PagedView with the drawer on page 0 and the workspace on page 1. The listener reports true when
 * page 0 is selected; openDrawer goes to page 0 and closeDrawer to page 1.
 */
public class DrawerView extends PagedView {

    public interface DrawerOpenListener {
        void onDrawerToggled(boolean opened);
    }

    /**
     * Found lazily by depth-first search on the first intercept check while on page 1, then
     * cached; null until a match exists.
     */
    private DraggablePagedView pagedView;
    private DrawerOpenListener drawerListener;
    private Rect hitRect = new Rect();
    /**
     * X of the last DOWN or MOVE event, used to compute the horizontal delta between successive
     * moves.
     */
    private int lastTouchX;

    /**
     * Added to the left of the pager's hit rect, so touches within this distance of its left edge
     * count as outside it and are intercepted.
     */
    private int edgeSlop;

    public DrawerView(Context context) {
        this(context, null);
    }

    public DrawerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Disable overscroll
        setOverScrollMode(OVER_SCROLL_NEVER);

        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();

        addPageListener(new PagedView.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pagePosition, float pageOffset) {

            }

            @Override
            public void onPageSelected(int pagePosition) {
                if (drawerListener != null)
                    drawerListener.onDrawerToggled(pagePosition == 0);
            }

            @Override
            public void onStateChanged(int newState) {

            }
        });

        // One-shot listener: it removes itself after the first layout so later layouts do not
        // reset the view to page 1.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                goToPage(1, false);
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void openDrawer() {
        setActivePage(0);
    }

    public void closeDrawer() {
        setActivePage(1);
    }

    public void setOnDrawerOpenListener(DrawerOpenListener listener) {
        drawerListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Passes the direct child as both arguments, so the superclass gets that child instead of
        // the deeper focused view.
        super.requestChildFocus(child, child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int deltaX = 0;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, e.g. last 100 and now 80 gives 20; it stays
                // 0 for DOWN and other actions.
                deltaX = (int) (lastTouchX - ev.getX());
                lastTouchX = (int) ev.getX();
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) ev.getX();
        }
        // The superclass sees every event, DOWN included, so it can track a drag that
        // shouldIntercept takes later.
        return super.onInterceptTouchEvent(ev) && shouldIntercept((int) ev.getX(), (int) ev.getY(), deltaX);
    }

    /**
     * Example on page 1: a touch inside the pager moving right (deltaX -15) while the pager cannot
     * scroll further left returns true, so the swipe goes to this view rather than the pager.
     */
    private boolean shouldIntercept(int touchX, int touchY, int deltaX) {
        if (getActivePage() == 0) {

            return true;
        }

        if (pagedView == null) {
            pagedView = findPagedView(this);
            if (pagedView == null) {

                // Means that not yet inflated
                return true;
            }
        }

        pagedView.getHitRect(hitRect);
        hitRect.left += edgeSlop;
        boolean outsideTouched = !hitRect.contains(touchX, touchY);
        boolean movingToRight = deltaX < 0;
        boolean leftEdgeReached = !pagedView.canScrollHorizontally(-1);
        return outsideTouched || movingToRight && leftEdgeReached;
    }

    /**
     * Returns the first match in child order, checking each child before descending into it, or
     * null if the subtree has none.
     */
    private DraggablePagedView findPagedView(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof DraggablePagedView) {

                return (DraggablePagedView) child;
            } else if (child instanceof ViewGroup) {
                DraggablePagedView result;
                if ((result = findPagedView((ViewGroup) child)) != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
