/*
 * Extends ViewPager to react to drag-and-drop: while a drag stays within the system edge slop of
 * the left or right side, it posts edgeScrollRunnable to run after one second. edgeDirection
 * records which edge armed the runnable and is visible to it. Leaving the edge zone or ending the
 * drag cancels the pending run.
 */
package com.dalredor.launcher.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.ViewConfiguration;

public class GridsPager extends ViewPager {

    // 1: right edge, 2: left edge, 3: no edge
    int edgeDirection = 3;

    /**
     * Edge zone width in pixels, taken from the system's scaled edge slop.
     */
    private float edgeSlop;

    private Runnable edgeScrollRunnable = new EdgeScrollRunnable(this);

    public GridsPager(Context context) {
        this(context, null);
    }

    public GridsPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Only location updates can arm the runnable; a drag end cancels any run that is still
     * pending.
     */
    private boolean handleDragEvent(DragEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
                handled = updateEdgeScroll(event);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                removeCallbacks(edgeScrollRunnable);
                break;
            default:
                break;
        }
        return handled;
    }

    private boolean updateEdgeScroll(DragEvent event) {
        final float x = event.getX();
        final boolean touchLeftEdge = x < edgeSlop;
        final boolean touchRightEdge = x > getWidth() - edgeSlop;

        // A post happens only when the edge changes, so the stream of location events along one
        // edge posts the runnable once instead of stacking one post per event.
        if (touchLeftEdge) {
            if (edgeDirection != 2) {
                edgeDirection = 2;
                postDelayed(edgeScrollRunnable, 1000L);
            }
        } else if (touchRightEdge) {
            if (edgeDirection != 1) {
                edgeDirection = 1;
                postDelayed(edgeScrollRunnable, 1000L);
            }
        } else {
            edgeDirection = 3;
            removeCallbacks(edgeScrollRunnable);
        }

        // Returning false always lets dispatchDragEvent pass the event on to the ViewPager as
        // well.
        return false;
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        return handleDragEvent(event) || super.dispatchDragEvent(event);
    }

}
