package com.dalredor.launcher.preference;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;
import com.dalredor.preferencekit.DoubleCirclePickerPreference;

public final class LauncherPreferences {

    private static SharedPreferences preferences;
    private static Resources resources;

    public static void init(Application application) {
        resources = application.getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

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

    public static void release() {
        resources = null;
        preferences = null;
    }

    public static boolean isDrawerLayoutAlt() {
        return preferences.getString("drawer_layout_type", "0").equals("1");
    }

    public static int getDefaultPage() {
        return Math.min(preferences.getInt("default_page_bottom", 1) - 1, getHomeGridCount());
    }

    public static int getHomeGridCount() {
        return preferences.getInt("home_grid_count", 3);
    }

    public static int getThemeColor() {
        int result = getPreferences().getInt("theme_color", -1);
        return (result == -1) ? resources.getColor(R.color.primaryColor) : result;
    }

    public static int getHotseatColor() {
        return getPreferences().getInt("color_hotseat", resources.getColor(R.color.primaryColor));
    }

    public static int getGridsColor() {
        return getPreferences().getInt("color_grids", -1);
    }

    public static int getDrawerColor(Context context) {
        Resources res = context.getResources();
        return getPreferences().getInt("color_drawer", res.getColor(R.color.window_dark));
    }

    public static boolean isFwidgetModeDisabled() {
        return getFwidgetMode() == 0;
    }

    public static boolean isFwidgetModeEnabled() {
        return getFwidgetMode() != 2;
    }

    private static int getFwidgetMode() {
        return Integer.parseInt(preferences.getString("fwidget_mode", "0"));
    }

    public static int getScaleForKey(String key) {
        return preferences.getInt(key, 50);
    }

    public static Pair<Integer, Integer> getGridSize(Context context) {
        int defRow = context.getResources().getInteger(R.integer.home_row_count);
        int defCol = context.getResources().getInteger(R.integer.home_column_count);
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

    public static boolean isAppearanceClingShown() {
        return preferences.getBoolean("appearance_cling", true);
    }

    public static void setAppearanceClingShown(boolean show) {
        preferences.edit().putBoolean("appearance_cling", show).apply();
    }
}
