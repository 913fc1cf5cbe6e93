/*
 * Finds an activity view by id each time its bounds are asked for and turns it into a screen
 * rectangle for the showcase overlay.
 */
package com.dalredor.showcase;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Targets a view of the activity, found by its id when the step is shown.
 */
public class ShowcaseTargetView implements ShowcaseTarget {

    private final Activity activity;
    private final int viewId;

    public ShowcaseTargetView(Activity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
    }

    @Override
    public Rect getBounds() {
        return boundsOf(activity.findViewById(viewId));
    }

    /**
     * Returns null for a missing, hidden or not yet laid out (zero width) view; MenuItemTarget
     * uses it too.
     */
    static Rect boundsOf(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0)
            return null;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
