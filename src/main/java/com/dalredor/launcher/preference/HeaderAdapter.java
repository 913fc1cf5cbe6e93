/*
 * Rows are built in code: child 0 is the title and child 1 is a horizontal strip with one
 * equal-width preview per entry in PREFIXES. Binding reads cityIds, cityNames and extrasContext
 * from the activity, finds each preview's drawable by name in the extras package and fades it in.
 */
package com.dalredor.launcher.preference;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalredor.launcher.util.Utils;

/**
 * One row per city of the extras package: its name above the previews of its headers, one per
 * time of day (the extras drawables named PREFIXES[i] + city id). Empty until the activity has
 * read cityIds.
 */
class HeaderAdapter extends BaseAdapter {

    private final HeaderWallpaperChooserActivity activity;

    HeaderAdapter(HeaderWallpaperChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reports no rows while cityIds is null, so the list can be attached before the activity
        // has read the city data.
        return activity.cityIds == null ? 0 : activity.cityIds.length;
    }

    @Override
    public Object getItem(int position) {
        return activity.cityIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 16 dp converted to pixels for the current screen density.
            int padding = Utils.dpToPx(activity, 16);
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView title = new TextView(activity);
            title.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            row.addView(title);
            LinearLayout previews = new LinearLayout(activity);
            for (int i = 0; i < HeaderWallpaperChooserActivity.PREFIXES.length; i++) {
                ImageView preview = new ImageView(activity);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Width 0 with weight 1 shares the strip's width equally among the previews; the
                // height is fixed at 64 dp.
                previews.addView(preview, new LinearLayout.LayoutParams(0, Utils.dpToPx(activity, 64), 1));
            }
            row.addView(previews);
        }
        ((TextView) row.getChildAt(0)).setText(activity.cityNames[position]);
        // Resources of the extras package, so the lookup below must name that package rather than
        // this app.
        Resources res = activity.extrasContext.getResources();
        ViewGroup previews = (ViewGroup) row.getChildAt(1);
        for (int i = 0; i < previews.getChildCount(); i++) {
            ImageView preview = (ImageView) previews.getChildAt(i);
            // The name is the prefix followed by the city id; getIdentifier returns 0 when no such
            // drawable exists, and the preview is then cleared.
            int resId = res.getIdentifier(HeaderWallpaperChooserActivity.PREFIXES[i] + activity.cityIds[position],
                    "drawable", "com.dalredor.launcherextras");
            preview.setImageDrawable(resId != 0 ? res.getDrawable(resId) : null);
            // Reset to transparent on every bind so a recycled row fades in again instead of
            // showing its old image at full alpha.
            preview.setAlpha(0f);
            preview.animate().alpha(1f).setInterpolator(HeaderWallpaperChooserActivity.INTERPOLATOR);
        }
        return row;
    }
}
