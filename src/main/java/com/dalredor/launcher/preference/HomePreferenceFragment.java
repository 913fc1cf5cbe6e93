/*
 * Inflates the home preferences, seeds the grid size picker from the stored size, and hooks the
 * page count setting up to refresh the launcher. On each resume it also refreshes the gesture
 * summaries.
 */
package com.dalredor.launcher.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.util.Pair;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.GestureUtils;
import com.dalredor.preferencekit.BasePreferenceFragment;
import com.dalredor.preferencekit.DoubleCirclePickerPreference;

/**
 * Home screen settings: grid, pages, indicators, animations and the grid gestures.
 */
public class HomePreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.home_preferences);

        Pair<Integer, Integer> gridSizePair = LauncherPreferences.getGridSize(getActivity());
        // The cast is needed because findPreference returns a plain Preference; the picker gets
        // the stored row and column counts.
        final DoubleCirclePickerPreference sizePreference = (DoubleCirclePickerPreference) findPreference("grid_row_col_count");
        sizePreference.setValues(gridSizePair.first, gridSizePair.second);

        // A new page count is handed back as 0 (pages), so the launcher adds or drops pages.
        findPreference("home_grid_count").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((LauncherPreferenceActivity) getActivity()).refreshLauncherFragments(0);
                // Returning true lets the new page count be saved.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume rather than onCreate so that choices made in the gesture chooser show
        // as soon as the user comes back.
        GestureUtils.GestureSummaryUpdater.updateSummaries(this);
    }
}
