package com.dalredor.launcher.util;

import com.dalredor.launcher.view.celllayout.CellLayout;

/**
 * Plain holder for one cell's layout, position, page and occupied state.
 */
public class CellItemInfo {

    public CellLayout layout;
    public CellPosition position;
    public int page;
    public boolean occupied;
}
