package com.dalredor.showcase;

import android.app.Activity;
import android.graphics.Rect;

/**
 * Targets an action bar item. Its view carries the item id and exists only once the options menu
 * is built, so it is looked up when the step is shown.
 */
public class MenuItemTarget implements ShowcaseTarget {

    private final Activity activity;
    private final int menuItemId;

    public MenuItemTarget(Activity activity, int menuItemId) {
        this.activity = activity;
        this.menuItemId = menuItemId;
    }

    @Override
    public Rect getBounds() {
        return ShowcaseTargetView.boundsOf(activity.findViewById(menuItemId));
    }
}
