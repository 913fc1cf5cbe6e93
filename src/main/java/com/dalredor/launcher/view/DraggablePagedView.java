package com.dalredor.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.ViewConfiguration;

import com.dalredor.launcher.drag.DragHelper;

/**
 * A PagedView that turns the page when a DragHelper drag rests for a second at its left or right
 * edge, showing a hint on that edge meanwhile.
 */
public class DraggablePagedView extends PagedView {

    // 1: right edge, 2: left edge, 3: no edge
    private int edgeDirection = 3;

    private float edgeSlop;

    private Paint hintPaint = new Paint();

    private Runnable edgeScrollRunnable = new Runnable() {
        @Override
        public void run() {
            setActivePage(getActivePage() + (edgeDirection == 1 ? 1 : -1));
            // The next location event at the edge starts the wait for another page.
            edgeDirection = 3;
            invalidate();
        }
    };

    public DraggablePagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggablePagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    public void setHintColor(int color) {
        hintPaint.setColor(color);
        hintPaint.setAlpha(0x60);
        invalidate();
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if (DragHelper.isDragSource(event)) {
            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                updateEdgeScroll(event.getX());
            } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                    || event.getAction() == DragEvent.ACTION_DROP
                    || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                edgeDirection = 3;
                removeCallbacks(edgeScrollRunnable);
                invalidate();
            }
        }
        return super.dispatchDragEvent(event);
    }

    private void updateEdgeScroll(float x) {
        int direction = x < edgeSlop ? 2 : x > getWidth() - edgeSlop ? 1 : 3;
        if (direction != edgeDirection) {
            edgeDirection = direction;
            removeCallbacks(edgeScrollRunnable);
            if (direction != 3)
                postDelayed(edgeScrollRunnable, 1000L);
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The canvas is scrolled with the content, so the edges are offset by the scroll.
        if (edgeDirection == 2)
            canvas.drawRect(getScrollX(), 0, getScrollX() + edgeSlop, getHeight(), hintPaint);
        else if (edgeDirection == 1)
            canvas.drawRect(getScrollX() + getWidth() - edgeSlop, 0, getScrollX() + getWidth(), getHeight(), hintPaint);
    }
}
