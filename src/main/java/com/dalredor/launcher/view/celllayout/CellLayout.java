package com.dalredor.launcher.view.celllayout;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.R;
import com.dalredor.launcher.drag.DragHelper;
import com.dalredor.launcher.drag.DragSource;
import com.dalredor.launcher.util.CellPosition;
import com.dalredor.launcher.util.Utils;

/**
 * Grid of getRowCount() x getColumnCount() cells filled from a CellAdapter; a child's index is its
 * adapter position. Reports taps on empty cells, double taps and flings on its own area, and the
 * DragHelper drags passing over its cells. A widget child can be resized by dragging the edges of
 * a frame; a touch away from the frame ends resize mode.
 */
public class CellLayout extends ViewGroup {

    private static final int EDGE_NONE = 0, EDGE_LEFT = 1, EDGE_TOP = 2, EDGE_RIGHT = 3, EDGE_BOTTOM = 4;

    private CellAdapter adapter;
    private OnCellClickListener cellClickListener;
    private GestureListener gestureListener;
    private OnCellDragListener cellDragListener;
    private GestureDetector gestureDetector;
    private boolean drawSeparatorsOnEdges;

    private Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint previewPaint = new Paint();
    private int lineWidth, edgeSlop;
    private int[] location = new int[2];

    // Drag state, kept from DRAG_STARTED to DRAG_ENDED
    private boolean dragging;
    private DragSource dragSource;
    private CellPosition dragCell;
    private Bitmap dragPreview;

    // Resize state: the cells as left = column, top = row, right and bottom exclusive
    private View resizeChild;
    private Rect resizeCells = new Rect();
    private int resizeEdge;

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineWidth = Math.max(1, Utils.dpToPx(context, 1));
        edgeSlop = Utils.dpToPx(context, 24);
        hintPaint.setStrokeWidth(lineWidth);
        previewPaint.setAlpha(0x80);
        // Single taps are confirmed, so the first tap of a double tap does not count as one.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                CellPosition cell = pointToCell(e.getX(), e.getY());
                return cellClickListener != null && isAreaFree(cell, 1, 1)
                        && cellClickListener.onEmptyCellClick(CellLayout.this, cell);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return gestureListener != null && gestureListener.onDoubleTap(CellLayout.this, e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return gestureListener != null && gestureListener.onFling(CellLayout.this, e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setAdapter(CellAdapter adapter) {
        this.adapter = adapter;
        adapter.setLayout(this);
        rebuildChildren();
    }

    public CellAdapter getAdapter() {
        return adapter;
    }

    public void setCellClickListener(OnCellClickListener listener) {
        cellClickListener = listener;
    }

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void setCellDragListener(OnCellDragListener listener) {
        cellDragListener = listener;
    }

    public void setDrawCellSeparatorsOnEdges(boolean drawOnEdges) {
        drawSeparatorsOnEdges = drawOnEdges;
        invalidate();
    }

    /**
     * Colour of the cell separators, the drop preview and the resize frame.
     */
    public void setHintColor(int color) {
        hintPaint.setColor(color);
        previewPaint.setColor(color);
        previewPaint.setAlpha(0x80);
        previewPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    void rebuildChildren() {
        removeAllViews();
        resizeChild = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.createView(this, i);
            // Views of AppWidgetHost.createView come without layout params.
            if (!(v.getLayoutParams() instanceof LayoutParams))
                v.setLayoutParams(generateDefaultLayoutParams());
            adapter.setupLayoutParams(v, i);
            addView(v);
        }
    }

    /**
     * Reads the position and span of every child again from the adapter.
     */
    public void requestRebind() {
        for (int i = 0; i < getChildCount(); i++)
            adapter.setupLayoutParams(getChildAt(i), i);
        requestLayout();
    }

    public void showAllChildren() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(VISIBLE);
    }

    /**
     * Keeps a picture of the dragged view; layouts hovered by the drag draw it in the hint colour.
     */
    public void captureDragPreview(View v) {
        dragPreview = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(dragPreview));
    }

    /**
     * Shows the resize frame on the widget child with that id. Just after a move (explicit false)
     * the frame is offered only when the widget's provider allows resizing.
     */
    public void startResize(int appWidgetId, boolean explicit) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AppWidgetHostView && ((AppWidgetHostView) child).getAppWidgetId() == appWidgetId) {
                AppWidgetProviderInfo info = ((AppWidgetHostView) child).getAppWidgetInfo();
                if (!explicit && (info == null || info.resizeMode == AppWidgetProviderInfo.RESIZE_NONE))
                    return;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                resizeCells.set(lp.column, lp.row, lp.column + lp.columnSpan, lp.row + lp.rowSpan);
                resizeChild = child;
                invalidate();
                return;
            }
        }
    }

    /**
     * True when the area lies inside the grid and no child covers any of its cells.
     */
    public boolean isAreaFree(CellPosition start, int rowSpan, int columnSpan) {
        return isAreaFree(start.getRow(), start.getColumn(), rowSpan, columnSpan, null);
    }

    private boolean isAreaFree(int row, int column, int rowSpan, int columnSpan, View ignored) {
        if (row < 0 || column < 0 || row + rowSpan > adapter.getRowCount() || column + columnSpan > adapter.getColumnCount())
            return false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child != ignored && lp.row < row + rowSpan && row < lp.row + lp.rowSpan
                    && lp.column < column + columnSpan && column < lp.column + lp.columnSpan)
                return false;
        }
        return true;
    }

    /**
     * Screen coordinates of the cell's centre.
     */
    public Point cellToScreenPoint(CellPosition cell) {
        getLocationOnScreen(location);
        int cellWidth = getCellWidth(getWidth()), cellHeight = getCellHeight(getHeight());
        return new Point(location[0] + getPaddingLeft() + cell.getColumn() * cellWidth + cellWidth / 2,
                location[1] + getPaddingTop() + cell.getRow() * cellHeight + cellHeight / 2);
    }

    private int getCellWidth(int width) {
        return (width - getPaddingLeft() - getPaddingRight()) / adapter.getColumnCount();
    }

    private int getCellHeight(int height) {
        return (height - getPaddingTop() - getPaddingBottom()) / adapter.getRowCount();
    }

    private CellPosition pointToCell(float x, float y) {
        int column = (int) ((x - getPaddingLeft()) / getCellWidth(getWidth()));
        int row = (int) ((y - getPaddingTop()) / getCellHeight(getHeight()));
        return new CellPosition(Math.min(row, adapter.getRowCount() - 1), Math.min(column, adapter.getColumnCount() - 1));
    }

    /**
     * Index of the child whose origin is the cell, -1 if none.
     */
    private int indexOfOrigin(CellPosition cell) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.row == cell.getRow() && lp.column == cell.getColumn())
                return i;
        }
        return -1;
    }

    private View childAt(CellPosition cell) {
        int index = indexOfOrigin(cell);
        return index == -1 ? null : getChildAt(index);
    }

    /**
     * The width fills what the parent offers (a page is as wide as its pager). Without an exact
     * height the rows take workspace_default_item_size each, so the hotseat wraps its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemSize = getResources().getDimensionPixelSize(R.dimen.workspace_default_item_size);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? adapter.getColumnCount() * itemSize + getPaddingLeft() + getPaddingRight()
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(adapter.getRowCount() * itemSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int cellWidth = getCellWidth(width), cellHeight = getCellHeight(height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * lp.columnSpan, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight * lp.rowSpan, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getCellWidth(r - l), cellHeight = getCellHeight(b - t);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.column * cellWidth;
            int top = getPaddingTop() + lp.row * cellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int cellWidth = getCellWidth(getWidth()), cellHeight = getCellHeight(getHeight());
        int left = getPaddingLeft(), top = getPaddingTop();
        int rows = adapter.getRowCount(), columns = adapter.getColumnCount();
        hintPaint.setStyle(Paint.Style.STROKE);
        if (dragging || resizeChild != null) {
            // Separators between cells, and on the outer edges too when asked
            int first = drawSeparatorsOnEdges ? 0 : 1;
            hintPaint.setStrokeWidth(lineWidth);
            for (int i = first; i <= columns - first; i++)
                canvas.drawLine(left + i * cellWidth, top, left + i * cellWidth, top + rows * cellHeight, hintPaint);
            for (int i = first; i <= rows - first; i++)
                canvas.drawLine(left, top + i * cellHeight, left + columns * cellWidth, top + i * cellHeight, hintPaint);
        }
        if (dragCell != null) {
            int x = left + dragCell.getColumn() * cellWidth, y = top + dragCell.getRow() * cellHeight;
            // The source layout keeps the picture; drags from the drawer show the cell instead.
            Bitmap preview = dragSource.getContainer() instanceof CellLayout ? ((CellLayout) dragSource.getContainer()).dragPreview : null;
            if (preview != null)
                canvas.drawBitmap(preview, x + Math.max(0, (cellWidth - preview.getWidth()) / 2),
                        y + Math.max(0, (cellHeight - preview.getHeight()) / 2), previewPaint);
            else
                canvas.drawRect(x, y, x + cellWidth, y + cellHeight, previewPaint);
        }
        if (resizeChild != null) {
            float l = left + resizeCells.left * cellWidth, t = top + resizeCells.top * cellHeight;
            float r = left + resizeCells.right * cellWidth, b = top + resizeCells.bottom * cellHeight;
            hintPaint.setStrokeWidth(lineWidth * 2);
            canvas.drawRect(l, t, r, b, hintPaint);
            hintPaint.setStyle(Paint.Style.FILL);
            float radius = lineWidth * 6;
            canvas.drawCircle(l, (t + b) / 2, radius, hintPaint);
            canvas.drawCircle(r, (t + b) / 2, radius, hintPaint);
            canvas.drawCircle((l + r) / 2, t, radius, hintPaint);
            canvas.drawCircle((l + r) / 2, b, radius, hintPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In resize mode the frame takes every touch.
        return resizeChild != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (resizeChild == null)
            return gestureDetector.onTouchEvent(event);
        int cellWidth = getCellWidth(getWidth()), cellHeight = getCellHeight(getHeight());
        float x = event.getX() - getPaddingLeft(), y = event.getY() - getPaddingTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resizeEdge = edgeAt(x, y, cellWidth, cellHeight);
                if (resizeEdge == EDGE_NONE) {
                    resizeChild = null;
                    invalidate();
                    // The touch that ends resizing may be a swipe, so the detector sees it from its start.
                    gestureDetector.onTouchEvent(event);
                } else {
                    // Keeps the pages and the drawer from taking a sideways edge drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveResizeEdge(Math.round(x / cellWidth), Math.round(y / cellHeight));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (resizeEdge != EDGE_NONE) {
                    LayoutParams lp = (LayoutParams) resizeChild.getLayoutParams();
                    lp.row = resizeCells.top;
                    lp.column = resizeCells.left;
                    lp.rowSpan = resizeCells.height();
                    lp.columnSpan = resizeCells.width();
                    adapter.saveLayoutParams(resizeChild, indexOfChild(resizeChild));
                    requestLayout();
                }
                resizeEdge = EDGE_NONE;
                break;
        }
        return true;
    }

    private int edgeAt(float x, float y, int cellWidth, int cellHeight) {
        float l = resizeCells.left * cellWidth, t = resizeCells.top * cellHeight;
        float r = resizeCells.right * cellWidth, b = resizeCells.bottom * cellHeight;
        boolean inRows = y > t - edgeSlop && y < b + edgeSlop, inColumns = x > l - edgeSlop && x < r + edgeSlop;
        if (inRows && Math.abs(x - l) < edgeSlop) return EDGE_LEFT;
        if (inRows && Math.abs(x - r) < edgeSlop) return EDGE_RIGHT;
        if (inColumns && Math.abs(y - t) < edgeSlop) return EDGE_TOP;
        if (inColumns && Math.abs(y - b) < edgeSlop) return EDGE_BOTTOM;
        return EDGE_NONE;
    }

    /**
     * Moves the dragged edge to the nearest grid line, keeping at least one cell and only over
     * free cells.
     */
    private void moveResizeEdge(int column, int row) {
        Rect cells = new Rect(resizeCells);
        switch (resizeEdge) {
            case EDGE_LEFT:
                cells.left = Math.min(column, cells.right - 1);
                break;
            case EDGE_RIGHT:
                cells.right = Math.max(column, cells.left + 1);
                break;
            case EDGE_TOP:
                cells.top = Math.min(row, cells.bottom - 1);
                break;
            case EDGE_BOTTOM:
                cells.bottom = Math.max(row, cells.top + 1);
                break;
        }
        if (!cells.equals(resizeCells) && isAreaFree(cells.top, cells.left, cells.height(), cells.width(), resizeChild)) {
            resizeCells.set(cells);
            invalidate();
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (!DragHelper.isDragSource(event))
            return false;
        DragSource source = DragHelper.getDragSource(event);
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragging = true;
                dragSource = source;
                invalidate();
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                CellPosition cell = pointToCell(event.getX(), event.getY());
                if (!cell.equals(dragCell)) {
                    if (dragCell != null)
                        cellDragListener.onDragExit(this, childAt(dragCell), dragCell, source);
                    dragCell = cell;
                    cellDragListener.onDragEnter(this, childAt(cell), cell, source);
                    invalidate();
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (dragCell != null)
                    cellDragListener.onDragExit(this, childAt(dragCell), dragCell, source);
                dragCell = null;
                invalidate();
                return true;
            case DragEvent.ACTION_DROP:
                final CellPosition dropCell = pointToCell(event.getX(), event.getY());
                int index = indexOfOrigin(dropCell);
                final Object item = index == -1 ? null : adapter.getItem(index);
                cellDragListener.onCellDrop(this, dropCell, source, new DragSource() {
                    @Override
                    public Object getItem() {
                        return item;
                    }

                    @Override
                    public ViewGroup getContainer() {
                        return CellLayout.this;
                    }

                    @Override
                    public Point getShadowSize() {
                        return new Point(getCellWidth(getWidth()), getCellHeight(getHeight()));
                    }
                });
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                dragging = false;
                dragSource = null;
                dragCell = null;
                dragPreview = null;
                invalidate();
                cellDragListener.onDragFinished(this);
                return true;
        }
        return false;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Origin cell and span of a child, set by the adapter's setupLayoutParams.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int row, column, rowSpan = 1, columnSpan = 1;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
