package com.dalredor.launcher;

import android.app.Activity;

/**
 * Disabled HOME activity; enabling it briefly makes the system show the home chooser.
 */
public class MockActivity extends Activity {
}
