/*
 * Builds the default launcher items: a row of common apps for the hotseat and a small block of
 * apps near the center of the grid. Each candidate is found by asking the PackageManager which
 * activity handles a standard intent, and the matching package is turned into an explicit launcher
 * intent. Candidates that resolve to nothing are dropped. Titles, icons and icon colors come from
 * the IconProvider given to the constructor, and positions come from the hotseat and grid sizes in
 * LauncherPreferences.
 */
package com.dalredor.launcher.data;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Pair;

import com.dalredor.common.Callback;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DefaultItemProvider {

    /**
     * Column and row offsets from the center cell for the secondary items, in insertion order, so
     * they form a two by two block. buildSecondaryItems indexes this array by item position and
     * gathers at most four intents, one per entry.
     */
    private static final int[][] GRID_OFFSETS = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};

    private final Activity activity;
    private final PackageManager packageManager;
    private final ItemDatabase.IconProvider iconProvider;

    public DefaultItemProvider(Activity activity, ItemDatabase.IconProvider iconProvider) {
        this.activity = activity;
        this.packageManager = activity.getPackageManager();
        this.iconProvider = iconProvider;
    }

    private Intent smsIntent() {
        Intent intent;
        // From KitKat on, the chosen SMS app is asked for by package. getDefaultSmsPackage can
        // return null, and launcherIntentForPackage turns that into a null result.
        if (Utils.isKitKatOrLater()) {
            String packageName = Telephony.Sms.getDefaultSmsPackage(activity);
            intent = launcherIntentForPackage(packageName);
        } else {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Before KitKat there is no default SMS package, so the activity is found by the
            // messaging MIME type instead.
            mainIntent.setType("vnd.android-dir/mms-sms");
            intent = resolveIntent(mainIntent);
        }
        return intent;
    }

    private Intent dialerIntent() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        return resolveIntent(intent);
    }

    private Intent browserIntent() {
        Intent intent;
        try {
            // getApplicationInfo serves only as an existence check. It throws
            // NameNotFoundException when this fixed package is not installed, and then whatever
            // app handles a plain web URL is used.
            packageManager.getApplicationInfo("com.android.chrome", 0);
            intent = launcherIntentForPackage("com.android.chrome");
        } catch (PackageManager.NameNotFoundException e) {
            intent = resolveIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
        }
        return intent;
    }

    private Intent contactsIntent() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_CONTACTS);
        ResolveInfo resolved = packageManager.resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null answer, or an activity whose name contains "resolver", counts as having no single
        // default. The first activity in the contacts category is taken instead, and no match at
        // all gives null.
        if (resolved == null || resolved.activityInfo.name.toLowerCase().contains("resolver")) {
            List<ResolveInfo> matches = packageManager.queryIntentActivities(mainIntent, 0);
            if (matches != null && matches.size() > 0)
                resolved = matches.get(0);
            else
                return null;
        }
        // Unlike resolveIntent, this launches the matched contacts activity itself rather than its
        // package's launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name));
        return intent;
    }

    private Intent cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        return resolveIntent(intent);
    }

    private Intent marketIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme URI only selects the app that handles that scheme. The intent returned
        // opens that app's launcher activity, not the search.
        intent.setData(Uri.parse("market://search?q=foo"));
        return resolveIntent(intent);
    }

    private Intent musicIntent() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        return resolveIntent(intent);
    }

    private Intent calendarIntent() {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        // Yields a content URI ending in /time/<current millis>, the calendar provider's path for
        // viewing a point in time.
        ContentUris.appendId(builder, System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        return resolveIntent(intent);
    }

    private Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
        return resolveIntent(intent);
    }

    public void loadPrimaryItems(Callback<List<LauncherItem>> callback) {
        // Runs on the caller's thread, and the callback is invoked before this method returns.
        callback.onResult(buildPrimaryItems());
    }

    private List<LauncherItem> buildPrimaryItems() {
        List<Intent> intents = new LinkedList<>();
        // Dialer and SMS are offered only when Utils does not report the mobile network as
        // unsupported.
        if (!Utils.isMobileNetworkUnsupported(activity)) {
            Intent dialer = dialerIntent();
            if (dialer != null)
                intents.add(dialer);
            Intent sms = smsIntent();
            if (sms != null)
                intents.add(sms);
        }
        Intent contacts = contactsIntent();
        if (contacts != null)
            intents.add(contacts);
        Intent camera = cameraIntent();
        if (camera != null)
            intents.add(camera);
        Intent browser = browserIntent();
        if (browser != null)
            intents.add(browser);

        Pair<Integer, Integer> hotseatSize = LauncherPreferences.getHotseatSize(activity);
        List<LauncherItem> result = new LinkedList<>();

        // The order in which candidates were added decides what survives trimming. With a hotseat
        // of 3 columns and all five found, camera and browser are removed.
        int size = intents.size();
        // Intents are dropped from the end until they fit the hotseat's columns.
        while (hotseatSize.second < size) {
            intents.remove(--size);
        }

        // Items go in the last row, centered horizontally. Example: hotseatSize (1, 5) with 3
        // intents gives x = 0 and y = 5/2 - 3/2 = 1, so columns 1, 2 and 3.
        int x = hotseatSize.first - 1;
        int y = hotseatSize.second / 2 - intents.size() / 2;
        for (Intent intent : intents) {

            LauncherItem item = new LauncherItem(0);
            ComponentName name = intent.getComponent();

            item.setComponentName(name);
            // Every kept intent carries an explicit component, set by launcherIntentForPackage or
            // contactsIntent, so name is not null here.
            item.setTitle(iconProvider.getAppLabel(name));
            Bitmap icon = iconProvider.loadAppIcon(name);
            item.setIcon(icon);
            // The color is derived from the bitmap just loaded, so it must follow loadAppIcon.
            item.setIconColor(iconProvider.getIconColor(icon));
            item.setPage(50);
            // x stays the same for every item, and y grows by one per item, so the items fill
            // adjacent cells of that single row.
            item.getCoordinates().setPosition(x, y);

            result.add(item);

            y++;
        }

        return result;
    }

    public void loadSecondaryItems(Callback<List<LauncherItem>> callback) {
        callback.onResult(buildSecondaryItems());
    }

    private List<LauncherItem> buildSecondaryItems() {
        List<Intent> intents = new ArrayList<>();
        Intent market = marketIntent();
        if (market != null)
            intents.add(market);
        Intent gallery = galleryIntent();
        if (gallery != null)
            intents.add(gallery);
        Intent music = musicIntent();
        if (music != null)
            intents.add(music);
        Intent calendar = calendarIntent();
        if (calendar != null)
            intents.add(calendar);

        Pair<Integer, Integer> gridSize = LauncherPreferences.getGridSize(activity);
        List<LauncherItem> result = new LinkedList<>();

        // This is the center cell, rounded down. A grid of (4, 5) gives x = 1 and y = 2, so the
        // four items land at (1,2), (1,3), (2,2) and (2,3).
        int x = (gridSize.first - 1) / 2;
        int y = (gridSize.second - 1) / 2;

        for (int i = 0, count = intents.size(); i < count; i++) {

            LauncherItem item = new LauncherItem(0);
            ComponentName name = intents.get(i).getComponent();

            item.setComponentName(name);
            item.setTitle(iconProvider.getAppLabel(name));
            Bitmap icon = iconProvider.loadAppIcon(name);
            item.setIcon(icon);
            item.setIconColor(iconProvider.getIconColor(icon));
            item.setPage(0);
            // i never passes 3 because at most four intents are gathered above. A fifth candidate
            // would need a fifth offset.
            int[] offset = GRID_OFFSETS[i];
            item.getCoordinates().setPosition(x + offset[0], y + offset[1]);

            result.add(item);
        }

        return result;
    }

    /**
     * Resolve this intent and return a launcher compatible intent that can be used to get resources
     * like icon and label.
     */
    private Intent resolveIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the answer to activities that accept CATEGORY_DEFAULT.
        ResolveInfo resolve = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Intent result = null;
        // Either way, only the package of the match is kept. launcherIntentForPackage then picks
        // that package's launcher activity, which can differ from the activity that handles the
        // original intent. The result is null when nothing matches.
        if (!isResolver(resolve)) { // Default action
            result = launcherIntentForPackage(resolve.activityInfo.packageName);
        } else { // No default action
            List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, 0);
            if (matches != null && matches.size() > 0) {
                result = launcherIntentForPackage(matches.get(0).activityInfo.packageName);
            }
        }
        return result;
    }

    private boolean isResolver(ResolveInfo resolveInfo) {
        // A null answer counts as no default, and so does any activity whose class name contains
        // "resolver" in any letter case.
        return resolveInfo == null || resolveInfo.activityInfo.name.toLowerCase().contains("resolver");
    }

    private Intent launcherIntentForPackage(String packageName) {
        Intent finalIntent = null;
        if (packageName != null) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(packageName);
            // Looks for MAIN/LAUNCHER activities within that package only. If the package has
            // several, the first match wins.
            List<ResolveInfo> matches = packageManager.queryIntentActivities(launcherIntent, 0);
            if (matches != null && matches.size() > 0) {
                // The copy keeps the action, the launcher category and the package. It adds the
                // matched class name and FLAG_ACTIVITY_NEW_TASK.
                finalIntent = new Intent(launcherIntent);
                finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finalIntent.setClassName(matches.get(0).activityInfo.packageName, matches.get(0).activityInfo.name);
            }
        }
        return finalIntent;
    }

}
