package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for SuperSLiM's LayoutManager (com.tonicartos.superslim), written from this project's
 * callers: a vertical RecyclerView.LayoutManager that lays out sections. The item whose adapter
 * position equals its GridSLM.LayoutParams first position is the section header and takes a full
 * row; the other items of a section follow in rows of numColumns columns (GridSLM.ID, each item
 * centred in its column) or one per row (LinearSLM.ID). Only the rows in view are laid out; the
 * list scrolls vertically.
 */
public class LayoutManager extends RecyclerView.LayoutManager {

    // First laid-out row: adapter position of its first item, and its top relative to the top
    // padding (0 or less).
    private int anchorPosition;
    private int anchorOffset;

    // Views fetched from the recycler while working out a row, not yet added.
    private final SparseArray<View> fetched = new SparseArray<>();

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        anchorPosition = 0;
        anchorOffset = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            anchorPosition = 0;
            anchorOffset = 0;
            return;
        }
        updateAnchor();
        detachAndScrapAttachedViews(recycler);

        int position = rowStart(recycler, Math.min(anchorPosition, count - 1));
        int top = getPaddingTop() + anchorOffset;
        int bottom = getHeight() - getPaddingBottom();
        while (position < count && top < bottom) {
            int end = rowEnd(recycler, position, count);
            top += addRow(recycler, position, end, top, false);
            position = end;
        }
        releaseFetched(recycler);

        // Rows that end above the bottom edge after the last item: pull the content down.
        if (top < bottom)
            scrollBy(top - bottom, recycler, state);
        updateAnchor();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0)
            return 0;
        int count = state.getItemCount();
        if (dy > 0) {
            int bottom = rowsBottom();
            int last = getPosition(getChildAt(getChildCount() - 1));
            int edge = getHeight() - getPaddingBottom();
            while (bottom < edge + dy && last + 1 < count) {
                int end = rowEnd(recycler, last + 1, count);
                bottom += addRow(recycler, last + 1, end, bottom, false);
                last = end - 1;
            }
            dy = Math.min(dy, Math.max(0, bottom - edge));
        } else {
            int top = rowsTop();
            int first = getPosition(getChildAt(0));
            int edge = getPaddingTop();
            while (top > edge + dy && first > 0) {
                int start = rowStart(recycler, first - 1);
                top -= addRow(recycler, start, first, top, true);
                first = start;
            }
            dy = Math.max(dy, Math.min(0, top - edge));
        }
        releaseFetched(recycler);
        offsetChildrenVertical(-dy);
        recycleOutside(recycler);
        updateAnchor();
        return dy;
    }

    private View fetch(RecyclerView.Recycler recycler, int position) {
        View view = fetched.get(position);
        if (view == null) {
            view = recycler.getViewForPosition(position);
            fetched.put(position, view);
        }
        return view;
    }

    private void releaseFetched(RecyclerView.Recycler recycler) {
        for (int i = 0; i < fetched.size(); i++)
            recycler.recycleView(fetched.valueAt(i));
        fetched.clear();
    }

    private static GridSLM.LayoutParams params(View view) {
        return GridSLM.LayoutParams.from(view.getLayoutParams());
    }

    private static boolean isHeader(GridSLM.LayoutParams params, int position) {
        return params.getFirstPosition() == position;
    }

    /**
     * First position of the row holding position: a header or a one-column item starts its own
     * row; a grid item's column counts from the item after its section's header.
     */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        GridSLM.LayoutParams params = params(fetch(recycler, position));
        if (isHeader(params, position))
            return position;
        int column = (position - (params.getFirstPosition() + 1)) % params.getColumns();
        return position - Math.max(0, column);
    }

    /**
     * End (exclusive) of the row starting at start: a header alone, else up to the section's column
     * count of items of the same section.
     */
    private int rowEnd(RecyclerView.Recycler recycler, int start, int count) {
        GridSLM.LayoutParams params = params(fetch(recycler, start));
        if (isHeader(params, start))
            return start + 1;
        int end = start + 1;
        while (end < count && end - start < params.getColumns()) {
            GridSLM.LayoutParams next = params(fetch(recycler, end));
            if (isHeader(next, end) || next.getFirstPosition() != params.getFirstPosition())
                break;
            end++;
        }
        return end;
    }

    /**
     * Adds, measures and lays out the views of positions start..end-1 as one row whose top (or,
     * above, bottom) is edge. Returns the row height.
     */
    private int addRow(RecyclerView.Recycler recycler, int start, int end, int edge, boolean above) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        GridSLM.LayoutParams first = params(fetch(recycler, start));
        int columns = isHeader(first, start) ? 1 : first.getColumns();
        int cellWidth = width / columns;
        int height = 0;
        View[] views = new View[end - start];
        for (int p = start; p < end; p++) {
            View view = fetch(recycler, p);
            fetched.remove(p);
            views[p - start] = view;
            if (above)
                addView(view, p - start);
            else
                addView(view);
            measureChildWithMargins(view, width - cellWidth, 0);
            height = Math.max(height, outerHeight(view));
        }
        int top = above ? edge - height : edge;
        for (int p = start; p < end; p++) {
            View view = views[p - start];
            int left = getPaddingLeft();
            if (columns > 1)
                left += (p - start) * cellWidth + (cellWidth - outerWidth(view)) / 2;
            layoutDecoratedWithMargins(view, left, top, left + outerWidth(view), top + outerHeight(view));
        }
        return height;
    }

    private int outerWidth(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    private int outerHeight(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    private int outerTop(View view) {
        return getDecoratedTop(view) - ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    private int outerBottom(View view) {
        return getDecoratedBottom(view) + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    private int rowsTop() {
        return outerTop(getChildAt(0));
    }

    private int rowsBottom() {
        int rowTop = outerTop(getChildAt(getChildCount() - 1));
        int bottom = Integer.MIN_VALUE;
        for (int i = getChildCount() - 1; i >= 0 && outerTop(getChildAt(i)) == rowTop; i--)
            bottom = Math.max(bottom, outerBottom(getChildAt(i)));
        return bottom;
    }

    /**
     * Recycles whole rows that lie entirely above the top or below the bottom edge; the row
     * in view nearest each edge is kept.
     */
    private void recycleOutside(RecyclerView.Recycler recycler) {
        while (getChildCount() > 0) {
            int rowTop = outerTop(getChildAt(0));
            int n = 0;
            int rowBottom = Integer.MIN_VALUE;
            while (n < getChildCount() && outerTop(getChildAt(n)) == rowTop) {
                rowBottom = Math.max(rowBottom, outerBottom(getChildAt(n)));
                n++;
            }
            if (n == getChildCount() || rowBottom > getPaddingTop())
                break;
            for (int i = n - 1; i >= 0; i--)
                removeAndRecycleViewAt(i, recycler);
        }
        while (getChildCount() > 0) {
            int rowTop = outerTop(getChildAt(getChildCount() - 1));
            int n = getChildCount() - 1;
            while (n > 0 && outerTop(getChildAt(n - 1)) == rowTop)
                n--;
            if (n == 0 || rowTop < getHeight() - getPaddingBottom())
                break;
            for (int i = getChildCount() - 1; i >= n; i--)
                removeAndRecycleViewAt(i, recycler);
        }
    }

    private void updateAnchor() {
        if (getChildCount() > 0) {
            View view = getChildAt(0);
            anchorPosition = getPosition(view);
            anchorOffset = outerTop(view) - getPaddingTop();
        }
    }

    // Scroll bar values, estimated from the average height per item of the laid-out rows.

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0)
            return 0;
        return Math.round(getPosition(getChildAt(0)) * averageItemHeight()) + getPaddingTop() - rowsTop();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0)
            return 0;
        return Math.round(state.getItemCount() * averageItemHeight());
    }

    private float averageItemHeight() {
        int first = getPosition(getChildAt(0));
        int last = getPosition(getChildAt(getChildCount() - 1));
        return (rowsBottom() - rowsTop()) / (float) (last - first + 1);
    }
}
