package com.dalredor.launcher.preference;

import android.graphics.Color;
import android.view.View;

/**
 * The swatch tag is an index into the activity's colors, or -1 for the auto swatch. Auto is
 * stored as WHITE, the value label colors read as "auto".
 */
class ColorSwatchClickListener implements View.OnClickListener {

    private final IconAppearanceActivity activity;

    ColorSwatchClickListener(IconAppearanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        activity.applyTextColor(index == -1 ? Color.WHITE : (Integer) activity.colors.get(index));
    }
}
