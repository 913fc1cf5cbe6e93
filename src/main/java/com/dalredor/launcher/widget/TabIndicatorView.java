/*
 * Draws a horizontal row of upper-cased tab titles with an accent bar under the selected one, kept
 * in step with a ViewPager. bindViewPager reads the titles from the pager's adapter and registers
 * the view as a page listener. A page change and a tap on a tab both end in selectTab, which moves
 * the pager, animates the bar's two edges and asks the parent SlidingTabView to scroll a
 * neighbouring tab into sight. Tab widths are never stored: each is recomputed from its text
 * bounds plus padding, and tab edges are running sums of those widths, so drawing, hit-testing and
 * the bar share one geometry.
 */
package com.dalredor.launcher.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

import java.util.ArrayList;
import java.util.List;

class TabIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    /**
     * One interpolator is shared by both edge animators, so the left and right edges ease along
     * the same curve.
     */
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private int tabPadding;

    private int defaultHeight;

    private Paint textPaint;
    private Paint indicatorPaint;

    private Rect textBounds;
    /**
     * The bar's left and right edges are tab edges from getTabStart and getTabEnd; its top and
     * bottom come from onMeasure.
     */
    private RectF indicatorRect;

    private List<String> titles;

    private ObjectAnimator leftAnimator;
    private ObjectAnimator rightAnimator;

    /**
     * Index of the tab the bar marks; animateIndicator and scrollToSelected both read it.
     */
    private int selectedIndex;

    TabIndicatorView(Context context) {
        super(context);
        defaultHeight = Utils.dpToPx(context, 50);
        tabPadding = Utils.dpToPx(context, 20);

        titles  = new ArrayList<>();
        textBounds = new Rect();
        indicatorRect = new RectF();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Utils.spToPx(context, 14));

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(getResources().getColor(R.color.colorAccented));

        // Both animators move the bar's edges over 300 ms through the indicatorLeft and
        // indicatorRight properties, which are already set here because field initializers run
        // before the constructor body.
        leftAnimator = new ObjectAnimator();
        leftAnimator.setTarget(this);
        leftAnimator.setProperty(indicatorLeft);
        leftAnimator.setDuration(300);
        leftAnimator.setInterpolator(interpolator);

        rightAnimator = new ObjectAnimator();
        rightAnimator.setTarget(this);
        rightAnimator.setProperty(indicatorRight);
        rightAnimator.setDuration(300);
        rightAnimator.setInterpolator(interpolator);

        setHorizontalScrollBarEnabled(false);
    }

    void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Inits TabIndicatorView from ViewPager's PagerAdapter
        PagerAdapter adapter = viewPager.getAdapter();
        CharSequence title;
        // Every adapter page must supply a title; a null title aborts binding with an exception,
        // after the earlier titles have already been added.
        for (int i = 0; i < adapter.getCount(); i++) {
            title = adapter.getPageTitle(i);
            if (title != null)
                addTitle(title.toString());
            else
                throw new NullPointerException("Adapter must implement getPageTitle() method and return non-null title");
        }
        // Places the bar under the pager's current page at once, without animating. getTabEnd
        // reads that page's title, so the adapter needs at least one page here; top and bottom
        // keep whatever onMeasure last set, zero before the first measure.
        selectedIndex = viewPager.getCurrentItem();
        float start = getTabStart(selectedIndex);
        float end = getTabEnd(selectedIndex);
        indicatorRect.set(start, indicatorRect.top, end, indicatorRect.bottom);
        invalidate();
    }

    void addTitle(String title) {
        // Titles are stored upper-cased, and that form is what gets measured and drawn.
        titles.add(title.toUpperCase());
        invalidate();
    }

    /**
     * selectedIndex must be set before animateIndicator and scrollToSelected run, since both read
     * it. The pager is moved only when one is bound; when the call comes from onPageSelected, the
     * pager is already on that page.
     */
    void selectTab(int index) {
        selectedIndex = index;
        if (viewPager != null)
            viewPager.setCurrentItem(index);
        animateIndicator();
        scrollToSelected();
    }

    /**
     * Neither colour setter invalidates, so a new colour shows at the next redraw.
     */
    void setTextColor(int color) {
        textPaint.setColor(color);
    }

    void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
    }

    /**
     * Scrolls the parent by one tab width so the selected tab's neighbour stays visible: first the
     * next tab, if its right edge lies past the visible right edge (parent width plus scroll
     * offset), otherwise the previous tab, if its left edge lies left of the scroll offset. The
     * parent must be a SlidingTabView or the cast fails. On the last tab the next check is
     * skipped, and on the first the previous one, because the neighbour index then equals the
     * selected one.
     */
    private void scrollToSelected() {
        SlidingTabView slidingTabView = ((SlidingTabView) getParent());
        int next = selectedIndex == titles.size() - 1 ? selectedIndex : selectedIndex + 1;
        int scrollX = slidingTabView.getWidth() + slidingTabView.getScrollX();

        // Example: parent width 300, scroll 0, tab widths 140, 100 and 120, selecting tab 1: tab 2
        // ends at 360, which is past 300, so the parent scrolls by 120.
        if (next != selectedIndex && getTabEnd(next) > scrollX) {
            slidingTabView.scrollTabsBy(getTabWidth(next));
            return;
        }

        int previous = selectedIndex == 0 ? 0 : selectedIndex - 1;
        scrollX = slidingTabView.getScrollX();
        if (previous != selectedIndex && getTabStart(previous) < scrollX) {
            slidingTabView.scrollTabsBy(-getTabWidth(previous));
        }
    }

    /**
     * Each animator gets only an end value, so ObjectAnimator reads the start from the property
     * getter, and the bar slides from its current edges to the selected tab's.
     */
    private void animateIndicator() {
        float start = getTabStart(selectedIndex);
        float end = getTabEnd(selectedIndex);
        leftAnimator.setFloatValues(start);
        rightAnimator.setFloatValues(end);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(leftAnimator).with(rightAnimator);
        animatorSet.start();
    }

    /**
     * A tab's left edge is the sum of the widths of all tabs before it, so tab 0 starts at 0. With
     * widths 140, 100 and 120, getTabStart(2) is 240 and getTabEnd(2) is 360. The int accumulator
     * truncates each float width as it is added.
     */
    private float getTabStart(int index) {
        int offset = 0;
        for (int k = 0; k < index; k++) {
            offset += getTabWidth(k);
        }
        return offset;
    }

    private float getTabEnd(int index) {
        int offset = 0;
        for (int k = 0; k <= index; k++) {
            offset += getTabWidth(k);
        }
        return offset;
    }

    /**
     * Padding on both sides plus the text's pixel width, the same advance onDraw uses. Example: a
     * padding of 40 px and a title 60 px wide give 140.
     */
    private float getTabWidth(int index) {
        Rect bounds = new Rect();
        String title = titles.get(index);
        textPaint.getTextBounds(title, 0, title.length(), bounds);
        return tabPadding * 2 + bounds.width();
    }

    /**
     * Walks tab right edges until one reaches x and returns that tab. With widths 140, 100 and
     * 120, x = 250 passes the edges at 140 and 240 and stops at 360, giving 2. The size check caps
     * the result at the last index when x lies past every tab.
     */
    private int indexAt(float x) {
        int offset = 0;
        int index = -1;
        while (x > offset && index < titles.size() - 1) {
            index++;
            offset += getTabWidth(index);
        }
        return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN is consumed so that the matching UP is delivered; UP selects the tab under its x
        // position, and other actions are left unhandled.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                selectTab(indexAt(event.getX()));
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width, height;

        // Wrap-content and unspecified heights fall back to 50dp. The width asks for the whole row
        // (the last tab's right edge), capped by an AT_MOST limit, while an exact spec is taken as
        // given; the non-exact path reads the last title, so at least one title must exist then.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)
            height = defaultHeight;
        else
            height = heightSize;
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            int wantedWidth = (int) getTabEnd(titles.size() - 1);
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(widthSize, wantedWidth);
            else {
                width = wantedWidth;
            }
        }
        else
            width = widthSize;
        setMeasuredDimension(width, height);

        // The bar becomes a 2dp strip along the bottom of the measured height; its left and right
        // edges are kept.
        int indicatorHeight = Utils.dpToPx(getContext(), 2);
        indicatorRect.set(indicatorRect.left, height - indicatorHeight, indicatorRect.right, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw texts
        float textY = getMeasuredHeight()/2;
        float textX = 0;
        for (String title : titles) {
            textBounds.setEmpty();
            textPaint.getTextBounds(title, 0, title.length(), textBounds);
            // Adding half the text height to half the view height puts the baseline so each title
            // sits roughly centred; both halves use integer division.
            canvas.drawText(title, textX + tabPadding, textY + textBounds.height()/2, textPaint);
            // Same advance as getTabWidth, so the drawn titles line up with the bar and with
            // indexAt.
            textX += tabPadding * 2 + textBounds.width();
        }
        // Draw indicator
        canvas.drawRect(indicatorRect, indicatorPaint);
    }

    /**
     * Only page selection moves the bar; swipe progress and scroll-state changes are ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Properties animating the indicator's left and right edges
    private Property<TabIndicatorView, Float> indicatorLeft =
            new Property<TabIndicatorView, Float>(float.class, "left") {
                @Override
                public Float get(TabIndicatorView object) {
                    return getLeft(object);
                }

                @Override
                public void set(TabIndicatorView object, Float value) {
                    setLeft(object, value);
                }

                public Float getLeft(TabIndicatorView view) {
                    return view.indicatorRect.left;
                }

                public void setLeft(TabIndicatorView view, Float value) {
                    view.indicatorRect.set(value, view.indicatorRect.top, view.indicatorRect.right, view.indicatorRect.bottom);
                }
            };

    private Property<TabIndicatorView, Float> indicatorRight =
            new Property<TabIndicatorView, Float>(float.class, "right") {
                @Override
                public Float get(TabIndicatorView object) {
                    return getRight(object);
                }

                @Override
                public void set(TabIndicatorView object, Float value) {
                    setRight(object, value);
                }

                public Float getRight(TabIndicatorView view) {
                    return view.indicatorRect.right;
                }

                public void setRight(TabIndicatorView view, Float value) {
                    view.indicatorRect.set(view.indicatorRect.left, view.indicatorRect.top, value, view.indicatorRect.bottom);
                    // This invalidate is the enclosing view's. The left setter does not
                    // invalidate, so each frame's redraw relies on this edge being animated
                    // alongside it in the same set.
                    invalidate();
                }
            };

}
