package com.dalredor.launcher.view.celllayout;

import com.dalredor.launcher.util.CellPosition;

/**
 * Told about a confirmed single tap on a cell that no child covers.
 */
public interface OnCellClickListener {

    boolean onEmptyCellClick(CellLayout layout, CellPosition cellPosition);
}
