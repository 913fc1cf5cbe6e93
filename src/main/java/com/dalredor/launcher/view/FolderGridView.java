package com.dalredor.launcher.view;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.R;

/**
 * Grid of a folder's items, laid out row by row in the adapter's rows x columns. A tap reports the
 * item; a long-press drags it, and dropping it on another item swaps the two. The drag's local
 * state is the dragged position (read by FolderGridTrash too), not a DragSource.
 */
public class FolderGridView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnSwapListener {
        void onSwap(int from, int to);
    }

    public interface GridAdapter {
        int getItemCount();

        int getRowCount();

        int getColumnCount();

        View getView(FolderGridView container, int index);
    }

    private GridAdapter adapter;
    private OnItemClickListener itemClickListener;
    private OnSwapListener swapListener;
    private int itemSize;
    private float cellSizeScale = 1f;
    private GestureDetector gestureDetector;

    public FolderGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemSize = getResources().getDimensionPixelSize(R.dimen.workspace_default_item_size);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = indexAt(e.getX(), e.getY());
                if (position != -1 && itemClickListener != null)
                    itemClickListener.onItemClick(getChildAt(position), position);
                return position != -1;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = indexAt(e.getX(), e.getY());
                if (position != -1) {
                    View child = getChildAt(position);
                    child.startDrag(ClipData.newPlainText("position", String.valueOf(position)),
                            new DragShadowBuilder(child), position, 0);
                    child.setVisibility(INVISIBLE);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnSwapListener(OnSwapListener listener) {
        swapListener = listener;
    }

    public void setCellSizeScale(float scale) {
        cellSizeScale = scale;
        requestLayout();
    }

    public void setAdapter(GridAdapter adapter) {
        this.adapter = adapter;
        reloadChildren();
    }

    public void reloadChildren() {
        removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++)
            addView(adapter.getView(this, i));
    }

    private int getCellSize() {
        return (int) (itemSize * cellSizeScale);
    }

    private int indexAt(float x, float y) {
        int cellSize = getCellSize();
        int column = (int) Math.floor((x - getPaddingLeft()) / cellSize);
        int row = (int) Math.floor((y - getPaddingTop()) / cellSize);
        int index = row * adapter.getColumnCount() + column;
        return column < 0 || column >= adapter.getColumnCount() || row < 0 || index >= getChildCount() ? -1 : index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cellSize = getCellSize();
        int spec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(spec, spec);
        setMeasuredDimension(
                resolveSize(adapter.getColumnCount() * cellSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(adapter.getRowCount() * cellSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellSize = getCellSize();
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + i % adapter.getColumnCount() * cellSize;
            int top = getPaddingTop() + i / adapter.getColumnCount() * cellSize;
            getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (!(event.getLocalState() instanceof Integer))
            return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                int from = (Integer) event.getLocalState();
                int to = indexAt(event.getX(), event.getY());
                if (to != -1 && to != from) {
                    swapListener.onSwap(from, to);
                    reloadChildren();
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                for (int i = 0; i < getChildCount(); i++)
                    getChildAt(i).setVisibility(VISIBLE);
                break;
        }
        return true;
    }
}
