/*
 * A horizontal strip of action icons that is rebuilt each time a drag starts. At that point the
 * listener fills an ActionMenu for the drag source, and each ActionItem becomes an icon tinted to
 * contrast with the theme colour. Icons sit in equal-width columns, and the height is a dimension
 * resource plus the status-bar height on KitKat and later. As the drag moves, the column under the
 * pointer asks the listener for a hover colour and the background animates to it. A drop hands the
 * source and that item to the listener, and exit or end fades back to the theme colour.
 */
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
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.drag.DragHelper;
import com.dalredor.launcher.drag.DragSource;
import com.dalredor.launcher.preference.LauncherPreferences;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class WorkspaceExtrasView extends ViewGroup {

    /**
     * The colour last passed to setBackgroundColor, used as the starting point of each animated
     * change.
     */
    int backgroundColor;
    private int themeColor;

    /**
     * The colour the background is heading to; repeated requests for it are ignored, so frequent
     * drag-location events do not restart the animation.
     */
    private int targetColor;
    private ObjectAnimator colorAnimator;
    private static AccelerateDecelerateInterpolator interpolator = new
            AccelerateDecelerateInterpolator();

    private final Property backgroundProperty = new BackgroundProperty(this, int.class, "bg");

    private List<ActionItem> extras;

    private ActionListener callbacks;

    /**
     * Added to the measured height; it is set on attach, so measures made before attaching use 0.
     */
    private int topInset;

    public WorkspaceExtrasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkspaceExtrasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public WorkspaceExtrasView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        topInset = Utils.isKitKatOrLater() ? Utils.getStatusBarHeight(getContext()) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0)
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = getResources().getDimensionPixelSize(R.dimen.workspace_extra_height);
            // Each icon may take at most its column's width and the resource height; a 300 px
            // strip with three icons gives each at most 100 px.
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
            // at 50, 150 and 250.
            int cx = (int) ((i + 0.5f) * width);
            // Children start at the top, so the topInset part of the height stays below them.
            child.layout(cx - child.getMeasuredWidth() / 2, 0, cx + child.getMeasuredWidth() / 2,
                    child.getMeasuredHeight());
        }
    }

    private void init() {
        extras = new LinkedList<>();
        // Built once with a single value; animateToColor replaces the start and end values before
        // each run.
        colorAnimator = ObjectAnimator.ofObject(this, backgroundProperty, new ArgbEvaluator(), 0);
        colorAnimator.setInterpolator(interpolator);
        colorAnimator.setDuration(200);
        animateToColor(themeColor, false);
    }

    public void setCallbacks(ActionListener callbacks) {
        this.callbacks = callbacks;
    }

    private void rebuildViews() {
        removeAllViews();
        for (ActionItem item : extras) {
            ImageView view = new ImageView(getContext());
            view.setId(item.id);
            view.setImageResource(item.iconRes);
            view.setScaleType(ImageView.ScaleType.CENTER);
            // Icons are tinted with the contrast of the current themeColor, which applyThemeColor
            // may update afterwards.
            view.setColorFilter(ColorUtils.getContrastColor(themeColor), PorterDuff.Mode.SRC_IN);
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT));
        }
    }

    private void applyThemeColor() {
        int color = LauncherPreferences.getThemeColor();
        // Only a change in the preference re-tints, and the new colour is applied to every
        // existing icon.
        if (color != themeColor) {
            themeColor = color;
            int filterColor = ColorUtils.getContrastColor(color);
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
                DragSource source = DragHelper.isDragSource(dragEvent) ? DragHelper.getDragSource(dragEvent) : null;
                // Without callbacks or a drag source, the previous extras and views are kept.
                if (callbacks != null && source != null) {
                    ActionMenu collector = new ActionMenu();
                    callbacks.populateActions(collector, source);
                    // The previous drag's items are replaced, and their order sets both the column
                    // order and the index that indexAt returns.
                    extras.clear();
                    extras.addAll(collector.getItems());
                    rebuildViews();
                }
                // Runs after rebuildViews so that icons just made with the previous themeColor are
                // re-tinted if the preference changed.
                applyThemeColor();
                // At drag start the background jumps to the theme colour without animating.
                animateToColor(themeColor, false);
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (callbacks != null) {
                    int index = indexAt(dragEvent);
                    // The source passed to the listener is null for drags that DragHelper does not
                    // recognise.
                    Integer color = callbacks.getActionColor(DragHelper.isDragSource(dragEvent) ? DragHelper.getDragSource(dragEvent) : null, extras.get
                            (index));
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
                    // The item chosen is the one in the column under the drop point, found the
                    // same way as for hover.
                    callbacks.onActionClick(DragHelper.isDragSource(dragEvent) ? DragHelper.getDragSource(dragEvent) : null, extras.get(index));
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
        // The result is truncated: x = 250 in a 300 px strip with three extras gives 250 * 3 / 300
        // = 2.5, so index 2.
        return (int) (dragEvent.getX() * extras.size() / (getWidth()));
    }

    private void animateToColor(int color, boolean animate) {
        if (color != targetColor) {
            targetColor = color;
            if (animate) {
                // The running fade is cancelled and the new one starts from backgroundColor, the
                // colour last set.
                colorAnimator.cancel();
                colorAnimator.setIntValues(backgroundColor, color);
                colorAnimator.start();
            } else {
                // Immediate change; the override below also records backgroundColor.
                setBackgroundColor(color);
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Stored so that the next animated change starts from the colour shown.
        backgroundColor = color;
    }

    /**
     * Returns the resource height only, without the status-bar inset that onMeasure adds.
     */
    public static int getExtrasHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.workspace_extra_height);
    }

    /**
     * Supplies the actions for a drag, the hover colour of each (null = theme colour) and the
     * handling of a drop on one.
     */
    public interface ActionListener {
        void populateActions(ActionMenu menu, DragSource source);

        Integer getActionColor(DragSource source, ActionItem item);

        void onActionClick(DragSource source, ActionItem item);
    }

    /**
     * Collects the actions of one drag, in the order they are added.
     */
    public static class ActionMenu {
        private final List<ActionItem> items = new LinkedList<>();

        /**
         * Returns this, so calls can be chained.
         */
        public ActionMenu addAction(int id, int iconRes) {
            items.add(new ActionItem(id, iconRes));
            return this;
        }

        public Collection<ActionItem> getItems() {
            // Returns the list itself; WorkspaceExtrasView copies its items into extras with
            // addAll.
            return items;
        }
    }

    /**
     * A single action: its id becomes the icon view's id, and iconRes is the image drawn for it.
     */
    public static class ActionItem {
        final int id;
        final int iconRes;

        ActionItem(int id, int iconRes) {
            this.id = id;
            this.iconRes = iconRes;
        }

        public int getId() {
            return id;
        }
    }
}
