/*
 * Shows the theme color palette as a grid of round swatches and saves the one tapped. Colors come
 * from R.array.theme_colors with the first two entries skipped, and the swatch matching the
 * current theme color is drawn activated. A tap writes that color to the "theme_color" preference
 * and closes the activity.
 */
package com.dalredor.launcher.preference;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalredor.common.ArrayUtils;
import com.dalredor.launcher.R;
import com.dalredor.launcher.ToolbarActivity;
import com.dalredor.launcher.view.ItemArrayAdapter;
import com.dalredor.launcher.widget.RoundView;

public class ThemeColorActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_color_theme);

        setTitle(R.string.settings_color);

        GridView gridView = (GridView) findViewById(R.id.gridView);
        final int themeColor = LauncherPreferences.getThemeColor();
        // skip(…, 2) drops the array's first two entries, so a 10-color array yields 8 swatches,
        // boxed for the generic adapter.
        Integer[] colors = ArrayUtils.toBoxedArray(ArrayUtils.skip(getResources().getIntArray(R.array.theme_colors), 2));

        ItemArrayAdapter<Integer> adapter = new ItemArrayAdapter<Integer>(colors) {
            @Override
            public View createView(ViewGroup parent) {
                RoundView roundView = new RoundView(ThemeColorActivity.this);
                roundView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                return roundView;
            }

            @Override
            public void bindView(View v, Integer color) {
                ((RoundView) v).setRoundColor(color);
                // color is an Integer compared with an int, so it unboxes and the test compares
                // values, not references.
                v.setActivated(color == themeColor);
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The color is read back from the tapped RoundView rather than from the position;
                // apply() saves asynchronously, and finish() does not wait for it.
                LauncherPreferences.getPreferences().edit().putInt("theme_color", ((RoundView) view).getRoundColor()).apply();
                finish();
            }
        });
    }
}
