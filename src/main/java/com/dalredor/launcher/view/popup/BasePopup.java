/*
 * Base for popups anchored to a cell. The constructor builds one AnchoredPopup whose content is
 * the subclass view wrapped in a ShadowFrame, and that same view is rebound on every show. show
 * stores the cell layout, binds the item through bindView, measures the content, and places it
 * centered on the cell, shifted to stay between the status and navigation bars, then calls
 * onShown. Dismissal runs onDismiss and clears the stored layout, which is what lets the next show
 * go ahead. Subclasses supply createView and bindView and may override the other hooks.
 */
package com.dalredor.launcher.view.popup;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.AnchoredPopup;
import com.dalredor.launcher.view.celllayout.CellLayout;

/**
 * Abstract popup with handy helper methods.
 */
public abstract class BasePopup {

    private LauncherActivity activity;
    private AnchoredPopup popup;
    private boolean isDock;
    private CellLayout cellLayout;

    /**
     * Registered as a settings listener and forwarded to onDataChanged, which does nothing here.
     */
    private final Task dataListener = new Task() {
        @Override
        public void run() {
            onDataChanged();
        }
    };

    /**
     * onInit and createView run inside this constructor, before the subclass's own field
     * initializers, so a subclass must set up in onInit what createView and later hooks need.
     */
    BasePopup(final LauncherActivity activity) {
        this.activity = activity;

        activity.registerSettingsListener(dataListener);

        // Initialize hook
        onInit(activity);

        // Creating popup window
        popup = new AnchoredPopup(activity);
        popup.setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setFocusable(true);
        // Asking subclass for its content
        final View view = createView(activity);

        // Container with shadow
        final ShadowFrame container = new ShadowFrame(activity);
        // The subclass view fills the frame. ShadowFrame accepts only this one child and pads it
        // so there is room for its shadow.
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popup.setContentView(container);

        // On dismiss listener
        popup.setOnDismissListener(new AnchoredPopup.DismissListener() {
            @Override
            public void onDismiss() {
                ShadowFrame shadowContainer = (ShadowFrame) popup.getContentView();
                View view = shadowContainer.getContent();
                BasePopup.this.onDismiss(activity, view);
                // Clearing cellLayout lets show run again, and getCellLayout returns null from now
                // on.
                cellLayout = null;
            }
        });
    }

    // Override this to do initialization work
    protected void onInit(LauncherActivity activity) {
    }

    public void show(CellLayout cellLayout, LauncherItem item) {
        // A stored layout means the popup is already showing, so any further show is ignored until
        // dismissal.
        if (this.cellLayout != null)
            return;
        this.cellLayout = cellLayout;
        // Screen id 50 selects dock mode, which picks dock colors in getLabelColor and dock scale
        // in subclasses.
        isDock = cellLayout.getAdapter().getScreenId() == 50;
        ShadowFrame shadowContainer = (ShadowFrame) popup.getContentView();
        shadowContainer.setPaintColor(getLabelColor());
        bindView(shadowContainer.getContent(), item);
        Point anchor = cellLayout.cellToScreenPoint(item.getCoordinates());
        popup.setRevealCenter(anchor.x, anchor.y);

        Point popupPosition = new Point(anchor);

        // Correct popup position to make it visible on screen
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Measured with AT_MOST screen-size specs so the content size is known before the popup is
        // placed.
        int widthSpaceSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightSpaceSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST);
        popup.getContentView().measure(widthSpaceSpec, heightSpaceSpec);
        int popupWidth = popup.getContentView().getMeasuredWidth();
        int popupHeight = popup.getContentView().getMeasuredHeight();
        // Example: anchor (540, 100) and a 400 x 300 popup give a top-left of (340, -50), and a 60
        // px status bar pushes y down to 60. On a 1920 px screen with a 120 px navigation bar, a
        // popup whose bottom would pass 1800 is moved up so it ends at 1800. Only y is adjusted.
        popupPosition.offset(-popupWidth / 2, -popupHeight / 2);
        int statusBarHeight = Utils.getStatusBarHeight(activity);
        int navigationBarHeight = Utils.getNavigationBarHeight(activity);
        if (popupPosition.y < statusBarHeight)
            popupPosition.offset(0, statusBarHeight - popupPosition.y);
        if (popupPosition.y + popupHeight >= screenHeight - navigationBarHeight)
            popupPosition.offset(0, -(popupPosition.y + popupHeight - (screenHeight - navigationBarHeight)));

        popup.showAtLocation(cellLayout.getWindowToken(), Gravity.NO_GRAVITY, popupPosition.x, popupPosition.y);
        onShown(activity, shadowContainer.getContent());
    }

    protected CellLayout getCellLayout() {
        return cellLayout;
    }

    protected void onDismiss(LauncherActivity activity, View view) {
    }

    protected void onShown(LauncherActivity activity, View view) {
    }

    protected Resources getResources() {
        return activity.getResources();
    }

    protected LauncherActivity getActivity() {
        return activity;
    }

    public void dismiss() {
        popup.hide();
    }

    protected void onDataChanged() {
    }

    protected boolean isDockMode() {
        return isDock;
    }

    /**
     * The popup background is the dock or grid cell color, darkened.
     */
    protected int getLabelColor() {
        return ColorUtils.darkenColor(isDockMode() ? LauncherPreferences.getHotseatColor() :
                LauncherPreferences.getGridsColor());
    }

    /**
     * Foreground color for popup text and icons, chosen to contrast with the darkened background.
     */
    protected int getTextColor() {
        return ColorUtils.getContrastColor(getLabelColor());
    }

    protected abstract View createView(LauncherActivity activity);

    protected abstract void bindView(View view, LauncherItem item);

}
