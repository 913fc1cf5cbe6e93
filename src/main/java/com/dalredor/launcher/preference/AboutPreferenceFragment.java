/*
 * Loads the about preferences from XML once when created; it keeps no state and sets no listeners.
 */
package com.dalredor.launcher.preference;

import android.os.Bundle;

import com.dalredor.launcher.R;
import com.dalredor.preferencekit.BasePreferenceFragment;

/**
 * Shows the about header.
 */
public class AboutPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_preferences);
    }
}
