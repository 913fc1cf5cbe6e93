/*
 * Turns gesture extras in a Bundle into short parent names ("dock", "grid") and gesture types
 * ("up", "down", "left", "right", "double"). These names make up the SharedPreferences keys
 * gesture_<parent>_<type>_enabled, _type and _data. getSummary reads the enabled flag and the
 * stored type. For type 0 it reads an action index from the data key, for type 1 a flattened
 * ComponentName, and for type 2 an intent URI, and it turns the result into a label.
 * GestureSummaryUpdater walks a preference tree and fills in these summaries.
 */
package com.dalredor.launcher.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.dalredor.launcher.R;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.preferencekit.BasePreferenceFragment;

import java.net.URISyntaxException;

public class GestureUtils {

    /**
     * Returns null when the extra is missing or is not one of the five listed values.
     * String.format then writes "null" into any key built from it.
     */
    public static String getTypeFromBundle(Bundle extras) {
        final String extra = extras.getString("extra.gesture.type");
        String type = null;
        if (extra != null) {
            switch (extra) {
                case "extra.gesture.type.down":
                    type = "down";
                    break;
                case "extra.gesture.type.up":
                    type = "up";
                    break;
                case "extra.gesture.type.left":
                    type = "left";
                    break;
                case "extra.gesture.type.right":
                    type = "right";
                    break;
                case "extra.gesture.type.double":
                    type = "double";
                    break;
            }
        }
        return type;
    }

    /**
     * Returns null when the extra is missing or unrecognised.
     */
    public static String getParentFromBundle(Bundle extras) {
        final String extra = extras.getString("extra.gesture.parent");
        String parent = null;
        if (extra != null) {
            switch (extra) {
                case "extra.gesture.parent.dock":
                    parent = "dock";
                    break;
                case "extra.gesture.parent.grid":
                    parent = "grid";
                    break;
            }
        }
        return parent;
    }

    /**
     * A flag that was never stored reads as false, so a gesture is disabled by default.
     */
    public static boolean isEnabled(SharedPreferences prefs, String parent, String type) {
        return prefs.getBoolean(enabledKey(parent, type), false);
    }

    /**
     * -1 means no type is stored; getSummary treats that the same as a disabled gesture.
     */
    public static int getType(SharedPreferences prefs, String parent, String type) {
        return prefs.getInt(typeKey(parent, type), -1);
    }

    /**
     * An unknown type gives 0. A null type throws NullPointerException, because a switch on a null
     * String does.
     */
    public static int getTitleRes(String type) {
        int titleRes = 0;
        switch (type) {
            case "down":
                titleRes = R.string.gesture_down;
                break;
            case "up":
                titleRes = R.string.gesture_up;
                break;
            case "left":
                titleRes = R.string.gesture_left;
                break;
            case "right":
                titleRes = R.string.gesture_right;
                break;
            case "double":
                titleRes = R.string.gesture_double_tap;
                break;
        }
        return titleRes;
    }

    /**
     * For example, parent "dock" and type "up" give "gesture_dock_up_enabled".
     */
    public static String enabledKey(String parent, String type) {
        return String.format("gesture_%1$s_%2$s_enabled", parent, type);
    }

    public static String typeKey(String parent, String type) {
        return String.format("gesture_%1$s_%2$s_type", parent, type);
    }

    /**
     * The value under this key depends on the stored type: an integer string, a flattened
     * component name or an intent URI.
     */
    public static String dataKey(String parent, String type) {
        return String.format("gesture_%1$s_%2$s_data", parent, type);
    }

    /**
     * Returns null unless the intent has extras that include the parent extra.
     */
    public static String getSummaryFromIntent(Context c, Intent i) {
        String summary = null;
        if (i.getExtras() != null && i.hasExtra("extra.gesture.parent")) {
            summary = getSummary(c, i.getExtras());
        }
        return summary;
    }

    public static String getSummary(Context c, Bundle extras) {
        String summary;
        // Reads the launcher-wide preferences rather than an instance passed in by the caller.
        final SharedPreferences prefs = LauncherPreferences.getPreferences();
        final String parent = GestureUtils.getParentFromBundle(extras);
        final String type = GestureUtils.getTypeFromBundle(extras);
        final int gestureType = GestureUtils.getType(prefs, parent, type);
        // A summary is built only when the flag is set and a type is stored; every other case
        // shows the "disabled" string.
        if (GestureUtils.isEnabled(prefs, parent, type) && gestureType != -1) {
            // gestureType is used directly as an index into gesture_titles, so it must fall within
            // that array's length.
            final String title = c.getResources().getStringArray(R.array.gesture_titles)[gestureType];
            switch (gestureType) {
                case 0:
                    final int actionIndex = GestureActionReader.readActionIndex(prefs, parent, type);
                    final String action = c.getResources().getStringArray(R.array.gesture_actions)[actionIndex];
                    summary = title + ": " + action;
                    break;
                case 1:
                    final ComponentName cn = GestureComponentReader.readComponent(prefs, parent, type);
                    String appName;
                    // The catch also covers NullPointerException, so any failure during the lookup
                    // shows the "not installed" text instead of the app label.
                    try {
                        PackageManager pm = c.getPackageManager();
                        appName = pm.getActivityInfo(cn, 0).loadLabel(pm).toString();
                    }
                    catch (PackageManager.NameNotFoundException|NullPointerException e) {
                        e.printStackTrace();
                        appName = c.getString(R.string.app_not_installed);
                    }
                    summary = title + ": " + appName;
                    break;
                case 2:
                    // resolveActivity returns null when no activity matches, and loadLabel on that
                    // null throws NullPointerException, which falls through to the "not installed"
                    // text.
                    try {
                        final Intent intent = GestureIntentReader.readIntent(prefs, parent, type);
                        PackageManager packageManager = c.getPackageManager();
                        appName = packageManager.resolveActivity(intent, 0).loadLabel(packageManager).toString();
                    }
                    catch (ActivityNotFoundException|NullPointerException e) {
                        e.printStackTrace();
                        appName = c.getString(R.string.app_not_installed);
                    }
                    summary = title + ": " + appName;
                    break;
                // A type other than 0, 1 or 2 gives a null summary.
                default:
                    summary = null;
            }
        }
        else {
            summary = c.getString(R.string.disabled);
        }
        return summary;
    }

    public static class GestureSummaryUpdater {

        public static void updateSummaries(BasePreferenceFragment preferenceScreenFragment) {
            PreferenceScreen screen = preferenceScreenFragment.getPreferenceScreen();
            updateGroupSummaries(screen);
        }

        /**
         * Recurses into nested groups such as categories and screens, so leaves at any depth are
         * reached.
         */
        private static void updateGroupSummaries(PreferenceGroup g) {
            final int count = g.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                final Preference preference = g.getPreference(i);
                if (preference instanceof PreferenceGroup)
                    updateGroupSummaries((PreferenceGroup) preference);
                else {
                    final Intent intent = preference.getIntent();
                    // Only leaves whose intent action equals this exact string get a summary; all
                    // others keep their current one.
                    if (intent != null && ".preference.GesturesChooserActivity".equals(intent.getAction()))
                        preference.setSummary(GestureUtils.getSummaryFromIntent(g.getContext(), intent));
                }
            }
        }
    }

    public static class GestureActionReader {

        /**
         * The index is stored as a string. A missing value reads as 0, and a non-numeric value
         * throws NumberFormatException.
         */
        public static int readActionIndex(SharedPreferences prefs, String parent, String type) {
            return Integer.parseInt(prefs.getString(GestureUtils.dataKey(parent, type), "0"));
        }
    }

    public static class GestureComponentReader {

        /**
         * Reads the data value as a flattened ComponentName in package/class form.
         */
        public static ComponentName readComponent(SharedPreferences prefs, String parent, String type) {
            return ComponentName.unflattenFromString(prefs.getString(GestureUtils.dataKey(parent, type), ""));
        }
    }

    public static class GestureIntentReader {

        /**
         * Parses with URI_INTENT_SCHEME, so the stored value must be in intent: URI form. A
         * URISyntaxException is logged and the method returns null.
         */
        public static Intent readIntent(SharedPreferences prefs, String parent, String type) {
            Intent intent;
            try {
                intent = Intent.parseUri(prefs.getString(GestureUtils.dataKey(parent, type), ""), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                intent = null;
            }
            return intent;
        }
    }
}
