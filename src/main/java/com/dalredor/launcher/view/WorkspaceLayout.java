/*
 * Lays out a launcher workspace from four children in a fixed order: a dock, the page content, a
 * page indicator and a drop target bar kept just below the visible area. With bottom gravity the
 * dock sits at the bottom and the indicator just under the status bar; otherwise the dock is at
 * the top and the indicator just above the navigation bar. A drag that DragHelper.isDragSource
 * accepts shifts dock, content and indicator up by half the extras height and slides the drop
 * target into view; the drag end reverses both. An optional shadow runs along the dock's
 * content-facing edge and follows the dock's vertical translation. Insets and extras height are
 * read on attach to a window, so any layout before then uses zero.
 */
package com.dalredor.launcher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.R;
import com.dalredor.launcher.drag.DragHelper;
import com.dalredor.launcher.util.CompatAnimator;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.widget.WorkspaceExtrasView;

public class WorkspaceLayout extends ViewGroup {

    /**
     * The four views are assigned from child order in onFinishInflate.
     */
    private View dockView;
    private View dropTargetView;
    private View contentView;
    private View indicatorView;

    /**
     * onLayout uses only the vertical part: BOTTOM gives the bottom-dock arrangement and anything
     * else the top-dock one.
     */
    private int gravity = Gravity.BOTTOM;

    private int topInset, bottomInset;
    /**
     * Distance the drop target rises into view during a drag; the other children move up by half
     * of it.
     */
    private int extrasHeight;

    /**
     * Band of shadowSize pixels beside the dock, recomputed in every onLayout.
     */
    private Rect shadowBounds = new Rect();
    private Drawable shadowDrawable;
    private int shadowSize;
    private boolean drawShadow;

    public WorkspaceLayout(Context context) {
        this(context, null);
    }

    public WorkspaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadowDrawable = context.getResources().getDrawable(R.drawable.workspace_extra_shadow);
        shadowSize = Utils.dpToPx(context, 16);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        topInset = Utils.getStatusBarHeight(getContext());
        // The bottom inset is zero when the device has no soft navigation bar.
        bottomInset = Utils.hasSoftNavigationBar(getContext()) ? Utils.getNavigationBarHeight(getContext()) : 0;
        extrasHeight = WorkspaceExtrasView.getExtrasHeight(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children in the layout file must be in the order dock, content, indicator, drop target,
        // and this class needs all four.
        dockView = getChildAt(0);
        contentView = getChildAt(1);
        indicatorView = getChildAt(2);
        dropTargetView = getChildAt(3);

        // The drop target starts hidden and fully transparent; the drag handlers fade it in and
        // out.
        dropTargetView.animate().setDuration(200);
        dropTargetView.setVisibility(GONE);
        dropTargetView.setAlpha(0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);

        // The dock may take up to the full height and the content gets exactly what is left:
        // height 1920 with a 200 px dock leaves 1720.
        int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        dockView.measure(widthSpec, heightSpec);

        heightSpec = MeasureSpec.makeMeasureSpec(heightSize - dockView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        contentView.measure(widthSpec, heightSpec);

        // The drop target and indicator are measured against the full height, independent of the
        // dock.
        heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        dropTargetView.measure(widthSpec, heightSpec);
        indicatorView.measure(widthSpec, heightSpec);
    }

    public void setDrawShadow(boolean shadow) {
        drawShadow = shadow;
        invalidate();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int width = r - l, height = b -t;
        if (verticalGravity == Gravity.BOTTOM) {
            int dockViewHeight = dockView.getMeasuredHeight();
            // Bottom dock: content fills the space above it, the indicator sits just under the
            // status bar, and the shadow band lies directly above the dock.
            dockView.layout(0, height - dockViewHeight,
                    width, height);
            contentView.layout(0, 0,
                    width, height - dockViewHeight);
            indicatorView.layout(0, topInset,
                    width, topInset + indicatorView.getMeasuredHeight());
            shadowBounds.set(0, height - (dockViewHeight + shadowSize),
                    width, height - dockViewHeight);
        } else {
            // Top dock: the dock is laid out topInset taller than measured, content starts at the
            // measured dock height, the indicator sits above the navigation bar, and the shadow
            // band lies just below the measured dock height.
            dockView.layout(0, 0,
                    width, dockView.getMeasuredHeight() + topInset);
            contentView.layout(0, dockView.getMeasuredHeight(),
                    width, height);
            indicatorView.layout(0, height - (bottomInset + indicatorView.getMeasuredHeight()),
                    width, height - bottomInset);
            shadowBounds.set(0, dockView.getMeasuredHeight(),
                    width, dockView.getMeasuredHeight() + shadowSize);
        }
        // Placed at the bottom edge of the visible area, so it stays off screen until a drag lifts
        // it by extrasHeight. Example: height 1920 and bottomInset 96 put its top at 1824, and
        // with extrasHeight 200 a drag moves it to 1624.
        dropTargetView.layout(0, height - bottomInset,
                width, height - bottomInset + dropTargetView.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children so it lies over them.
        super.dispatchDraw(canvas);
        if (drawShadow) {
            canvas.save();
            shadowDrawable.setBounds(shadowBounds);
            // getBounds returns the drawable's own rect, so the offset moves the shadow with the
            // dock's current translation; the setBounds just above resets it on each pass, so
            // offsets do not build up.
            Rect drawableBounds = shadowDrawable.getBounds();
            drawableBounds.offset(0, (int) dockView.getTranslationY());
            // With top gravity the shadow is turned 180 degrees about its own center, so it faces
            // the other way from the bottom arrangement.
            canvas.rotate(gravity == Gravity.TOP ? 180 : 0, drawableBounds.exactCenterX(), drawableBounds.exactCenterY());
            shadowDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        // Drags that isDragSource rejects pass straight through. Accepted ones are also passed to
        // super at the end, so children still get every event.
        if (!DragHelper.isDragSource(event))
            return super.dispatchDragEvent(event);
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Children rise by half the extras height after a 150 ms delay while the drop
                // target slides up and fades in. It becomes visible when its animation starts.
                animateChildren(-extrasHeight/2, 150);
                // Duration, delay and both actions are set on every drag, since the view's
                // animator keeps settings between runs.
                dropTargetView.animate()
                        .setDuration(200)
                        .y(getHeight() - bottomInset - extrasHeight)
                        .alpha(1)
                        .setStartDelay(10)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                dropTargetView.setVisibility(VISIBLE);
                            }
                        })
                        .withEndAction(null);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // On drag end the children return at once. The drop target waits 150 ms, slides
                // down and fades, and becomes GONE when done.
                animateChildren(0, 0);
                dropTargetView.animate()
                        .setDuration(200)
                        .y(getHeight() - bottomInset)
                        .alpha(0)
                        .setStartDelay(150)
                        .withStartAction(null)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                dropTargetView.setVisibility(GONE);
                            }
                        });
                break;
        }
        return super.dispatchDragEvent(event);
    }

    /**
     * offset is added to each child's resting y. Resting positions are recomputed here from the
     * current sizes and gravity so they match onLayout.
     */
    private void animateChildren(int offset, long startDelay) {
        // For BOTTOM the dock rests at the bottom edge, otherwise at 0.
        int dockY = gravity == Gravity.BOTTOM ? getHeight() - dockView.getHeight() : 0;
        dockView.animate()
                .setDuration(200)
                .setStartDelay(startDelay)
                .y(dockY + offset);
        // In top mode the dock was laid out topInset taller than measured, so subtracting topInset
        // gives the measured height: measured 150 and topInset 60 give 210 - 60 = 150.
        int contentY = gravity != Gravity.BOTTOM ? dockView.getHeight() - topInset : 0;
        contentView.animate()
                .setDuration(200)
                .setStartDelay(startDelay)
                .y(contentY + offset);
        int indicatorY = gravity == Gravity.BOTTOM ? topInset : getHeight() - bottomInset - indicatorView.getHeight();
        // Invalidates this layout on every indicator frame while the shadow is on, so dispatchDraw
        // redraws the shadow at the dock's moving position.
        new CompatAnimator(indicatorView)
                .setDuration(200)
                .setStartDelay(startDelay)
                .setTargetY(indicatorY + offset)
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (drawShadow)
                            invalidate();
                    }
                })
                .start();
    }
}
