package com.dalredor.launcher.util;

import com.dalredor.launcher.view.celllayout.CellLayout;

/**
 * Plain holder for one cell's layout, position, index and occupied state.
 */
public class CellItemInfo {

    public CellLayout layout;
    public CellPosition position;
    public int index;
    public boolean occupied;
}
