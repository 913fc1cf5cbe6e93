package com.dalredor.launcher.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the extras package is installed or removed, the activity is recreated so onCreate checks
 * for it again and rebuilds the list and menu.
 */
class PackageChangeReceiver extends BroadcastReceiver {

    private final HeaderWallpaperChooserActivity activity;

    PackageChangeReceiver(HeaderWallpaperChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.dalredor.launcherextras".equals(intent.getData().getSchemeSpecificPart()))
            activity.recreate();
    }
}
