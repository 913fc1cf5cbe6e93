/*
 * Static access point to the launcher's default shared preferences, with each setting read under a
 * fixed string key and its default applied at read time. init must run before any getter or
 * setter, because each one reads the static preferences or resources field. release clears those
 * fields again, after which calls fail with a NullPointerException until init runs once more. Most
 * getters turn stored strings or ints into display values such as scales, pixel margins and
 * gravities. The two refresh methods derive theme_color from the wallpaper or a header image
 * through ColorUtils and write it back.
 */
package com.dalredor.launcher.preference;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Utils;
import com.dalredor.preferencekit.DoubleCirclePickerPreference;

import java.io.IOException;
import java.io.InputStream;

public final class LauncherPreferences {

    /**
     * Shared by every static method; null until init and again after release.
     */
    private static SharedPreferences preferences;
    private static Resources resources;
    /**
     * Kept for the wallpaper manager, content resolver and package context that the refresh
     * methods use.
     */
    private static Application application;

    public static void init(Application application) {
        LauncherPreferences.application = application;
        resources = application.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

    /**
     * The first-launch flags default to true and are only ever set to false, so each reports true
     * until its Done method has run once.
     */
    public static boolean isFirstLaunchGrid() {
        return preferences.getBoolean("first_launch_grid", true);
    }

    public static void setFirstLaunchGridDone() {
        preferences.edit().putBoolean("first_launch_grid", false).apply();
    }

    public static boolean isFirstLaunchHotseat() {
        return preferences.getBoolean("first_launch_hotseat", true);
    }

    public static void setFirstLaunchHotseatDone() {
        preferences.edit().putBoolean("first_launch_hotseat", false).apply();
    }

    public static boolean isStartTutorial() {
        return preferences.getBoolean("start_tutorial", true);
    }

    public static void setStartTutorial(boolean start) {
        preferences.edit().putBoolean("start_tutorial", start).apply();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * After this, every getter throws until init is called again.
     */
    public static void release() {
        application = null;
        resources = null;
        preferences = null;
    }

    public static boolean isDrawerLayoutAlt() {
        // Only the string "1" selects the alternative layout; the default "0" and any other value
        // do not.
        return preferences.getString("drawer_layout_type", "0").equals("1");
    }

    public static int getDefaultPage() {
        // default_page_bottom is stored 1-based, so it is turned into a 0-based index and capped
        // at the last page: stored 5 with 3 pages gives min(4, 2) = 2, and the default 1 gives
        // page 0.
        return Math.min(preferences.getInt("default_page_bottom", 1) - 1, getHomeGridCount() - 1);
    }

    public static int getHomeGridCount() {
        return preferences.getInt("home_grid_count", 3);
    }

    public static int getThemeColor() {
        // -1 marks that no theme colour is stored, and the primary colour resource is returned
        // instead.
        int result = getPreferences().getInt("theme_color", -1);
        return (result == -1) ? resources.getColor(R.color.primaryColor) : result;
    }

    /**
     * With follow set, theme_color takes the dominant colour of the current wallpaper; without it
     * the colour already stored stays.
     */
    public static void refreshWallpaperColor(boolean follow) {
        if (follow) {
            // getDrawable can return null, and in that case the stored colour is left alone.
            Drawable wallpaper = WallpaperManager.getInstance(application).getDrawable();
            if (wallpaper != null)
                setThemeColorFrom(BitmapUtils.drawableToBitmap(wallpaper));
        }
    }

    /**
     * With follow set, theme_color takes the dominant colour of the chosen header image: the
     * gallery picture, or the day picture of the city from the extras package. The default header
     * and no header leave theme_color as it is.
     */
    public static void refreshHeaderColor(boolean follow) {
        if (!follow)
            return;
        Bitmap header = null;
        try {
            // The gallery picture is checked first, so it wins when both custom_drawable_enabled
            // and custom_header_enabled are set.
            if (preferences.getBoolean("custom_drawable_enabled", false)) {
                InputStream stream = application.getContentResolver().openInputStream(
                        Uri.parse(preferences.getString("pref_user_drawable_uri", "")));
                header = BitmapFactory.decodeStream(stream);
                Utils.closeQuietly(stream);
            } else if (preferences.getBoolean("custom_header_enabled", false)) {
                // Opening the extras package throws NameNotFoundException when it is not
                // installed. That error and an unreadable picture URI are caught below and leave
                // header null.
                Resources extras = application.createPackageContext("com.dalredor.launcherextras", Context.CONTEXT_IGNORE_SECURITY).getResources();
                int id = extras.getIdentifier("day_" + preferences.getString("custom_header_id", ""), "drawable", "com.dalredor.launcherextras");
                // getIdentifier returns 0 when no drawable named day_ plus the stored city id
                // exists.
                if (id != 0)
                    header = BitmapFactory.decodeResource(extras, id);
            }
        } catch (IOException | PackageManager.NameNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
        if (header != null)
            setThemeColorFrom(header);
    }

    /**
     * A bitmap without swatches gives 0, which is kept out of theme_color.
     */
    private static void setThemeColorFrom(Bitmap bitmap) {
        int color = ColorUtils.getDominantColor(bitmap);
        if (color != 0)
            preferences.edit().putInt("theme_color", color).apply();
    }

    public static int getHotseatColor() {
        // The default is the same primary colour that the theme screen shows for the dock before
        // anything is saved.
        return getPreferences().getInt("color_hotseat", resources.getColor(R.color.primaryColor));
    }

    public static int getGridsColor() {
        // -1 is the same int as Color.WHITE, which the theme screen treats as no page background.
        return getPreferences().getInt("color_grids", -1);
    }

    public static int getDrawerColor(Context context) {
        return getPreferences().getInt("color_drawer", context.getResources().getColor(R.color.window_dark));
    }

    public static boolean isFwidgetMarkingEnabled() {
        return getFwidgetMode() == 0;
    }

    public static boolean isFwidgetModeEnabled() {
        return getFwidgetMode() != 2;
    }

    /**
     * fwidget_mode is a numeric string: 0 enables the mode with marking, 1 enables the mode
     * without marking, and 2 disables both. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private static int getFwidgetMode() {
        return Integer.parseInt(preferences.getString("fwidget_mode", "0"));
    }

    public static int getScaleForKey(String key) {
        // Scales are stored with 50 as the neutral value; the icon scale getters below map that
        // value to a size factor.
        return preferences.getInt(key, 50);
    }

    public static Pair<Integer, Integer> getGridSize(Context context) {
        int defRow = context.getResources().getInteger(R.integer.home_row_count);
        int defCol = context.getResources().getInteger(R.integer.home_column_count);
        // The default pair is built from integer resources and put through formatPair, so stored
        // and default values take the same path through parsePair.
        String defString = DoubleCirclePickerPreference.formatPair(defRow, defCol);

        String savedString = preferences.getString("grid_row_col_count", defString);
        return DoubleCirclePickerPreference.parsePair(savedString);
    }

    public static Pair<Integer, Integer> getHotseatSize(Context context) {
        int defRow = context.getResources().getInteger(R.integer.hotseat_default_row_count);
        int defCol = context.getResources().getInteger(R.integer.hotseat_default_column_count);
        String defString = DoubleCirclePickerPreference.formatPair(defRow, defCol);

        String savedString = preferences.getString("hotseat_size", defString);
        return DoubleCirclePickerPreference.parsePair(savedString);
    }

    public static float getDrawerIconScale() {
        // A stored 50 gives (50 + 50) / 100 = 1.0, 0 gives 0.5 and 100 gives 1.5. The theme screen
        // sizes its preview icons with the same formula.
        return (getScaleForKey("icon_drawer_scale") + 50) / 100f;
    }

    public static float getHomeIconScale() {
        return (getScaleForKey("icon_home_scale") + 50) / 100f;
    }

    public static float getDockIconScale() {
        return (getScaleForKey("icon_dock_scale") + 50) / 100f;
    }

    public static int getHotseatGravity() {
        String value = getPreferences().getString("hotseat_gravity", "0");
        // Only "0" yields TOP; any other stored string yields BOTTOM.
        return TextUtils.equals(value, "0") ? Gravity.TOP : Gravity.BOTTOM;
    }

    public static int getDrawerLabelColor() {
        return preferences.getInt("label_drawer_color", Color.WHITE);
    }

    public static int getHomeLabelColor() {
        return preferences.getInt("label_home_color", Color.WHITE);
    }

    public static int getDockLabelColor() {
        return preferences.getInt("label_dock_color", Color.WHITE);
    }

    public static int getDrawerLabelFont() {
        return preferences.getInt("label_drawer_font", Typeface.NORMAL);
    }

    public static int getHomeLabelFont() {
        return preferences.getInt("label_home_font", Typeface.NORMAL);
    }

    public static int getDockLabelFont() {
        return preferences.getInt("label_dock_font", Typeface.NORMAL);
    }

    public static int getAppAnimation() {
        return Integer.parseInt(preferences.getString("app_anims", "3"));
    }

    public static int getGridMarginX(Context context) {
        // Each margin setting stores an option index as a string, which toMarginPixels turns into
        // pixels. The default 2 gives no margin.
        return toMarginPixels(context, Integer.parseInt(preferences.getString("margin_grids_x", "2")));
    }

    public static int getGridMarginY(Context context) {
        return toMarginPixels(context, Integer.parseInt(preferences.getString("margin_grids_y", "2")));
    }

    public static int getDockMarginX(Context context) {
        return toMarginPixels(context, Integer.parseInt(preferences.getString("margin_dock_x", "2")));
    }

    public static int getDockMarginY(Context context) {
        return toMarginPixels(context, Integer.parseInt(preferences.getString("margin_dock_y", "2")));
    }

    /**
     * Maps option 0 to -8 dp, 1 to -4 dp and 3 to +5 dp, each converted to pixels for the
     * context's density. Option 2 and any unlisted value fall through to 0.
     */
    private static int toMarginPixels(Context context, int optionValue) {
        int margin = 0;
        switch (optionValue) {
            case 0:
                margin = -Utils.dpToPx(context, 8);
                break;
            case 1:
                margin = -Utils.dpToPx(context, 4);
                break;
            case 3:
                margin = Utils.dpToPx(context, 5);
                break;
        }
        return margin;
    }

    /**
     * Default of indicators_color: the page indicator is drawn white over the wallpaper.
     */
    public static int getDefaultIndicatorColor() {
        return Color.WHITE;
    }

    public static boolean isAppearanceClingPending() {
        // Defaults to true; the theme screen clears it once its tip has been dismissed.
        return preferences.getBoolean("appearance_cling", true);
    }

    public static void setAppearanceClingPending(boolean pending) {
        preferences.edit().putBoolean("appearance_cling", pending).apply();
    }
}
