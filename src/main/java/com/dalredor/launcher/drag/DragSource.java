/*
 * Describes a drag in progress: its item, origin container and shadow size.
 */
package com.dalredor.launcher.drag;

import android.graphics.Point;
import android.view.ViewGroup;

public interface DragSource {

    Object getItem();

    ViewGroup getContainer();

    Point getShadowSize();
}
