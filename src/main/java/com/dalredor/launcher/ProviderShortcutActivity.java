/*
 * Lets the user pick an app activity that creates shortcuts, and hands that choice back to the
 * caller. On creation it asks the package manager for every activity that handles
 * ACTION_CREATE_SHORTCUT. It groups them by application label into ShortcutGroup objects sorted
 * without regard to case. ShortcutAdapter shows each group as a header followed by one cell per
 * shortcut. Each cell stores an ItemTag with its group and child index, and a click turns that
 * pair back into an entry of shortcutGroups and returns an intent aimed at that component with
 * RESULT_OK.
 */
package com.dalredor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.launcher.data.AppEntry;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.view.ScrollRowAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProviderShortcutActivity extends android.support.v7.app.AppCompatActivity
        implements View.OnClickListener{

    /**
     * Built by loadShortcuts and read by position from the adapter and from onClick. Group order
     * after sorting is the page order, and item order inside a group is the order the query
     * returned.
     */
    private ArrayList<ShortcutGroup> shortcutGroups = new ArrayList<>();

    private PackageManager packageManager;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);
        // This default makes leaving by back or the home button report cancellation; only a cell
        // click replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        packageManager = getPackageManager();
        inflater = getLayoutInflater();

        setTitle(R.string.shortcut);

        // Loading and every icon decode run on the UI thread before the adapter is attached, so
        // the progress bar is hidden only once the list is complete.
        loadShortcuts();
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ShortcutAdapter());
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadShortcuts() {
        // Same action and category as the result intent built in onClick, so each listed component
        // matches what the caller will launch.
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,0);
        // Clearing first keeps a second call from duplicating groups.
        shortcutGroups.clear();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ShortcutItem shortcutItem = new ShortcutItem();
            shortcutItem.label = resolveInfo.activityInfo.loadLabel(packageManager).toString();
            // The query's own application info stays when the package is gone by now.
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            shortcutItem.appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            // With a null ApplicationInfo, loadIcon takes both the package and the icon id from
            // the activity.
            shortcutItem.icon = loadIcon(null, resolveInfo.activityInfo);
            shortcutItem.component = new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
            // Grouping is by label text, not by package, so two packages with the same application
            // label share one group and the first one's icon. The search over existing groups is
            // linear.
            boolean addedToExistingGroup = false;
            for (ShortcutGroup shortcutGroup : shortcutGroups) {
                if (shortcutGroup.label.equals(shortcutItem.appLabel)) {
                    shortcutGroup.items.add(shortcutItem);
                    addedToExistingGroup = true;
                    break;
                }
            }
            if (!addedToExistingGroup) {
                ShortcutGroup shortcutGroup = new ShortcutGroup();
                shortcutGroup.label = shortcutItem.appLabel;
                // Passing a null ActivityInfo makes loadIcon use the application's own icon for
                // the group header.
                shortcutGroup.icon = loadIcon(applicationInfo, null);
                shortcutGroup.items = new ArrayList<>();
                shortcutGroup.items.add(shortcutItem);
                shortcutGroups.add(shortcutGroup);
            }
        }
        // Upper-casing both labels makes the order ignore case, e.g. "calendar" sorts before
        // "Camera" because "CALENDAR" is less than "CAMERA".
        if(shortcutGroups.size() > 0){
            Collections.sort(shortcutGroups, new Comparator<ShortcutGroup>() {
                @Override
                public int compare(ShortcutGroup shortcutGroup1, ShortcutGroup shortcutGroup2) {
                    return shortcutGroup1.label.toUpperCase().compareTo(shortcutGroup2.label.toUpperCase());
                }
            });
        }
    }

    /**
     * Callers pass exactly one non-null argument. The icon resource is read through a context for
     * the other package. An icon id of 0, or a package that can no longer be found, falls back to
     * the bundled alert drawable.
     */
    private Bitmap loadIcon(ApplicationInfo applicationInfo, ActivityInfo activityInfo) {
        Bitmap icon;
        try {
            Context otherCtx = createPackageContext(applicationInfo == null ? activityInfo.packageName :
                    applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = otherCtx.getResources();
            // An activity without its own icon has id 0 here and gets the alert drawable, not the
            // application icon.
            int drawableResId = activityInfo == null ? applicationInfo.icon : activityInfo.icon;
            if (drawableResId == 0) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_alert_octagon);
            } else {
                icon = BitmapFactory.decodeResource(resources,
                        drawableResId,
                        createDecodeOptions(resources, drawableResId, false));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_alert_octagon);
        }
        return icon;
    }

    /**
     * Decodes twice: the first pass reads only the bounds, then the sample size is chosen against
     * the workspace icon size in both directions. Density scaling is turned off so the sampled
     * pixels are kept as decoded.
     */
    private BitmapFactory.Options createDecodeOptions(Resources resources, int drawableId, boolean scale){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight, which
        // calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int size = getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options,size,size);
        // Must be reset, or the real decode in loadIcon would also return no bitmap.
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    @Override
    public void onClick(View view) {
        // The tag is the GridItemHolder set in bindCell; its ItemTag indexes back into
        // shortcutGroups.
        ShortcutAdapter.GridItemHolder holder = (ShortcutAdapter.GridItemHolder) view.getTag();
        ItemTag tag = holder.tag;
        if (tag != null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setComponent(shortcutGroups.get(tag.groupIndex).items.get(tag.childIndex).component);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Group and child position of one cell, captured at bind time.
     */
    private class ItemTag {
        int childIndex;
        int groupIndex;

        public ItemTag(int childIndex, int groupIndex) {
            this.childIndex = childIndex;
            this.groupIndex = groupIndex;
        }
    }

    /**
     * Label, icon and component are set in loadShortcuts; appLabel is the grouping key.
     */
    private class ShortcutItem extends AppEntry {
        String appLabel;
    }

    private class ShortcutGroup {
        String label;
        Bitmap icon;
        List<ShortcutItem> items;
    }

    /**
     * Maps each group to a page with a header view, and each shortcut in it to a cell.
     */
    private class ShortcutAdapter extends ScrollRowAdapter {

        @Override
        public int getPageCount() {
            return shortcutGroups.size();
        }

        @Override
        public int getCellCount(int pageIndex) {
            return shortcutGroups.get(pageIndex).items.size();
        }

        @Override
        public View getPageView(int pageIndex, View convertView, ViewGroup parent) {
            HeaderHolder holder;
            // Holders are created once per inflated view and cached in its tag, so recycled views
            // skip the findViewById calls.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.provider_header, parent,false);
                holder = new HeaderHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.icon = (ImageView) convertView.findViewById(R.id.image1);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }
            ShortcutGroup group = shortcutGroups.get(pageIndex);
            holder.title.setText(group.label);
            holder.icon.setImageBitmap(group.icon);
            return convertView;
        }

        @Override
        public View bindCell(int cellIndex, int pageIndex, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.provider_grid_item,parent,false);
                holder = new GridItemHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
                holder.label = (TextView) convertView.findViewById(R.id.labelTextView);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            ShortcutItem shortcutItem = shortcutGroups.get(pageIndex).items.get(cellIndex);
            // The preview size is applied on every bind. With CENTER the bitmap is centered
            // without scaling, so a larger bitmap is cropped and a smaller one is padded.
            int size = ProviderShortcutActivity.this.getResources()
                    .getDimensionPixelSize(R.dimen.provider_shortcut_preview_icon_size);
            holder.icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            holder.icon.setImageBitmap(shortcutItem.icon);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);
            holder.label.setText(shortcutItem.label);
            //Store clicked shortcut page and position in tag
            holder.tag = new ItemTag(cellIndex, pageIndex);
            // All cells share the activity as their click listener; only the holder's tag tells
            // them apart.
            convertView.setOnClickListener(ProviderShortcutActivity.this);
            return convertView;
        }

        private class GridItemHolder {
            TextView label;
            ImageView icon;
            ItemTag tag;
        }

        private class HeaderHolder {
            TextView title;
            ImageView icon;
        }
    }
}
