/*
 * Wraps an app widget view so the host can detect a long press on it even though the widget's own
 * children handle touches. onInterceptTouchEvent and onTouchEvent run the same steps through
 * LongPressDetector. On down they clear any pending check and post a new one after the system
 * long-press timeout; moving past touch slop, lifting or cancelling removes it. When the posted
 * check runs and performLongClick is consumed, a flag is set, and the next touch event seen is
 * intercepted or consumed by this view. Focus is blocked for all descendants, and a custom layout
 * stands in as the error view.
 */
package com.dalredor.launcher.view;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.dalredor.launcher.R;

public class LongPressWidgetHostView extends AppWidgetHostView {

    /**
     * The context passed in, kept for resources and the inflater, while the superclass gets the
     * application context.
     */
    private Context context;
    private LayoutInflater inflater;
    private LongPressDetector longPressDetector;
    private int downX, downY;
    /**
     * Zero until attached to a window, so before then any movement at all cancels the pending
     * press.
     */
    private float touchSlop;

    private int orientation;

    public LongPressWidgetHostView(Context context) {
        super(context.getApplicationContext());
        this.context = context;
        longPressDetector = new LongPressDetector(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected View getErrorView() {
        return inflater.inflate(R.layout.appwidget_error_view, this, false);
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        // Read before the superclass applies the views, so it matches the configuration they were
        // applied under.
        orientation = context.getResources().getConfiguration().orientation;
        super.updateAppWidget(remoteViews);
    }

    /**
     * Clears the detector as well, so a long press cancelled by the framework cannot fire the
     * delayed check later.
     */
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        longPressDetector.cancelPendingPress();
    }

    @Override
    public int getDescendantFocusability() {
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;

        // Each new gesture starts from a clean detector; this also resets the triggered flag.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            longPressDetector.cancelPendingPress();
        }

        // Set by the delayed check once a long click was consumed. Returning true takes the rest
        // of the gesture from the widget's children, and the flag is cleared so this happens once.
        if (longPressDetector.isLongPressTriggered()) {
            intercept = true;
            longPressDetector.cancelPendingPress();
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressDetector.scheduleLongPress();
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Distance from the down point is checked on each axis separately; either one
                    // past the slop cancels.
                    float deltaX = Math.abs(ev.getX() - downX);
                    float deltaY = Math.abs(ev.getY() - downY);
                    if (deltaX > touchSlop || deltaY > touchSlop) {
                        longPressDetector.cancelPendingPress();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    longPressDetector.cancelPendingPress();
                    break;
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressDetector.cancelPendingPress();
        }

        if (longPressDetector.isLongPressTriggered()) {
            handled = true;
            longPressDetector.cancelPendingPress();
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressDetector.scheduleLongPress();
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    // Returning true on down makes this view receive the rest of the gesture when
                    // no child took it.
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = Math.abs(event.getX() - downX);
                    float deltaY = Math.abs(event.getY() - downY);
                    if (deltaX > touchSlop || deltaY > touchSlop) {
                        longPressDetector.cancelPendingPress();
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    longPressDetector.cancelPendingPress();
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scaled to display density; both touch handlers use it as the move threshold.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Keeps one pending long-press check per view. Both touch handlers cancel on every down before
     * scheduling, so a schedule never stacks on an earlier post.
     */
    public static class LongPressDetector {

        private View view;
        private LongPressRunnable pendingCheck;
        private boolean longPressTriggered;

        public LongPressDetector(View view) {
            this.view = view;
        }

        public void scheduleLongPress() {
            longPressTriggered = false;
            // The runnable is reused until cancelPendingPress drops it.
            if (pendingCheck == null) pendingCheck = new LongPressRunnable();
            // Uses the system long-press timeout, the same delay as a normal View long click.
            view.postDelayed(pendingCheck, ViewConfiguration.getLongPressTimeout());
        }

        public void cancelPendingPress() {
            longPressTriggered = false;
            if (pendingCheck != null) {
                // Removing by instance drops only this detector's own posted check.
                view.removeCallbacks(pendingCheck);
                pendingCheck = null;
            }
        }

        public boolean isLongPressTriggered() {
            return longPressTriggered;
        }

        class LongPressRunnable implements Runnable {
            @Override
            public void run() {
                // Skips the long click if the view was detached or lost window focus while
                // waiting, or if one already fired.
                if (view.getParent() != null && view.hasWindowFocus()
                        && !longPressTriggered) {
                    if (view.performLongClick()) {
                        // Clears the pressed look; the flag is then read by the next touch event
                        // so this view takes over the gesture.
                        view.setPressed(false);
                        longPressTriggered = true;
                    }
                }
            }
        }
    }
}
