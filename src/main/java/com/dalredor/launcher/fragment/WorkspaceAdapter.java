/*
 * Feeds a WorkspaceFragment's item list into a CellLayout. It reports the item count and grid
 * size, builds a view for each item, places that view in the grid, and writes widget moves and
 * resizes back to the item store. The adapter keeps no state of its own: the item list, the widget
 * view cache, the activity and the store all live on the fragment. Every call therefore needs the
 * fragment attached, and every call except getCount needs its items list to be non-null. Type 5
 * items become cached AppWidgetHostViews, and every other type gets a freshly inflated, bound item
 * view with tap and gesture handlers. Both kinds get a long-press that starts a drag unless the
 * desktop is locked.
 */
package com.dalredor.launcher.fragment;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalredor.launcher.R;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.drag.DragHelper;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.CellItemLayout;
import com.dalredor.launcher.view.celllayout.CellAdapter;
import com.dalredor.launcher.view.celllayout.CellLayout;

class WorkspaceAdapter extends CellAdapter {

    /**
     * The fragment whose fields hold all shared state; the adapter reads them on every call and
     * never copies them.
     */
    final WorkspaceFragment fragment;

    WorkspaceAdapter(WorkspaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list, as before the loader delivers or after a reset, is reported as an empty
        // grid.
        return fragment.items == null ? 0 : fragment.items.size();
    }

    @Override
    public int getColumnCount() {
        return fragment.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return fragment.getRowCount();
    }

    /**
     * The position indexes fragment.items directly, so the list must still match the count the
     * layout last got from getCount.
     */
    @Override
    public View createView(final CellLayout layout, int position) {
        final LauncherItem item = fragment.items.get(position);
        View v;
        // Type 5 is a widget
        if (item.getType() == 5) {
            // Widget views are cached by their app widget id so rebinds reuse the same host view.
            int widgetId = item.getAppWidgetId();
            // The provider info can be null when no provider is found for the id; the host view is
            // still created in that case, and only registration for advancing is skipped.
            final AppWidgetProviderInfo appWidgetInfo = fragment.activity.getAppWidgetManager().getAppWidgetInfo(widgetId);
            v = fragment.widgetViews.get(widgetId);
            if (v == null) {
                AppWidgetHost appWidgetHost = fragment.activity.getAppWidgetHost();
                v = appWidgetHost.createView(fragment.activity, widgetId, appWidgetInfo);
                ((AppWidgetHostView) v).setAppWidget(widgetId, appWidgetInfo);
                if (appWidgetInfo != null)
                    fragment.activity.registerAdvanceable(v, appWidgetInfo, widgetId);
                fragment.widgetViews.put(widgetId, (AppWidgetHostView) v);
            }
        } else {
            // Non-widget views are inflated anew on each call, and the cast to CellItemLayout
            // below requires the inflated root to be one.
            v = fragment.itemViewFactory.inflateItem(layout);
            fragment.itemViewFactory.bindItem(v, item);
            // A tap launches the item against the fragment's own cellLayout, not the layout passed
            // to createView.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.activity.launchItem(fragment.cellLayout, item);
                }
            });
            ((CellItemLayout) v).setOnGestureListener(new CellItemLayout.CellItemListener() {
                // Double tap and vertical fling share one handler, and each returns whatever
                // handleItemAction reports.
                @Override
                public boolean onDoubleTapped(CellItemLayout v) {
                    return handleItemAction(layout, item);
                }

                @Override
                public boolean onVerticalFling(CellItemLayout v) {
                    return handleItemAction(layout, item);
                }
            });
        }

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The lock preference is read on every long-press, so toggling it takes effect
                // without rebuilding any views.
                if (LauncherPreferences.getPreferences().getBoolean("lock_desktop", false)) {
                    Toast.makeText(fragment.activity, R.string.desktop_locked, Toast.LENGTH_SHORT).show();
                } else {
                    // The drag starts from the view before it is hidden; the fragment's
                    // onDragFinished calls showAllChildren to make it visible again.
                    fragment.activity.closeDrawer();
                    DragHelper.startDrag(fragment.cellLayout, item, v);
                    v.setVisibility(View.INVISIBLE);
                    layout.captureDragPreview(v);
                }
                // Returning true in both branches consumes the long-press, so no click is
                // delivered after it.
                return true;
            }
        });
        return v;
    }

    /**
     * Returns whether the gesture was used: type 1 returns launchItem's own answer, type 0 returns
     * true only when the widget popup is shown, and every other type returns false.
     */
    private boolean handleItemAction(CellLayout layout, LauncherItem item) {
        boolean handled = true;
        switch (item.getType()) {
            case 1: // folder
                handled = fragment.activity.launchItem(layout, item);
                break;
            // Without the mode enabled and an app widget in the item's package, case 0 falls through
            // to default and reports the action unhandled.
            case 0:
                if (LauncherPreferences.isFwidgetModeEnabled() && fragment.itemViewFactory.hasAppWidget(item)) {
                    fragment.activity.getWidgetPopup().show(layout, item);
                    break;
                }
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void setupLayoutParams(View v, int position) {
        final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
        final LauncherItem item = fragment.items.get(position);
        // Negative stored coordinates are clamped to 0, which puts such an item in the first row
        // or column.
        lp.column = Math.max(0, item.getCoordinates().getColumn());
        lp.row = Math.max(0, item.getCoordinates().getRow());

        if (item.getType() == 5) {
            int widgetId = item.getAppWidgetId();
            int rowSpan = item.getHeight();
            int columnSpan = item.getWidth();
            // Negative spans are clamped to 0, and a span of 0 is passed to the layout unchanged.
            rowSpan = Math.max(0, rowSpan);
            columnSpan = Math.max(0, columnSpan);

            // A stored span of 150 is replaced by a span computed from the provider's minimum size
            // and written back to the item and the database. Without provider info (its app was
            // removed) it takes one cell, and nothing is stored.
            if (rowSpan == 150 || columnSpan == 150) {
                AppWidgetProviderInfo appWidgetInfo = fragment.activity.getAppWidgetManager().getAppWidgetInfo(widgetId);
                if (rowSpan == 150) {
                    // Rows and columns are resolved independently, so a widget stored as 150 rows
                    // by 2 columns keeps its column span of 2 and recomputes only the rows.
                    rowSpan = appWidgetInfo == null ? 1 : Utils.getCellSpan(fragment.activity, appWidgetInfo.minHeight);
                    item.setHeight(rowSpan);
                }

                if (columnSpan == 150) {
                    columnSpan = appWidgetInfo == null ? 1 : Utils.getCellSpan(fragment.activity, appWidgetInfo.minWidth);
                    item.setWidth(columnSpan);
                }

                // When the fallback span of 1 is used, it is set only in memory, and the next load
                // from the database sees 150 again.
                if (appWidgetInfo != null) {
                    fragment.itemStore.updateItemAsync(item, fragment.getScreenId());
                }
            }

            lp.rowSpan = rowSpan;
            lp.columnSpan = columnSpan;
        } else {
            // Non-widget items always occupy exactly one cell.
            lp.rowSpan = 1;
            lp.columnSpan = 1;
        }
    }

    @Override
    public void saveLayoutParams(View v, int position) {
        if (position == -1) {
            Log.e(getClass().getSimpleName(), "Widget has been resized but index in parent cannot be determined, ignoring resizing");
            return;
        }
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
        LauncherItem item = fragment.items.get(position);
        // Only widgets are written here, because only they carry a span; other items are saved by
        // the fragment's drop handlers.
        if (item.getType() == 5) {
            // setPosition takes the row first and the column second.
            item.getCoordinates().setPosition(lp.row, lp.column);
            item.setWidth(lp.columnSpan);
            item.setHeight(lp.rowSpan);
            fragment.itemStore.updateItemAsync(item, fragment.getScreenId());
        }
    }

    @Override
    public int getScreenId() {
        return fragment.getScreenId();
    }

    @Override
    public Object getItem(int index) {
        return fragment.items.get(index);
    }

    @Override
    public void addItem(Object item) {
        // Anything that is not a LauncherItem is ignored; an accepted item is appended, so it
        // takes the last index.
        if (item instanceof LauncherItem) {
            fragment.items.add((LauncherItem) item);
            notifyDataChanged();
        }
    }

    @Override
    public void removeItem(Object item) {
        if (item instanceof LauncherItem) {
            // List.remove matches by equals and removes only the first equal entry.
            fragment.items.remove(item);
            if (((LauncherItem) item).getType() == 5) {
                // The cached host view is dropped and unregistered, so a later createView for the
                // same id builds a new one.
                final int widgetId = ((LauncherItem) item).getAppWidgetId();
                fragment.widgetViews.remove(widgetId);
                fragment.activity.unregisterAdvanceable(widgetId);
            }
            notifyDataChanged();
        }
    }

}
