package com.dalredor.launcher;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service (robolectric.properties): Robolectric 4.18.1's own
 * WallpaperManager shadow needs an API 36 class that SDK 35 lacks. Keeps a wallpaper a test sets
 * and the last offset the launcher gave.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {

    public static Bitmap wallpaper;
    public static float xOffset = -1;

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }

    @Implementation
    protected void setWallpaperOffsets(IBinder token, float x, float y) {
        xOffset = x;
    }
}
