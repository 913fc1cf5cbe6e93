/*
 * Plain holder for one app: its label, icon bitmap, launch component and icon colour, all set
 * directly by callers.
 */
package com.dalredor.launcher.data;

import android.content.ComponentName;
import android.graphics.Bitmap;

public class AppEntry {

    public String label;
    public Bitmap icon;
    public ComponentName component;
    public int iconColor;

    public AppEntry() {
    }

    public AppEntry(String label) {
        this.label = label;
    }
}
