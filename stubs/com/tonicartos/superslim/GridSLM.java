package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Stand-in for SuperSLiM's GridSLM (com.tonicartos.superslim), written from this project's
 * callers: the id of the section layout that puts the items of a section in numColumns columns,
 * and the layout params through which an item names its section layout, column count and the
 * adapter position of its section's first item (the header).
 */
public class GridSLM {

    public static final int ID = 2;

    public static class LayoutParams extends RecyclerView.LayoutParams {

        private int slm = LinearSLM.ID;
        private int numColumns = 1;
        // -1: the item belongs to no section with a header.
        private int firstPosition = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Returns source itself when it already is a GridSLM.LayoutParams, otherwise a copy of its
         * size (and margins) with the default section settings.
         */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source instanceof LayoutParams)
                return (LayoutParams) source;
            if (source instanceof ViewGroup.MarginLayoutParams)
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            return new LayoutParams(source);
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        /** Columns of a row in this item's section: numColumns for GridSLM, else 1. */
        int getColumns() {
            return slm == ID ? Math.max(1, numColumns) : 1;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        int getFirstPosition() {
            return firstPosition;
        }
    }
}
