/*
 * Lets the user pick the launcher's theme color from a grid of preset colors. A grid tap stores
 * the chosen preset under "theme_color" in the launcher preferences, asks LauncherPreferences to
 * refresh the wallpaper and header colors, and closes the screen. The two dominant-color buttons
 * get their own click listeners, which are constructed with this activity.
 */
package com.dalredor.launcher.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalredor.launcher.R;
import com.dalredor.launcher.ToolbarActivity;

public class ColorThemeActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    /**
     * Presets from the theme_colors array resource; onItemClick indexes it by grid position, so
     * the grid's items must follow this array's order.
     */
    int[] themeColors;
    int selectedColor;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_theme);
        setTitle(R.string.theme_color);

        preferences = LauncherPreferences.getPreferences();
        themeColors = getResources().getIntArray(R.array.theme_colors);

        // The stored theme color, or the primaryColor resource when nothing has been saved yet.
        selectedColor = preferences.getInt("theme_color", getResources().getColor(R.color.primaryColor));

        GridView gridView = (GridView) findViewById(R.id.listView);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(new ColorThemeAdapter(this));

        findViewById(R.id.wallpaper_dominant_color_button).setOnClickListener(new WallpaperColorClickListener(this));
        findViewById(R.id.header_dominant_color_button).setOnClickListener(new HeaderColorClickListener(this));
    }

    @Override
    public void onItemClick(AdapterView parent, View itemView, int position, long id) {
        // apply() updates the in-memory preferences at once, so the refresh calls below already
        // see the new color even though the disk write happens later.
        preferences.edit().putInt("theme_color", themeColors[position]).apply();
        LauncherPreferences.refreshWallpaperColor(false);
        LauncherPreferences.refreshHeaderColor(false);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's home arrow simply closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

}
