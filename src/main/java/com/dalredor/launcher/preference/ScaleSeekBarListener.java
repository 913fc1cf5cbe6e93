/*
 * Applies every progress change to the activity at once, including changes made in code, since
 * fromUser is not checked, and keeps the indicator text in step.
 */
package com.dalredor.launcher.preference;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Progress 0-100 is the stored scale; the indicator shows it as 50-150 %.
 */
class ScaleSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final IconAppearanceActivity activity;
    private final TextView indicator;

    ScaleSeekBarListener(IconAppearanceActivity activity, TextView indicator) {
        this.activity = activity;
        this.indicator = indicator;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.applyIconScale(progress);
        // Progress 30 shows "80 %"; %% prints a literal percent sign.
        indicator.setText(String.format("%d %%", progress + 50));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
