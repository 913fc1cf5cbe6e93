/*
 * Shows an item's app widget live inside a popup. bindView looks up the widget id stored on the
 * item. If the widget manager knows that id, the widget is attached at once. Otherwise the first
 * installed provider from the item's package is bound through the activity, and the new id is
 * saved on the item before attaching. Host views are cached by widget id and added to a
 * WidgetContainer that sizes itself from the provider's minimum size, clamped to the screen.
 * Dismissal removes the host view so it can be attached again on the next show.
 */
package com.dalredor.launcher.view.popup;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.util.Utils;

import java.util.WeakHashMap;

public class WidgetPopup extends BasePopup {

    /**
     * Host views cached by widget id so that reopening reuses the same view. The keys are weak, so
     * entries can disappear, and attachWidget then creates a new host view.
     */
    private WeakHashMap<Integer, AppWidgetHostView> hostViews;

    public WidgetPopup(LauncherActivity activity) {
        super(activity);
    }

    @Override
    protected void onInit(LauncherActivity activity) {
        super.onInit(activity);
        // Assigned during BasePopup's constructor. The field has no initializer, so this value is
        // not overwritten when this class's own initialization runs afterwards.
        hostViews = new WeakHashMap<>();
    }

    @Override
    protected View createView(LauncherActivity activity) {
        return new WidgetContainer(activity);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void bindView(final View view, final LauncherItem item) {
        int widgetId = item.getAppWidgetId();
        // A null result means no widget is bound to this id yet.
        AppWidgetProviderInfo widgetInfo = getActivity().getAppWidgetManager().getAppWidgetInfo(widgetId);
        // Is the widget been already added to current activity ?
        if (widgetInfo == null) {
            // No, let's allocate it
            final AppWidgetProviderInfo info = findProviderInfo(item);
            // An F-widget whose widget is gone, e.g. its app was removed, has no provider to bind.
            if (info == null) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Binding completes through a callback. On success, the new id is stored on the item,
            // saved, and the widget is attached. On failure, an error is shown and the popup
            // closes. The activity's widget listener is cleared in both cases.
            getActivity().bindWidget(info, new LauncherActivity.WidgetBindCallback() {

                @Override
                public void onWidgetBindResult(boolean bound, int widgetId) {
                    if (bound) {
                        item.setAppWidgetId(widgetId);
                        getActivity().getItemDatabase().updateItemAsync(item, item.getPage());
                        attachWidget(view, widgetId, info);
                    } else {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                    getActivity().clearWidgetListener();
                }
            });
        } else {
            // Yes, let's attach it directly
            attachWidget(view, widgetId, widgetInfo);
        }
    }

    /**
     * Returns the first provider whose package matches the item's package. When a package has
     * several providers, the one listed first is used.
     */
    private AppWidgetProviderInfo findProviderInfo(LauncherItem item) {
        for (AppWidgetProviderInfo info : getActivity().getAppWidgetManager().getInstalledProviders())
            if (TextUtils.equals(info.provider.getPackageName(), item.getPackageName()))
                return info;
        return null;
    }

    private void attachWidget(View view, int widgetId, AppWidgetProviderInfo widgetInfo) {
        // A host view is created and sized only when the cache has none for this id. A cached view
        // is reattached as it is.
        AppWidgetHostView hostView = hostViews.get(widgetId);
        if (hostView == null) {
            hostView = getActivity().getAppWidgetHost().createView(getActivity(), widgetId, widgetInfo);
            hostView.setAppWidget(widgetId, widgetInfo);
            hostViews.put(widgetId, hostView);
            Bundle options = new Bundle();

            if (Utils.isJellyBeanMr1OrLater()) {
                options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                        AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
            }
            // The provider's minWidth and minHeight are in pixels, so they are converted to dp for
            // updateAppWidgetSize. The same size is passed as both the minimum and the maximum.
            int minWidth = (int) Utils.pxToDp(getActivity(), widgetInfo.minWidth);
            int minHeight = (int) Utils.pxToDp(getActivity(), widgetInfo.minHeight);
            hostView.updateAppWidgetSize(options, minWidth, minHeight, minWidth, minHeight);
        }

        // Skipped when the host view still has a parent, so a repeated bind does not add it twice.
        if (hostView.getParent() == null)
            ((WidgetContainer) view).addView(hostView);
    }

    /**
     * Removing the host view on dismiss leaves it without a parent, so attachWidget can add it
     * again on the next show.
     */
    @Override
    protected void onDismiss(LauncherActivity activity, View view) {
        ((WidgetContainer) view).removeAllViews();
    }

    /**
     * Frame that takes the clamped provider minimum size of its single widget child and measures
     * that child at exactly this size. With no child, it measures like a normal FrameLayout.
     */
    private static class WidgetContainer extends FrameLayout {

        private int minSize;
        private int padding;

        public WidgetContainer(Context context) {
            super(context);
            minSize = Utils.dpToPx(context, 110);
            padding = Utils.dpToPx(context, 10);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getChildCount() == 0)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else {
                AppWidgetHostView child = (AppWidgetHostView) getChildAt(0);
                AppWidgetProviderInfo info = child.getAppWidgetInfo();
                // Example on a 1080 x 1920 screen at density 3, where minSize is 330 and padding
                // is 30: a 1200 px width becomes 1080 - 60 = 1020 and a 200 px width becomes 330.
                // The height limit is (int) (1920 * 0.7) = 1344, so a 1500 px height becomes 1344
                // - 60 = 1284.
                int width = clampWidth(info.minWidth);
                int height = clampHeight(info.minHeight);
                setMeasuredDimension(width, height);
                measureChild(child,
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }

        /**
         * A width above the screen width shrinks to the screen width minus padding on both sides,
         * and a width below minSize grows to minSize. Any width between these limits is kept.
         */
        private int clampWidth(int width) {
            if (width > getResources().getDisplayMetrics().widthPixels) {
                width = getResources().getDisplayMetrics().widthPixels - padding * 2;
            } else if (width < minSize) {
                width = minSize;
            }
            return width;
        }

        /**
         * Same rule as clampWidth, but the upper limit is 70% of the screen height.
         */
        private int clampHeight(int height) {
            if (height > (int) (getResources().getDisplayMetrics().heightPixels * 0.7)) {
                height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7) - padding * 2;
            } else if (height < minSize) {
                height = minSize;
            }
            return height;
        }
    }
}
