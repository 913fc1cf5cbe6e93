/*
 * Starts Android view drags for launcher items and lets drop handlers recover where a drag came
 * from. Each startDrag overload passes an anonymous DragSource as the drag's local state. That
 * object carries the item, the container the drag left and the dragged view's size. getDragSource
 * and isDragSource read it back from a DragEvent. The drawer overload builds a new LauncherItem
 * from an AppEntry, while the cell-layout overload hands over the existing item.
 */
package com.dalredor.launcher.drag;

import android.content.ClipData;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.R;
import com.dalredor.launcher.data.AppEntry;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.view.celllayout.CellLayout;

public class DragHelper {

    public static void startDrag(final RecyclerView recyclerView, AppEntry appEntry, final View view) {
        ClipData data = ClipData.newPlainText("Id", "0");
        final LauncherItem item = new LauncherItem(0);
        item.setComponentName(appEntry.component);
        item.setTitle(appEntry.label);
        item.setIconColor(appEntry.iconColor);
        item.setIcon(appEntry.icon);
        // The shadow is drawn from the icon child only, while getShadowSize below reports the size
        // of the whole row view.
        View dragView = view.findViewById(R.id.icon_image);
        dragView.startDrag(data, new View.DragShadowBuilder(dragView),
                new DragSource() {
                    @Override
                    public Object getItem() {
                        return item;
                    }

                    @Override
                    public Point getShadowSize() {
                        return new Point(view.getWidth(), view.getHeight());
                    }

                    @Override
                    public ViewGroup getContainer() {
                        return recyclerView;
                    }
                }, 0);
    }

    public static void startDrag(final CellLayout cellLayout, final LauncherItem item, final View view) {
        ClipData data = ClipData.newPlainText("Id", "");
        view.startDrag(data, new View.DragShadowBuilder(view),
                new DragSource() {
                    @Override
                    public Object getItem() {
                        return item;
                    }

                    @Override
                    public Point getShadowSize() {
                        return new Point(view.getWidth(), view.getHeight());
                    }

                    @Override
                    public ViewGroup getContainer() {
                        return cellLayout;
                    }
                }, 0);
    }

    public static DragSource getDragSource(DragEvent dragEvent) {
        // The cast throws ClassCastException for any other local state, so handlers should test
        // isDragSource first.
        return (DragSource) dragEvent.getLocalState();
    }

    public static boolean isDragSource(DragEvent event) {
        // This is false when the local state is null, so events without a DragSource payload are
        // rejected here.
        return (event.getLocalState() instanceof DragSource);
    }
}
