package com.dalredor.launcher.view.celllayout;

import android.view.View;

import com.dalredor.launcher.drag.DragSource;
import com.dalredor.launcher.util.CellPosition;

/**
 * Drag feedback of a cell layout. child is the view of the item whose origin is the cell, or null.
 * On a drop, dropTarget holds the item whose origin is the drop cell (null if none) and the
 * receiving layout as its container.
 */
public interface OnCellDragListener {

    void onDragEnter(CellLayout target, View child, CellPosition cellPosition, DragSource source);

    void onDragExit(CellLayout target, View child, CellPosition cellPosition, DragSource source);

    void onCellDrop(CellLayout target, CellPosition cellPosition, DragSource source, DragSource dropTarget);

    void onDragFinished(CellLayout target);
}
