package com.dalredor.showcase;

import android.graphics.Rect;

/**
 * What a showcase step highlights.
 */
public interface ShowcaseTarget {

    /**
     * Bounds on screen, or null while the target is not shown; asked each time the step is laid
     * out or drawn.
     */
    Rect getBounds();
}
