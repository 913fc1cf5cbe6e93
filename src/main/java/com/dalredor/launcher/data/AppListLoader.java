/*
 * Builds the app drawer list by asking the package manager for every activity that answers a main
 * launcher intent. It drops this app's own entries, disabled activities and the ones the user has
 * hidden. Each kept entry gets a label, a cached icon and that icon's colour, and the list comes
 * back sorted by label. The work happens in loadApps, which loadInBackground calls as the loader's
 * load step.
 */
package com.dalredor.launcher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListLoader extends ItemLoader<AppEntry>{

    private PackageManager packageManager;

    public AppListLoader(Context context) {
        super(context);
        packageManager = getContext().getPackageManager();
    }

    public List<AppEntry> loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        ArrayList<AppEntry> entries = new ArrayList<>(apps.size());
        List<String> hiddenApps = getHiddenApps();
        String ownPackageName = getContext().getPackageName();

        for (ResolveInfo info : apps) {
            // Both filters run before any label or icon is loaded, so skipped activities cost no
            // loading work.
            if (!ownPackageName.equals(info.activityInfo.packageName) && info.activityInfo.enabled) {
                AppEntry entry = new AppEntry();
                entry.component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);

                // Hidden apps are matched on the full flattened component string, so the stored
                // list must hold that same form to take effect.
                if (hiddenApps.contains(entry.component.flattenToString()))
                    continue;

                entry.label = info.activityInfo.loadLabel(packageManager).toString();
                entry.icon = getCachedIcon(entry.component);
                entry.iconColor = getIconColor(entry.icon);
                entries.add(entry);
            }
        }

        if (entries.size() > 0) {
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareLabels((AppEntry) lhs, (AppEntry) rhs);
                }

                public int compareLabels(AppEntry lhs, AppEntry rhs) {
                    // Order comes from Utils.collator, and Collections.sort is stable, so entries
                    // whose labels compare equal keep the order the query returned them in.
                    return Utils.collator.compare(lhs.label, rhs.label);
                }
            });
        }
        return entries;
    }

    private ArrayList<String> getHiddenApps() {
        // The preference holds component strings joined by "€". With no preference the list stays
        // empty and nothing is hidden.
        String hiddenAppsString = LauncherPreferences.getPreferences().getString("hidden_apps", null);
        ArrayList<String> hiddenApps = new ArrayList<>();
        if (hiddenAppsString != null)
            Collections.addAll(hiddenApps, hiddenAppsString.split("€"));
        return hiddenApps;
    }

    @Override
    protected void releaseData(List<AppEntry> data) {
        super.releaseData(data);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        return loadApps();
    }
}
