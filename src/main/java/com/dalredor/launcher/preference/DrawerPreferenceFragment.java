/*
 * Sets up the drawer settings screen from its preference XML. One entry opens the theme editor
 * with component type 5 and the drawer label. Another opens the hidden applications list for a
 * result, and the column-count picker's maximum is capped.
 */
package com.dalredor.launcher.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.dalredor.launcher.R;
import com.dalredor.preferencekit.BasePreferenceFragment;
import com.dalredor.preferencekit.CirclePickerPreference;

public class DrawerPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.drawer_preferences);

        findPreference("theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), WorkspaceThemeActivity.class)
                        .putExtra("extra_component_type", 5)
                        .putExtra("extra_label", getString(R.string.drawer));
                startActivity(intent);
                return false;
            }
        });

        findPreference("hidden_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The activity starts it rather than the fragment, so the result with request code
                // 142 arrives at the activity's onActivityResult.
                getActivity().startActivityForResult(
                        new Intent(getActivity(), HiddenApplicationsActivity.class),
                        142);
                return false;
            }
        });
        ((CirclePickerPreference)findPreference("drawer_column_count")).setMaxValue(LauncherPreferenceActivity.primeUnlocked);
    }
}
