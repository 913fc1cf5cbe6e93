/*
 * Backs a grid of round swatches read straight from the activity's themeColors array; which swatch
 * looks selected is worked out against selectedColor each time a view is bound.
 */
package com.dalredor.launcher.preference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dalredor.launcher.widget.RoundView;

/**
 * One swatch per theme color; the swatch of the stored color is shown selected.
 */
class ColorThemeAdapter extends BaseAdapter {

    private final ColorThemeActivity activity;

    ColorThemeAdapter(ColorThemeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Count and items are read from the activity's array on each call, so the adapter keeps no
        // copy.
        return activity.themeColors.length;
    }

    @Override
    public Object getItem(int position) {
        return activity.themeColors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight to RoundView, since this adapter only ever creates
        // RoundViews.
        RoundView roundView = (RoundView) convertView;
        if (roundView == null) {
            roundView = new RoundView(activity);
            roundView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        }
        int color = activity.themeColors[position];
        roundView.setRoundColor(color);
        // Exact int comparison, so equal colors appearing twice in the array would both show as
        // selected.
        roundView.setActivated(color == activity.selectedColor);
        return roundView;
    }
}
