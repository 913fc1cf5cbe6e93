/*
 * Base class for one workspace screen. It loads the screen's items through a loader keyed by the
 * screen id, shows them in a CellLayout through a WorkspaceAdapter, and handles taps on empty
 * cells and drops of dragged items. Subclasses supply the screen id, grid size, padding, layout
 * resource and background color. The activity, item binder and database are set in onAttach and
 * cleared in onDetach, and cellLayout exists only between onCreateView and onDestroyView, so the
 * handlers expect an attached fragment with a created view. The items list and the widget view
 * cache are shared with the adapter. Whenever the list is replaced or cleared, or the view is
 * destroyed, every cached widget view is unregistered from the activity and dropped.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.data.LauncherItemLoader;
import com.dalredor.launcher.drag.DragSource;
import com.dalredor.launcher.util.CellPosition;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.WorkspaceItemBinder;
import com.dalredor.launcher.view.celllayout.CellAdapter;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.dalredor.launcher.view.celllayout.OnCellClickListener;
import com.dalredor.launcher.view.celllayout.OnCellDragListener;
import com.dalredor.launcher.view.popup.AddItemPopup;

import java.util.List;

public abstract class WorkspaceFragment extends com.dalredor.launcher.fragment.BaseLoaderFragment<List<LauncherItem>> {

    /**
     * These fields are package-private because WorkspaceAdapter reads them directly; activity,
     * itemViewFactory and itemStore are null outside the onAttach to onDetach span.
     */
    LauncherActivity activity;
    /**
     * Null until the loader first delivers data, and null again after onDataReset.
     */
    List<LauncherItem> items;
    CellLayout cellLayout;
    WorkspaceItemBinder itemViewFactory;
    ItemDatabase itemStore;
    /**
     * Holds host views keyed by app widget id. The adapter's createView fills it, and it is
     * emptied by updateItems, clearItems, onDestroyView and the adapter's removeItem.
     */
    SparseArray<AppWidgetHostView> widgetViews = new SparseArray<>();

    /**
     * Runs on each settings change from the activity while registered, which is from onCreate to
     * onDestroy.
     */
    private final Task changeListener = new Task() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * The adapter reads fragment fields only when called, so it can be built here before onAttach
     * has set any of them.
     */
    private final CellAdapter cellAdapter = new WorkspaceAdapter(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a LauncherActivity; any other host throws
        // ClassCastException here.
        this.activity = (LauncherActivity) activity;
        this.itemViewFactory = this.activity.getItemBinder();
        this.itemStore = ((LauncherApplication) getActivity().getApplication()).getItemDatabase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered in onCreate rather than with the view, so it survives view
        // recreation and is removed only in onDestroy.
        activity.registerSettingsListener(changeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterSettingsListener(changeListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing activity here turns refresh into a no-op after detach.
        activity = null;
        itemViewFactory = null;
        itemStore = null;
    }

    protected void refresh() {
        // A settings change can arrive while the fragment is detached, and this check skips all
        // work in that case.
        if (activity != null) {
            applyLayoutStyle();
            cellAdapter.notifyDataChanged();
        }
    }

    @Override
    public Loader<List<LauncherItem>> createLoader() {
        // Each loader fetches only the items whose screen id matches this fragment's screen.
        return new LauncherItemLoader(getActivity(), getScreenId());
    }

    @Override
    public void onDataLoaded(List<LauncherItem> data) {
        updateItems(data);
    }

    /**
     * Cached widget views are unregistered and dropped before the rebind. createView then builds
     * fresh host views for the new list instead of reusing ones keyed by old ids.
     */
    protected void updateItems(List<LauncherItem> newItems) {
        for (int i = 0; i < widgetViews.size(); i++) {
            AppWidgetHostView widgetView = widgetViews.valueAt(i);
            // The widget id is read from each cached view, not from the list being replaced, so
            // views whose items are gone are still unregistered.
            activity.unregisterAdvanceable(widgetView.getAppWidgetId());
        }
        widgetViews.clear();
        items = newItems;
        cellAdapter.notifyDataChanged();
        if (cellLayout != null) {
            // While no list is set, the parent views are asked not to intercept touches; a loaded
            // list passes false and restores normal interception.
            cellLayout.requestDisallowInterceptTouchEvent(items == null);
        }
    }

    @Override
    public void onDataReset() {
        // The loader's data is no longer valid, so the list and all cached widgets are dropped.
        clearItems();
    }

    /**
     * Performs the same widget teardown as updateItems but leaves the list null, which the adapter
     * counts as empty.
     */
    protected void clearItems() {
        for (int i = 0; i < widgetViews.size(); i++) {
            AppWidgetHostView widgetView = widgetViews.valueAt(i);
            activity.unregisterAdvanceable(widgetView.getAppWidgetId());
        }
        widgetViews.clear();
        items = null;
        cellAdapter.notifyDataChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource must contain a CellLayout with the id cellLayout, or the cast and
        // the calls that follow fail.
        View v = inflater.inflate(getLayoutResId(), container, false);
        cellLayout = (CellLayout) v.findViewById(R.id.cellLayout);
        cellLayout.setCellClickListener(cellClickListener);
        cellLayout.setCellDragListener(cellDragListener);
        cellLayout.setGestureListener(activity.getGestureListener());
        // Separators are drawn on the grid's outer edges only for screen id 50.
        cellLayout.setDrawCellSeparatorsOnEdges(getScreenId() == 50);
        // This reads the current list state, because data may have loaded before the view was
        // created.
        cellLayout.requestDisallowInterceptTouchEvent(items == null);
        cellLayout.setAdapter(cellAdapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyLayoutStyle();
    }

    protected void applyLayoutStyle() {
        // refresh can call this while no view exists, so it returns early without touching the
        // layout.
        if (getView() == null || cellLayout == null) return;

        // Padding
        int defaultPadding = getResources().getDimensionPixelSize(R.dimen.workspace_default_margin);
        // Subclass padding is added on top of the default margin on both sides; for example, an 8
        // px margin plus 4 px from the subclass gives 12 px on the left and the right.
        int paddingHorizontal = defaultPadding + getPaddingHorizontal();
        int paddingVertical = defaultPadding + getPaddingVertical();
        cellLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

        // background color
        int backgroundColor = getBackgroundColor();
        // White is drawn as transparent, but the hint color below is still computed from white, so
        // hints keep their contrast against white.
        cellLayout.setBackgroundColor(backgroundColor == Color.WHITE ? Color.TRANSPARENT : backgroundColor);
        // hint color
        cellLayout.setHintColor(ColorUtils.getContrastColor(backgroundColor));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cellLayout is cleared, then the widget views of the destroyed hierarchy are unregistered
        // and dropped; the kept items list lets the next createView build fresh ones.
        cellLayout = null;
        for (int i = 0; i < widgetViews.size(); i++) {
            AppWidgetHostView widgetView = widgetViews.valueAt(i);
            activity.unregisterAdvanceable(widgetView.getAppWidgetId());
        }
        widgetViews.clear();
    }

    protected CellLayout getCellLayout() {
        return cellLayout;
    }

    private OnCellClickListener cellClickListener = new OnCellClickListener() {

        @Override
        public boolean onEmptyCellClick(CellLayout layout, CellPosition cellPosition) {
            // The new item is a type 4 placeholder placed at the tapped cell, with its page set to
            // the tapped layout's screen id, and it is passed to the add popup; returning true
            // marks the tap as handled.
            LauncherItem item = new LauncherItem(4);
            item.getCoordinates().setPosition(cellPosition);
            item.setPage(layout.getAdapter().getScreenId());
            AddItemPopup popup = new AddItemPopup(activity);
            popup.show(layout, item);
            return true;
        }
    };

    /**
     * Hovering a folder with a non-folder item grows the folder icon on enter and shrinks it on
     * exit. A drop then places a new item, moves an existing one, adds the dragged item to a
     * folder, or starts a widget resize.
     */
    private OnCellDragListener cellDragListener = new OnCellDragListener() {
        @Override
        public void onDragEnter(CellLayout target, View child, CellPosition cellPosition, DragSource source) {
            LauncherItem draggedItem = (LauncherItem) source.getItem();
            // getItemAt matches only an item's top-left cell, so hovering any other cell of a
            // widget's span finds nothing.
            LauncherItem itemAtCellPosition = getItemAt(cellPosition);
            if (itemAtCellPosition != null && !itemAtCellPosition.equals(draggedItem)) {

                // Type 1 is a folder
                if (itemAtCellPosition.getType() == 1
                        && draggedItem.getType() != 1) {
                    // The hovered child view is expected to contain an icon_image view.
                    child.findViewById(R.id.icon_image)
                            .startAnimation(createGrowAnimation());
                }
            }
        }

        private ScaleAnimation createGrowAnimation() {
            // The icon scales to 1.22 about its center, and fillAfter keeps it enlarged until the
            // shrink on exit returns it to 1.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.22f, 1f, 1.22f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(150);
            scaleAnimation.setFillEnabled(true);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            return scaleAnimation;
        }

        @Override
        public void onDragExit(CellLayout target, View child, CellPosition cellPosition, DragSource source) {
            LauncherItem draggedItem = (LauncherItem) source.getItem();
            LauncherItem itemAtCellPosition = getItemAt(cellPosition);
            if (itemAtCellPosition != null && !itemAtCellPosition.equals(draggedItem)) {
                if (itemAtCellPosition.getType() == 1
                        && draggedItem.getType() != 1) {
                    child.findViewById(R.id.icon_image)
                            .startAnimation(createShrinkAnimation());
                }
            }
        }

        private ScaleAnimation createShrinkAnimation() {
            // This mirrors the grow animation, with the same duration and pivot, so enter followed
            // by exit ends at normal size.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.22f, 1f, 1.22f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(150);
            scaleAnimation.setFillEnabled(true);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            return scaleAnimation;
        }

        @Override
        public void onCellDrop(CellLayout target, CellPosition cellPosition, DragSource source, DragSource dropTarget) {
            // flush is constant true, so saveChild always receives !dropFromDrawer.
            final boolean flush = true;
            LauncherItem draggedItem = (LauncherItem) source.getItem();
            // dropTarget's item is whatever sits at the drop cell (null if none) and its container
            // is the receiving layout.
            LauncherItem itemAtCellPosition = (LauncherItem) dropTarget.getItem();
            // Only the drawer's app list is a RecyclerView.
            boolean dropFromDrawer = source.getContainer() instanceof RecyclerView;
            // Item types: 1 folder, 3 F-widget, 5 widget
            boolean draggingFolder = draggedItem.getType() == 1;
            boolean draggingFWidget = draggedItem.getType() == 3;
            boolean draggingWidget = draggedItem.getType() == 5;
            // A cell counts as empty only if no item starts there and it lies inside no widget's
            // span, because item lookup checks origins only.
            boolean cellIsEmpty = itemAtCellPosition == null && !isOverlappingWidget(cellPosition);
            // For example, dragging a type 0 item from another workspace page onto a folder gives
            // dropOnFolder true with all three dragging flags false; the folder branch runs, and
            // saveChild gets flush && !false, which is true.
            boolean dropOnFolder = itemAtCellPosition != null && itemAtCellPosition.getType() == 1;

            // Drawer drops add a new database entry with insertItem. Drops from a workspace page
            // move the existing entry with updateItemAsync.
            if (cellIsEmpty) {
                if (dropFromDrawer) {
                    placeItem(dropTarget.getContainer(), cellPosition, draggedItem);
                    itemStore.insertItem(draggedItem, getScreenId());
                } else if (draggingWidget) {
                    CellPosition endPosition = new CellPosition(cellPosition);
                    endPosition.offsetBy(draggedItem.getHeight(), draggedItem.getWidth());
                    // The widget moves only if its whole footprint at the new cell is free;
                    // otherwise nothing changes and no database write happens.
                    if (isAreaFree(draggedItem, cellPosition, endPosition)) {
                        moveItem(source.getContainer(), dropTarget.getContainer(), draggedItem, cellPosition);
                        itemStore.updateItemAsync(draggedItem, getScreenId());
                    }
                } else {
                    moveItem(source.getContainer(), dropTarget.getContainer(), draggedItem, cellPosition);
                    itemStore.updateItemAsync(draggedItem, getScreenId());
                }
            } else if (dropOnFolder && !draggingFolder && !draggingFWidget && !draggingWidget) {
                detachItem(source.getContainer(), dropTarget.getContainer(), itemAtCellPosition, draggedItem, dropFromDrawer);
                itemStore.saveChild(itemAtCellPosition, draggedItem, flush && !dropFromDrawer);
            } else if (!dropOnFolder && draggingWidget) {
                ((CellLayout) source.getContainer()).startResize(draggedItem.getAppWidgetId(), true);
            }
        }

        private void placeItem(ViewGroup container, CellPosition cellPosition, LauncherItem draggedItem) {
            // The page and position are set before addItem, so the adapter binds the item at its
            // new cell on the right screen.
            draggedItem.setPage(getScreenId());
            draggedItem.getCoordinates().setPosition(cellPosition);
            ((CellLayout) container).getAdapter().addItem(draggedItem);
        }

        private void moveItem(ViewGroup oldContainer, ViewGroup newContainer, LauncherItem draggedItem, CellPosition cellPosition) {
            // Across screens, the item leaves the old adapter, is stamped with this screen's id (a
            // folder's children as well), and then joins the new adapter. On the same screen, only
            // the coordinates change before a rebind.
            if (oldContainer != newContainer) {
                ((CellLayout) oldContainer).getAdapter().removeItem(draggedItem);
                draggedItem.setPage(getScreenId());
                if (draggedItem.getType() == 1) {
                    // Item is a folder, we have to update all it's children page
                    for (LauncherItem child : draggedItem.getChildren())
                        child.setPage(getScreenId());
                }
                draggedItem.getCoordinates().setPosition(cellPosition);
                ((CellLayout) newContainer).getAdapter().addItem(draggedItem);
            } else {
                draggedItem.getCoordinates().setPosition(cellPosition);
                ((CellLayout) oldContainer).requestRebind();
            }

            // After every widget move, resize mode is started on the old container for that
            // widget.
            if (draggedItem.getType() == 5) {
                ((CellLayout) oldContainer).startResize(draggedItem.getAppWidgetId(), false);
            }
        }

        private boolean isAreaFree(LauncherItem draggedItem, CellPosition begin, CellPosition end) {
            // The end cell is exclusive. For example, begin (1,1) with end (3,4) checks rows 1 and
            // 2 and columns 1 to 3, and an end row equal to getRowCount still fits.
            if (end.getRow() > getRowCount() || end.getColumn() > getColumnCount() || begin.getRow() < 0 || begin.getColumn() < 0)
                return false;
            for (int i = begin.getRow(); i < end.getRow(); i++) {
                for (int j = begin.getColumn(); j < end.getColumn(); j++) {
                    LauncherItem item = findItemAt(i, j);
                    // This comparison is by identity, so the dragged item's own origin cell does
                    // not block it.
                    if (item != null && item != draggedItem) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean isOverlappingWidget(CellPosition cellPosition) {
            for (LauncherItem item : items) {
                // Only widgets span several cells; every other item type occupies just its origin,
                // which the drop handler already checks with dropTarget's item.
                if (item.getType() != 5)
                    continue;
                int minColumn = item.getCoordinates().getColumn();
                int maxColumn = minColumn + item.getWidth();
                int minRow = item.getCoordinates().getRow();
                int maxRow = minRow + item.getHeight();
                int row = cellPosition.getRow();
                int column = cellPosition.getColumn();
                if (Utils.inRange(column, minColumn, maxColumn) && Utils.inRange(row, minRow, maxRow)) {
                    return true;
                }
            }
            return false;
        }

        // An item dragged from the drawer is not removed from its old adapter; any other source
        // loses it before it joins the folder.
        private void detachItem(ViewGroup oldContainer, ViewGroup newContainer, LauncherItem folder, LauncherItem draggedItem, boolean fromDrawer) {
            if (!fromDrawer)
                ((CellLayout) oldContainer).getAdapter().removeItem(draggedItem);
            // Page -1 marks an item placed inside a folder
            draggedItem.setPage(-1);
            // After the item is added to the folder, notifying the target adapter redraws the
            // folder with its new child.
            folder.addChild(draggedItem);
            ((CellLayout) newContainer).getAdapter().notifyDataChanged();
        }

        @Override
        public void onDragFinished(CellLayout target) {
            // Views hidden when the drag started are shown again whether or not the drop changed
            // anything.
            target.showAllChildren();
        }
    };

    /**
     * This is a linear scan by each item's origin cell that returns the first match; it iterates
     * items directly, so a list must be loaded.
     */
    private LauncherItem getItemAt(CellPosition cellPosition) {
        for (LauncherItem item : items) {
            if (item.getCoordinates().getRow() == cellPosition.getRow()
                    && item.getCoordinates().getColumn() == cellPosition.getColumn()) {
                return item;
            }
        }
        return null;
    }

    /**
     * This performs the same origin match as getItemAt but takes the row and column as separate
     * ints, as the loops in isAreaFree need.
     */
    private LauncherItem findItemAt(int row, int column) {
        for (LauncherItem item : items) {
            if (item.getCoordinates().getRow() == row
                    && item.getCoordinates().getColumn() == column) {
                return item;
            }
        }
        return null;
    }

    /**
     * The screen id keys the loader, the database writes and the page stamped on dropped items;
     * the row and column counts size the adapter and bound isAreaFree.
     */
    protected abstract int getScreenId();
    protected abstract int getRowCount();
    protected abstract int getColumnCount();
    protected abstract int getPaddingHorizontal();
    protected abstract int getPaddingVertical();
    protected abstract int getLayoutResId();
    protected abstract int getBackgroundColor();

}
