package com.dalredor.launcher.preference;

import android.view.View;

/**
 * Sets the theme color to the wallpaper's dominant color.
 */
class WallpaperColorClickListener implements View.OnClickListener {

    private final ColorThemeActivity activity;

    WallpaperColorClickListener(ColorThemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LauncherPreferences.refreshWallpaperColor(true);
        activity.finish();
    }
}
