/*
 * Builds the hotseat settings screen from R.xml.hotseat_preferences. The "theme" entry opens
 * WorkspaceThemeActivity with extras naming the hotseat, the "dock_double_tap" entry is enabled
 * from LauncherPreferenceActivity.primeUnlocked, and the size picker is seeded with the stored
 * hotseat size pair. Gesture summaries are refreshed on every resume.
 */
package com.dalredor.launcher.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Pair;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.GestureUtils;
import com.dalredor.preferencekit.BasePreferenceFragment;
import com.dalredor.preferencekit.DoubleCirclePickerPreference;

public class HotseatPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.hotseat_preferences);

        findPreference("theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), WorkspaceThemeActivity.class);
                // Component type 7 and the hotseat label are passed as extras for
                // WorkspaceThemeActivity to read.
                intent.putExtra("extra_component_type", 7);
                intent.putExtra("extra_label", getString(R.string.hotseat));
                startActivity(intent);
                // Returning false leaves the click unhandled, so the preference's default click
                // handling still runs after the activity starts.
                return false;
            }
        });

        com.dalredor.preferencekit.Preference doubleTapPreference =
                ((com.dalredor.preferencekit.Preference) findPreference("dock_double_tap"));
        doubleTapPreference.setDelegateEnabled(LauncherPreferenceActivity.primeUnlocked);

        Pair<Integer, Integer> hotseatSizePair = LauncherPreferences.getHotseatSize(getActivity());
        final DoubleCirclePickerPreference sizePreference = (DoubleCirclePickerPreference) findPreference("hotseat_size");
        // The pair's first and second values become the picker's two values.
        sizePreference.setValues(hotseatSizePair.first, hotseatSizePair.second);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, so the summaries reflect gesture settings changed while this
        // fragment was hidden.
        GestureUtils.GestureSummaryUpdater.updateSummaries(this);
    }
}
