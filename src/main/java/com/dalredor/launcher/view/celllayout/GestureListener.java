package com.dalredor.launcher.view.celllayout;

import android.view.MotionEvent;

/**
 * Double taps and flings on a cell layout's own area (not on its children).
 */
public interface GestureListener {

    boolean onDoubleTap(CellLayout cellLayout, MotionEvent motionEvent);

    boolean onFling(CellLayout cellLayout, MotionEvent motionEvent1, MotionEvent motionEvent2,
                    float velocityX, float velocityY);
}
