/*
 * Passes each spinner selection position straight to applyFont as the font code; when the
 * selection is cleared, nothing happens.
 */
package com.dalredor.launcher.preference;

import android.view.View;
import android.widget.AdapterView;

class FontSelectedListener implements AdapterView.OnItemSelectedListener {

    private final IconAppearanceActivity activity;

    FontSelectedListener(IconAppearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.applyFont(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
