package com.dalredor.preferencekit;

import android.preference.PreferenceFragment;

/**
 * Common base of the settings screens shown by BasePreferenceActivity.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
