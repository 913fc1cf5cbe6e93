package com.dalredor.launcher.widget;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Property;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.LauncherUtils;
import com.dalredor.launcher.util.drag.DragEvents;
import com.dalredor.launcher.util.drag.DragResult;
import com.dalredor.launcher.preference.ThemePreferences;

import java.util.LinkedList;
import java.util.List;

/**
 * A strip of drop targets with one icon per extra, supplied by the callbacks when a drag starts.
 * The background is tinted by the hovered extra.
 */
public class ExtrasDraggableView extends ViewGroup {

    int backgroundColor;
    private int themeColor;

    private int targetColor;
    private ObjectAnimator colorAnimator;
    private static AccelerateDecelerateInterpolator interpolator = new
            AccelerateDecelerateInterpolator();

    private final Property backgroundProperty = new BackgroundProperty(this, int.class, "bg");

    private List extras;

    private DragCallbacks callbacks;

    private int topInset;

    public ExtrasDraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtrasDraggableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ExtrasDraggableView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The inset is read on attach, so any measure before attaching uses 0.
        topInset = LauncherUtils.hasTopInset(getContext()) ? LauncherUtils.getTopInset(getContext()) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0)
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = getResources().getDimensionPixelSize(R.dimen.workspace_extra_height);
            // Each child gets at most an equal share of the width and the extra height.
            measureChildren(MeasureSpec.makeMeasureSpec(width / getChildCount(),
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            setMeasuredDimension(width, height + topInset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount == 0)
            return;

        // Each child is centered in an equal-width column
        int width = getMeasuredWidth() / childCount;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // With a measured width of 300 and 3 children, the column is 100 wide and centres fall
            // 50, 150 and 250 past l.
            int cx = (int) (l + (i + 0.5f) * width);
            child.layout(cx - child.getMeasuredWidth() / 2, t, cx + child.getMeasuredWidth() / 2,
                    t + child.getMeasuredHeight());
        }
    }

    private void init() {
        extras = new LinkedList();
        // The animator is created with one placeholder value. animateToColor replaces its values
        // before every start.
        colorAnimator = ObjectAnimator.ofObject(this, backgroundProperty, new ArgbEvaluator(), 0);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.setDuration(200);
        animateToColor(themeColor, false);
    }

    public void setCallbacks(DragCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void rebuildViews() {
        removeAllViews();
        for (ExtraItem item : (List<ExtraItem>)extras) {
            ImageView view = new ImageView(getContext());
            view.setId(item.id);
            view.setImageResource(item.iconRes);
            view.setScaleType(ImageView.ScaleType.CENTER);
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Icons are re-tinted only when the theme's primary colour differs from the last one applied.
     */
    private void applyThemeColor() {
        int color = ColorUtils.getPrimaryColor(ThemePreferences.getTheme(getContext()));
        if (color != themeColor) {
            themeColor = color;
            int filterColor = ColorUtils.getForegroundColor(color);
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                ImageView imageView = (ImageView) getChildAt(i);
                imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public boolean onDragEvent(DragEvent dragEvent) {
        boolean result = false;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                DragResult dragResult = DragEvents.getResult(dragEvent);
                // Without callbacks or a drag result, the previous extras and views are kept.
                if (callbacks != null && dragResult != null) {
                    ExtraItemsCollector collector = new ExtraItemsCollector();
                    callbacks.onCollectExtras(collector, dragResult);
                    // The list order matches the child order, which indexAt relies on.
                    extras.clear();
                    extras.addAll(collector.getItems());
                    rebuildViews();
                }
                applyThemeColor();
                animateToColor(themeColor, false);
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (callbacks != null) {
                    int index = indexAt(dragEvent);
                    Integer color = callbacks.getHoverColor(DragEvents.getResult(dragEvent), (ExtraItem) extras.get
                            (index));
                    // A null hover colour means the extra has no tint of its own, so the theme
                    // colour is used.
                    if (color != null)
                        animateToColor(color, true);
                    else
                        animateToColor(themeColor, true);
                }
                result = true;
                break;
            case DragEvent.ACTION_DROP:
                if (callbacks != null) {
                    int index = indexAt(dragEvent);
                    callbacks.onDrop(DragEvents.getResult(dragEvent), (ExtraItem) extras.get(index));
                }
                result = true;
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                animateToColor(themeColor, true);
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                animateToColor(themeColor, true);
                result = true;
                break;
        }
        return result;
    }

    // Maps the horizontal drag position to the index of the extra under it
    private int indexAt(DragEvent dragEvent) {
        // The width is split into equal slots. With a width of 300 and 3 extras, x=250 gives
        // 250*3/300 = 2.5, truncated to 2.
        return (int) (dragEvent.getX() * extras.size() / (getWidth()));
    }

    private void animateToColor(int color, boolean animate) {
        // Repeated requests for the same target are ignored, so frequent DRAG_LOCATION events do
        // not restart a running animation.
        if (color != targetColor) {
            targetColor = color;
            if (animate) {
                colorAnimator.cancel();
                // The animation starts from the colour currently shown, so an interrupted fade
                // continues from where it stopped.
                colorAnimator.setIntValues(backgroundColor, color);
                colorAnimator.start();
            } else {
                setBackgroundColor(color);
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Records the shown colour so the next animation starts from it.
        backgroundColor = color;
    }
}
