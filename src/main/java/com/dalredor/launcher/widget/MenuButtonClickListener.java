package com.dalredor.launcher.widget;

import android.view.View;

/**
 * Opens the popup of a DropDownMenuButton. setMenuResId must have been called first.
 */
class MenuButtonClickListener implements View.OnClickListener {

    private final DropDownMenuButton button;

    MenuButtonClickListener(DropDownMenuButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.popupMenu.show();
    }
}
