package com.dalredor.launcher.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component; while it is active the lock-screen gesture can call lockNow().
 */
public class LauncherAdminReceiver extends DeviceAdminReceiver {
}
