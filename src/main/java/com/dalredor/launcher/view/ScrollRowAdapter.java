/*
 * Interleaves subclass pages with horizontally scrolling rows of cells: even positions show page
 * position/2 and odd positions show row (position-1)/2, so 3 pages give 6 items. Each row is a
 * HorizontalScrollView wrapping one horizontal LinearLayout whose cell views are reused across
 * binds.
 */
package com.dalredor.launcher.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class ScrollRowAdapter extends BaseAdapter {

    // Each page is followed by its horizontal row of cells
    @Override
    public int getCount() {
        return getPageCount() * 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position%2 == 0) {
            // A recycled row must not reach getPageView, so null is passed in its place.
            if(convertView instanceof HorizontalScrollView) {
                convertView = getPageView(position / 2, null, parent);
            } else {
                convertView = getPageView(position / 2, convertView, parent);
            }
        } else {
            convertView = buildRow((position-1)/2, convertView, parent);
        }
        return convertView;
    }

    /**
     * Existing cells are rebound in place, missing ones appended and surplus ones removed from the
     * end; e.g. 5 cells with 3 needed rebinds 0 to 2, then removes 4 and 3.
     */
    private View buildRow(int rowPosition, View convertView, ViewGroup parent) {
        HorizontalScrollView rowLayout;
        if(convertView != null && convertView instanceof HorizontalScrollView) {
            rowLayout = (HorizontalScrollView) convertView;
        } else {
            rowLayout = new HorizontalScrollView(parent.getContext());
            rowLayout.setHorizontalScrollBarEnabled(false);
            LinearLayout content = new LinearLayout(parent.getContext());
            content.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.addView(content);
        }
        LinearLayout content = (LinearLayout) rowLayout.getChildAt(0);
        int cellContainerCount = content.getChildCount();
        int rowCellCount = getCellCount(rowPosition);
        for(int i = 0; i < rowCellCount; i++) {
            if(i < cellContainerCount) {
                // The return value is dropped here, so bindCell must update a non-null convertView
                // in place.
                bindCell(i, rowPosition, content.getChildAt(i), content);
            } else {
                content.addView(bindCell(i, rowPosition,null, content));
            }
        }
        for(int i = cellContainerCount - 1; i >= rowCellCount; i--) {
            content.removeViewAt(i);
        }
        return rowLayout;
    }

    public abstract int getPageCount();

    public abstract int getCellCount(int rowPosition);

    public abstract View bindCell(int cellPosition, int rowPosition, View convertView, ViewGroup parent);

    public abstract View getPageView(int position, View convertView, ViewGroup parent);

}
