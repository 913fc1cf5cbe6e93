/*
 * Builds the widget picker: onCreate reads the widget id, presets the result, loads providers into
 * widgetGroups and attaches WidgetAdapter, which shows one header page per group and one cell per
 * provider. A cell click finds its provider through the group and cell indices saved in the cell's
 * holder. It then binds the id either directly or through the system bind dialog. Both successful
 * paths switch the result to RESULT_OK and finish. widgetGroups is filled once, before the adapter
 * is attached, and is only read after that, so the indices the adapter hands out stay valid.
 */
package com.dalredor.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.launcher.view.ScrollRowAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed widget providers, grouped by owning app, and binds the widget id passed in
 * EXTRA_APPWIDGET_ID to the picked one. The result always carries that id: RESULT_OK once it is
 * bound, RESULT_CANCELED otherwise so the caller can free it.
 */
public class ProviderAppWidgetActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener {

    /**
     * Request code for the system bind dialog; onActivityResult treats only this code with
     * RESULT_OK as a successful bind.
     */
    private static final int REQUEST_BIND = 1;

    /**
     * Filled by loadWidgets; the adapter's page index and each holder's groupIndex index into this
     * list.
     */
    private ArrayList<WidgetGroup> widgetGroups = new ArrayList<>();

    /**
     * INVALID_APPWIDGET_ID when the extra is missing; it is still passed unchanged to the bind
     * call and every result.
     */
    private int appWidgetId;

    private PackageManager packageManager;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Done before the list is loaded, so leaving the activity at any later point already
        // reports this result.
        setResult(RESULT_CANCELED, createResultIntent());

        packageManager = getPackageManager();
        inflater = getLayoutInflater();

        // Providers are loaded on the main thread before the adapter is attached, so the progress
        // bar is hidden only once the whole list exists.
        loadWidgets();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new WidgetAdapter());
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Builds a new intent on each call; the default, direct-bind and dialog-bind results all carry
     * the same id extra.
     */
    private Intent createResultIntent() {
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return intent;
    }

    /**
     * Groups are matched by app label and sorted case-insensitively, as in ProviderShortcutActivity.
     */
    private void loadWidgets() {
        List<AppWidgetProviderInfo> infos = AppWidgetManager.getInstance(this).getInstalledProviders();
        widgetGroups.clear();
        for (AppWidgetProviderInfo info : infos) {
            WidgetItem widgetItem = new WidgetItem();
            widgetItem.info = info;
            widgetItem.label = info.loadLabel(packageManager);
            String packageName = info.provider.getPackageName();
            Drawable appIcon = null;
            // Falls back to the package name as the label and a null icon when the package can't
            // be resolved.
            String appLabel = packageName;
            try {
                // If getApplicationInfo throws, getApplicationIcon is skipped too, so a failed
                // lookup leaves both fallbacks in place.
                appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
                appIcon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Linear search by label: two packages with the same app label share one group, and
            // the group keeps the icon of the first provider seen.
            WidgetGroup widgetGroup = null;
            for (WidgetGroup group : widgetGroups) {
                if (group.label.equals(appLabel)) {
                    widgetGroup = group;
                    break;
                }
            }
            if (widgetGroup == null) {
                widgetGroup = new WidgetGroup();
                widgetGroup.label = appLabel;
                widgetGroup.icon = appIcon;
                widgetGroups.add(widgetGroup);
            }
            widgetGroup.items.add(widgetItem);
        }
        Collections.sort(widgetGroups, new Comparator<WidgetGroup>() {
            @Override
            public int compare(WidgetGroup widgetGroup1, WidgetGroup widgetGroup2) {
                // Upper-casing both labels puts "alarm" before "Clock"; items inside a group keep
                // the order from getInstalledProviders.
                return widgetGroup1.label.toUpperCase().compareTo(widgetGroup2.label.toUpperCase());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The holder holds the indices written at the cell's last bind, so a recycled view points
        // at the group and cell it currently shows.
        WidgetAdapter.GridItemHolder holder = (WidgetAdapter.GridItemHolder) view.getTag();
        AppWidgetProviderInfo info = widgetGroups.get(holder.groupIndex).items.get(holder.childIndex).info;
        // placeWidget reads the provider info of the id at once, so the id is bound before
        // returning; without the permission the system asks the user first.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(appWidgetId, info.provider)) {
            setResult(RESULT_OK, createResultIntent());
            finish();
        } else {
            // Without permission, the system dialog is asked to bind this id to the picked
            // provider; its answer arrives in onActivityResult.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
            startActivityForResult(intent, REQUEST_BIND);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled bind dialog leaves the picker open with the earlier cancelled
        // result, so another provider can be chosen.
        if (requestCode == REQUEST_BIND && resultCode == RESULT_OK) {
            setResult(RESULT_OK, createResultIntent());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * label comes from loadLabel; info is the provider that gets bound.
     */
    private class WidgetItem {
        CharSequence label;
        AppWidgetProviderInfo info;
    }

    /**
     * One per distinct app label; items holds the providers of every package with that label.
     */
    private class WidgetGroup {
        String label;
        Drawable icon;
        List<WidgetItem> items = new ArrayList<>();
    }

    /**
     * Each page is one app group with a header, and its cells are that group's widgets.
     */
    private class WidgetAdapter extends ScrollRowAdapter {

        @Override
        public int getPageCount() {
            return widgetGroups.size();
        }

        @Override
        public int getCellCount(int pageIndex) {
            return widgetGroups.get(pageIndex).items.size();
        }

        @Override
        public View getPageView(int pageIndex, View convertView, ViewGroup parent) {
            // The header is inflated once and reused; its text and image are reset on every call
            // because a recycled view may still show another group.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.provider_header, parent, false);
            WidgetGroup group = widgetGroups.get(pageIndex);
            ((TextView) convertView.findViewById(R.id.text1)).setText(group.label);
            ((ImageView) convertView.findViewById(R.id.image1)).setImageDrawable(group.icon);
            return convertView;
        }

        @Override
        public View bindCell(int cellIndex, int pageIndex, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            // A new cell stores its views in a holder tag so that recycled cells skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.provider_grid_item, parent, false);
                holder = new GridItemHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.label = (TextView) convertView.findViewById(R.id.labelTextView);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            WidgetItem widgetItem = widgetGroups.get(pageIndex).items.get(cellIndex);
            // Every cell gets the same square icon size whatever the preview's shape; FIT_CENTER
            // then scales the image to fit inside it.
            int size = getResources().getDimensionPixelSize(R.dimen.provider_shortcut_preview_icon_size);
            holder.icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // The preview image when the provider has one, else its icon.
            Drawable preview = widgetItem.info.loadPreviewImage(ProviderAppWidgetActivity.this, 0);
            holder.icon.setImageDrawable(preview != null ? preview
                    : widgetItem.info.loadIcon(ProviderAppWidgetActivity.this, 0));
            holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.label.setText(widgetItem.label);
            // Rewritten on every bind because onClick reads these indices from the tag.
            holder.childIndex = cellIndex;
            holder.groupIndex = pageIndex;
            // The activity is the one click listener for every cell.
            convertView.setOnClickListener(ProviderAppWidgetActivity.this);
            return convertView;
        }

        private class GridItemHolder {
            TextView label;
            ImageView icon;
            int childIndex;
            int groupIndex;
        }
    }
}
