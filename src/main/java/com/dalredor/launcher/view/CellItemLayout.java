package com.dalredor.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of a workspace item. With a CellItemListener set it also reports double taps and vertical
 * flings; its click then waits for the single tap to be confirmed, so a handled double tap or
 * fling drops the pending click and long-press.
 */
public class CellItemLayout extends FrameLayout {

    public interface CellItemListener {
        boolean onDoubleTapped(CellItemLayout v);

        boolean onVerticalFling(CellItemLayout v);
    }

    private CellItemListener listener;
    private GestureDetector gestureDetector;
    private boolean longClicked, consumed;

    public CellItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!longClicked)
                    CellItemLayout.super.performClick();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // An unhandled double tap still gives the click of its first tap.
                if (listener.onDoubleTapped(CellItemLayout.this))
                    return true;
                CellItemLayout.super.performClick();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return Math.abs(velocityY) > Math.abs(velocityX) && listener.onVerticalFling(CellItemLayout.this);
            }
        });
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnGestureListener(CellItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null)
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            longClicked = consumed = false;
        if (gestureDetector.onTouchEvent(event)) {
            consumed = true;
            cancelLongPress();
            setPressed(false);
        }
        return consumed || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // With a listener the click comes from the confirmed single tap.
        return listener == null && super.performClick();
    }

    @Override
    public boolean performLongClick() {
        longClicked = true;
        return super.performLongClick();
    }
}
