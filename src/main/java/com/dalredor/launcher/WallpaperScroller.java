/*
 * Moves the home-screen wallpaper in step with the pager. Each scroll position is turned into a
 * horizontal wallpaper offset between 0 and 1 and passed to WallpaperManager. Two preference flags
 * decide whether this happens and whether the direction is reversed for parallax; they are read at
 * construction and read again whenever the settings listener fires.
 */
package com.dalredor.launcher;

import android.app.WallpaperManager;
import android.content.SharedPreferences;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.view.PagedView;

class WallpaperScroller implements PagedView.OnPageChangeListener {

    private WallpaperManager wallpaperManager;
    private PagedView pager;
    private boolean scrollEnabled, parallaxEnabled;

    WallpaperScroller(LauncherActivity launcherActivity, PagedView pager) {
        wallpaperManager = WallpaperManager.getInstance(launcherActivity);
        this.pager = pager;
        final SharedPreferences prefs = LauncherPreferences.getPreferences();
        scrollEnabled = prefs.getBoolean("scroll_wallpaper", false);
        parallaxEnabled = prefs.getBoolean("scroll_wallpaper_parallax", true);
        launcherActivity.registerSettingsListener(new Task() {
            @Override
            public void run() {
                parallaxEnabled = prefs.getBoolean("scroll_wallpaper_parallax", true);
                boolean newScrollEnabled = prefs.getBoolean("scroll_wallpaper", false);
                // Turning scrolling off puts the wallpaper back at the centre (0.5), so it is not
                // left at the offset of the last page shown.
                if (scrollEnabled && !newScrollEnabled) setWallpaperOffset(.5f);
                scrollEnabled = newScrollEnabled;
            }
        });
    }

    private void setWallpaperOffset(float offset) {
        wallpaperManager.setWallpaperOffsets(pager.getWindowToken(), offset, 0);
    }

    @Override
    public void onPageScrolled(int index, float offset) {
        if (scrollEnabled) {
            int n = pager.getPageCount();
            // The ratio n/(n-1) stretches the range so the last page lands on offset 1. With 3
            // pages, page 2 gives (3/(3-1))·(2/3) = 1.5·0.667 = 1. A single page keeps 1 to avoid
            // dividing by zero.
            float wRatio = n == 1 ? 1f : n / (n - 1f);
            offset = wRatio * ((offset + index) / n);
            // With parallax on, the offset is mirrored: page 0 sends 1 and the last page sends 0.
            setWallpaperOffset(parallaxEnabled ? 1 - offset : offset);
        }
    }

    @Override
    public void onPageSelected(int page) {}

    @Override
    public void onStateChanged(int newState) {}
}
