package com.dalredor.showcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay over the whole window that shows its steps in the order they were added. Each step
 * tints the window in its colour, leaves its target uncovered and writes its texts on the other
 * half of the screen; a tap dismisses the step and shows the next one, and after the last one
 * the overlay removes itself.
 */
public class ShowcaseView extends FrameLayout implements View.OnClickListener,
        ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private final List<ShowcaseStep> steps = new ArrayList<>();
    private final LinearLayout textContainer;
    private final TextView titleView;
    private final TextView contentView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float targetPadding;
    private ShowcaseListener listener;
    private int current = -1;
    private RectF lastTarget;

    public ShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(this);
        targetPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int padding = (int) (3 * targetPadding);

        textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setPadding(padding, padding, padding, padding);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textContainer.addView(titleView);
        textContainer.addView(contentView);
        addView(textContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addStep(ShowcaseStep step) {
        steps.add(step);
    }

    public void setShowcaseListener(ShowcaseListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the overlay on top of the activity's window and shows the first step.
     */
    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showStep(0);
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    @Override
    public void onClick(View v) {
        dismissStep();
    }

    /**
     * Targets move with the pages they sit on (the drawer opens by scrolling) and action bar items
     * appear after the first layout, so any scroll or layout in the window that moves the target
     * lays the texts out and draws the hole again.
     */
    @Override
    public void onScrollChanged() {
        RectF target = findTargetRect();
        if (target == null ? lastTarget != null : !target.equals(lastTarget)) {
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void onGlobalLayout() {
        onScrollChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * A listener that answers true from onStepShown takes the step over: it is dismissed at once.
     */
    private void showStep(int index) {
        current = index;
        if (index >= steps.size()) {
            ((ViewGroup) getParent()).removeView(this);
            return;
        }
        ShowcaseStep step = steps.get(index);
        titleView.setText(step.title);
        titleView.setVisibility(step.title == null ? GONE : VISIBLE);
        contentView.setText(step.content);
        contentView.setVisibility(step.content == null ? GONE : VISIBLE);
        requestLayout();
        invalidate();
        if (listener != null && listener.onStepShown(index))
            dismissStep();
    }

    private void dismissStep() {
        int index = current;
        if (listener != null)
            listener.onStepDismissed(index);
        showStep(index + 1);
    }

    /**
     * The target's bounds relative to this overlay, grown by the padding, or null.
     */
    private RectF findTargetRect() {
        if (current < 0 || current >= steps.size() || steps.get(current).target == null)
            return null;
        Rect bounds = steps.get(current).target.getBounds();
        if (bounds == null)
            return null;
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(bounds);
        rect.offset(-location[0], -location[1]);
        rect.inset(-targetPadding, -targetPadding);
        return rect;
    }

    /**
     * The texts go centred without a target, above a target in the lower half and below one in
     * the upper half.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int textHeight = textContainer.getMeasuredHeight();
        RectF target = findTargetRect();
        lastTarget = target;
        int textTop;
        if (target == null)
            textTop = (height - textHeight) / 2;
        else if (target.centerY() > height / 2f)
            textTop = Math.max(0, (int) target.top - textHeight);
        else
            textTop = Math.min(height - textHeight, (int) target.bottom);
        textContainer.layout(0, textTop, right - left, textTop + textHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (current < 0 || current >= steps.size())
            return;
        paint.setColor((steps.get(current).color & 0x00FFFFFF) | 0xE6000000);
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (lastTarget != null)
            path.addRoundRect(lastTarget, targetPadding, targetPadding, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    /**
     * Step callbacks; both are optional.
     */
    public static abstract class ShowcaseListener {

        /**
         * Returns true to have the step dismissed at once.
         */
        public boolean onStepShown(int index) {
            return false;
        }

        public void onStepDismissed(int index) {
        }
    }
}
