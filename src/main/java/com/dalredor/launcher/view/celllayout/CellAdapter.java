package com.dalredor.launcher.view.celllayout;

import android.view.View;

/**
 * Supplies the items of a CellLayout. A child's index in the layout is its adapter position.
 */
public abstract class CellAdapter {

    private CellLayout layout;

    public abstract int getCount();

    public abstract int getColumnCount();

    public abstract int getRowCount();

    public abstract View createView(CellLayout layout, int position);

    public abstract void setupLayoutParams(View v, int position);

    public abstract void saveLayoutParams(View v, int position);

    public abstract int getScreenId();

    public abstract Object getItem(int index);

    public abstract void addItem(Object item);

    public abstract void removeItem(Object item);

    /**
     * Rebuilds the children of the attached layout; does nothing while no layout is attached.
     */
    public void notifyDataChanged() {
        if (layout != null)
            layout.rebuildChildren();
    }

    void setLayout(CellLayout layout) {
        this.layout = layout;
    }
}
