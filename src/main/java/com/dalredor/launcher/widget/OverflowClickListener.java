/*
 * Shows the popup menu held by the given ActivityOptionMenuButton whenever the view this listener
 * is attached to is clicked.
 */
package com.dalredor.launcher.widget;

import android.view.View;

/**
 * Opens the overflow popup of an ActivityOptionMenuButton.
 */
class OverflowClickListener implements View.OnClickListener {

    private final ActivityOptionMenuButton button;

    OverflowClickListener(ActivityOptionMenuButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.popupMenu.show();
    }
}
