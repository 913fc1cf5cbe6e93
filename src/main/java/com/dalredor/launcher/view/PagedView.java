/*
 * Implements a horizontally paged container on top of HorizontalScrollView, whose single direct
 * child is an inner container that lays pages side by side, each measured at most as wide as the
 * pager and exactly as tall. Touch input goes to a GestureDetector first: an accepted fling moves
 * one page, while other drags are left to the scroll view and snap to the nearest page on release.
 * A page change sets activePage at once and posts a scroll, animated through the scroll view's own
 * OverScroller. The scroll state moves to dragging on touch moves, to settling when an animated
 * scroll starts, and to idle once that scroller finishes. Listeners also hear scroll offsets and
 * page crossings from onScrollChanged.
 */
package com.dalredor.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.ArraySet;
import com.dalredor.launcher.util.Utils;

import java.lang.reflect.Field;
import java.util.Set;

@SuppressWarnings("unused")
public class PagedView extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    /**
     * Sole direct child of the scroll view; pages are added to it through getInnerView().
     */
    private PageContainer innerView;

    /**
     * Static, so shared by every instance; each constructor overwrites them with the scaled fling
     * limits for its context.
     */
    private static int minFlingVelocity, maxFlingVelocity;

    private GestureDetector gestureDetector;
    /**
     * activePage is the page last requested through goToPage; scrollState holds one of the
     * OnPageChangeListener SCROLL_STATE constants.
     */
    private int activePage, scrollState;
    private OverScroller scroller;
    private Set<OnPageChangeListener> pageListeners;
    /**
     * Starts at -1 so the first scroll change always reports onPageSelected.
     */
    private int lastPageIndex = -1;
    /**
     * Animation-clock time of the last smoothScrollTo call, used to tell separate scrolls from
     * rapid repeats.
     */
    private long lastScrollTime;
    private PageTransformer pageTransformer;

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        pageListeners = new ArraySet<>();
        gestureDetector = new GestureDetector(getContext(), this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedView);
        // An id given in the layout attribute lets callers find the inner view; otherwise a
        // generated id is used.
        int innerViewId = a.getResourceId(R.styleable.PagedView_pagedViewInnerId, View.NO_ID);
        a.recycle();
        innerView = new PageContainer(getContext());
        innerView.setId(innerViewId == View.NO_ID ? Utils.IdGenerator.generateId() : innerViewId);
        // Calls the superclass addView directly because this class's own three-argument addView
        // throws.
        super.addView(innerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewConfiguration conf = ViewConfiguration.get(context);
        minFlingVelocity = conf.getScaledMinimumFlingVelocity();
        maxFlingVelocity = conf.getScaledMaximumFlingVelocity();
        try {
            // Reads HorizontalScrollView's private mScroller so that smoothScrollTo and
            // computeScroll drive and watch the same scroller the scroll view animates with.
            Field field = HorizontalScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = (OverScroller) field.get(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public int getInnerViewId() {
        return innerView.getId();
    }

    public ViewGroup getInnerView() {
        return innerView;
    }

    public int getPageCount() {
        return innerView.getChildCount();
    }

    public int getActivePage() {
        return activePage;
    }

    public void setActivePage(int page) {
        goToPage(page, true);
    }

    /**
     * Page indexes outside [0, page count) are ignored. activePage changes at once, but the scroll
     * is posted to run later on the UI thread. Its target is page × the measured width at that
     * time, e.g. page 2 at width 1080 gives x 2160.
     */
    public void goToPage(final int page, final boolean smoothScroll) {
        if (page >= 0 && page < getPageCount()) {
            activePage = page;
            post(new Runnable() {
                public void run() {
                    int targetXPos = getMeasuredWidth() * page;
                    if (smoothScroll) smoothScrollTo(targetXPos);
                    else scrollTo(targetXPos, 0);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Because onDown and onScroll return false, down and move events normally come back
        // unhandled and fall through to HorizontalScrollView below, which performs the drag; an
        // accepted fling is consumed here.
        boolean handled = gestureDetector.onTouchEvent(event);
        // Any move starts dragging; the check keeps listeners from hearing the dragging state
        // twice in a row.
        if (action == MotionEvent.ACTION_MOVE && scrollState != OnPageChangeListener.SCROLL_STATE_DRAGGING)
            setState(OnPageChangeListener.SCROLL_STATE_DRAGGING);
        if (!handled) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int scrollX = getScrollX();
                    int width = getMeasuredWidth();
                    // Rounds to the nearest page: with width 1080, scrollX 1500 gives (1500 + 540)
                    // / 1080 = 1 and scrollX 1700 gives 2.
                    int targetActivePage = (scrollX + width / 2) / width;
                    setActivePage(targetActivePage);
                    // Up and cancel are consumed here, so they are not passed to
                    // HorizontalScrollView.onTouchEvent.
                    handled = true;
                    break;
                default:
                    handled = super.onTouchEvent(event);
                    break;
            }
        }
        return handled;
    }

    /**
     * Notifies every listener on each call, even when the state is unchanged; callers do their own
     * check.
     */
    private void setState(int state) {
        scrollState = state;
        for (OnPageChangeListener listener : pageListeners)
            listener.onStateChanged(state);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Positive velocityX means the finger moved right, which pages backward toward index 0.
        boolean backward = velocityX > 0;
        velocityX = Math.abs(velocityX);
        // A rejected fling returns false, so the up event then falls through to the nearest-page
        // snap in onTouchEvent.
        if (velocityX < minFlingVelocity || velocityX > maxFlingVelocity) return false;
        // Clamped to the ends: a backward fling on page 0 stays on page 0, and a forward fling on
        // the last page stays there.
        int newActivePage = backward ? Math.max(0, activePage - 1) : Math.min(getPageCount() - 1, activePage + 1);
        setActivePage(newActivePage);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, so each page ends up at most one pager width wide.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The width is UNSPECIFIED so the inner container can grow past the pager to the sum of
        // its pages' widths.
        innerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.page = activePage;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState; only the page is restored, and it is
        // shown without animation.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        goToPage(savedState.page, false);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children must go into getInnerView(); the scroll view itself holds only the inner
        // container.
        throw new UnsupportedOperationException();
    }

    public void setPageTransformer(PageTransformer transformer) {
        pageTransformer = transformer;
    }

    public interface PageTransformer {
    }

    @Override
    public void computeScroll() {
        // super.computeScroll advances the shared scroller each frame; once that scroller has
        // finished a settling scroll, the state returns to idle.
        super.computeScroll();
        if (scroller.isFinished() && scrollState == OnPageChangeListener.SCROLL_STATE_SETTLING)
            setState(OnPageChangeListener.SCROLL_STATE_IDLE);
    }

    /*
   * Smooth scroll animation.
   */
    private void smoothScrollTo(final int targetScrollX) {
        // With no inner container there is nothing to scroll.
        if (getChildCount() == 0) return;
        final int oldX = getScrollX();
        final int delta = targetScrollX - oldX;
        long duration = 400;
        long now = AnimationUtils.currentAnimationTimeMillis();
        // If more than 250 ms have passed since the last call, the scroll animates over 400 ms to
        // a target clamped to [0, container width − visible width], e.g. container 3240 and
        // visible 1080 cap the target at 2160.
        if (now - lastScrollTime > 250) {
            final int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int totalPossibleScroll = Math.max(0, getChildAt(0).getWidth() - width);
            int newX = Math.max(0, Math.min(oldX + delta, totalPossibleScroll));
            int xDelta = newX - oldX;
            scroller.startScroll(oldX, getScrollY(), xDelta, 0, (int) duration);
            // Requests a redraw so computeScroll runs on the next animation frame.
            postInvalidateOnAnimation();
            setState(OnPageChangeListener.SCROLL_STATE_SETTLING);
        } else {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scrollBy(delta, 0);
        }
        // Updated after both branches, so a run of quick calls keeps jumping rather than
        // animating.
        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Lays its children left to right in one row, each at its measured width and the full
     * container height.
     */
    private static class PageContainer extends ViewGroup {

        PageContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Each child is at most the offered width and exactly the offered height.
            measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int childCount = getChildCount();
            // The container is as wide as all children together: three pages of 1080 give 3240.
            width = 0;
            for (int i = 0; i < childCount; i++)
                width += getChildAt(i).getMeasuredWidth();
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int childCount = getChildCount();
            int xOffset = 0;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // Child x positions accumulate, e.g. two children of width 1080 put the second at
                // x 1080.
                child.layout(xOffset, 0, xOffset + child.getMeasuredWidth(), bottom - top);
                xOffset += child.getMeasuredWidth();
            }
        }
    }

    /**
     * Adds the active page to the scroll view's saved state; the int is written and read after the
     * superclass data, so both orders match.
     */
    static class SavedState extends BaseSavedState {
        int page;
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        SavedState(Parcelable superState) {
            super(superState);
        }
        private SavedState(Parcel in) {
            super(in);
            page = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(page);
        }
    }

    @Override
    protected void onScrollChanged(int horizontal, int vertical, int oldHorizontal, int oldVertical) {
        super.onScrollChanged(horizontal, vertical, oldHorizontal, oldVertical);
        // Integer division gives the page at the left edge and the remainder its fraction:
        // horizontal 1620 at width 1080 gives page 1 and offset 0.5.
        int newPageIndex = horizontal / getWidth();
        float positionOffset = (horizontal - ((float) newPageIndex) * getWidth()) / getWidth();
        for (OnPageChangeListener listener : pageListeners) {
            listener.onPageScrolled(newPageIndex, positionOffset);
        }
        // Selection follows the scroll position, not activePage, so it changes as soon as the left
        // edge crosses a page boundary, e.g. scrolling back from 2160 reports page 1 at 2159.
        if (lastPageIndex != newPageIndex) {
            lastPageIndex = newPageIndex;
            for (OnPageChangeListener listener : pageListeners)
                listener.onPageSelected(newPageIndex);
        }
    }

    public void addPageListener(OnPageChangeListener pageListener) {
        // Listeners live in a set, so adding the same one twice registers it once.
        pageListeners.add(pageListener);
    }

    public void removePageListener(OnPageChangeListener pageListener) {
        pageListeners.remove(pageListener);
    }

    /**
     * Callback interface for responding to changing state of the selected page.
     */
    public interface OnPageChangeListener {

        /**
         * Indicates that the pager is in an idle, settled state. The current page
         * is fully in view and no animation is in progress.
         */
        int SCROLL_STATE_IDLE = 0;
        /**
         * Indicates that the pager is currently being dragged by the user.
         */
        int SCROLL_STATE_DRAGGING = 1;
        /**
         * Indicates that the pager is in the process of settling to a final position.
         */
        int SCROLL_STATE_SETTLING = 2;

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         */
        void onPageScrolled(int position, float positionOffset);

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        void onPageSelected(int position);

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state of the pager.
         *              One of {@link #SCROLL_STATE_DRAGGING}, {@link #SCROLL_STATE_IDLE},
         *              {@link #SCROLL_STATE_SETTLING}.
         */
        void onStateChanged(int state);
    }
}
