package com.dalredor.launcher.preference;

import android.view.View;

/**
 * Sets the theme color to the hotseat header image's dominant color.
 */
class HeaderColorClickListener implements View.OnClickListener {

    private final ColorThemeActivity activity;

    HeaderColorClickListener(ColorThemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LauncherPreferences.refreshHeaderColor(true);
        activity.finish();
    }
}
