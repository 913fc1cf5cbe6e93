/*
 * Lets the user choose which launchable apps to hide, keeping the choice as one string under the
 * "hidden_apps" preference. onCreate splits that string on the euro sign into hiddenComponents and
 * starts AppLoadTask. On a background thread the task lists launchable activities from other
 * packages, marks the ones already hidden and sorts them by label. On the UI thread the list is
 * bound to a multi-choice ListView with each row pre-checked. When the activity finishes, the
 * checked rows become component names again, and the set is saved with RESULT_OK only if it
 * changed.
 */
package com.dalredor.launcher.preference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.common.ArrayUtils;
import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.ToolbarActivity;
import com.dalredor.launcher.data.AppEntry;
import com.dalredor.launcher.data.IconCache;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class HiddenApplicationsActivity extends ToolbarActivity {

    private ListView listView;
    private View progressBar;

    private List<String> hiddenComponents;
    private List<AppItem> apps;
    private SharedPreferences prefs;
    private IconCache iconCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_apps);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        iconCache = ((LauncherApplication) getApplication()).getIconCache();

        setTitle(R.string.hidden_apps_title);

        // Starts as cancelled, so a caller sees RESULT_OK only when finish() finds and saves a
        // changed hidden set.
        setResult(Activity.RESULT_CANCELED);

        String stored = prefs.getString("hidden_apps", null);
        // Saved values end with a separator, and String.split drops trailing empty strings, so
        // "a€b€" yields exactly two names.
        if (stored != null) hiddenComponents = new LinkedList<>(ArrayUtils.toList(stored.split("\u20ac")));
        else hiddenComponents = new LinkedList<>();

        listView = (ListView) findViewById(R.id.listView);
        // In multiple choice mode the ListView tracks checked rows itself, and finish() reads them
        // from there rather than from AppItem.checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        progressBar = findViewById(R.id.progressBar);

        // Package queries and icon loading run off the UI thread, and apps stays null until the
        // task delivers its list.
        new AppLoadTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void finish() {
        // Only positions whose checked state was set or toggled appear in this sparse array, and
        // valueAt tells whether each is currently checked, so unchecked entries are skipped.
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        List<String> newHiddenComponents = new ArrayList<>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            int index = checkedPositions.keyAt(i);
            // A list position maps straight to apps because the adapter shows apps in the same
            // sorted order.
            String componentName = apps.get(index).component.flattenToString();
            if (checkedPositions.valueAt(i)) newHiddenComponents.add(componentName);
        }
        // Before the list has loaded nothing is checked yet, so the stored list stays.
        if (apps != null && !Utils.sameElements(newHiddenComponents, hiddenComponents)) {
            setResult(Activity.RESULT_OK);
            hiddenComponents = newHiddenComponents;
            saveHiddenComponents();
        }
        super.finish();
    }

    // Stores the hidden component names, each followed by a euro sign separator
    private void saveHiddenComponents() {
        // Example: ["a/.A", "b/.B"] becomes "a/.A€b/.B€", and split in onCreate drops the trailing
        // separator again; apply() writes asynchronously.
        StringBuilder builder = new StringBuilder();
        for (String component : hiddenComponents) {
            builder.append(component);
            builder.append("\u20ac");
        }
        prefs.edit().putString("hidden_apps", builder.toString()).apply();
    }

    /**
     * Shows the progress bar while loadApps builds the item list in doInBackground, then passes it
     * to showApps on the UI thread.
     */
    private class AppLoadTask extends AsyncTask<Integer, Void, ArrayList<AppItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<AppItem> appItems) {
            showApps(appItems);
        }

        @Override
        protected ArrayList<AppItem> doInBackground(Integer... params) {
            return loadApps(params);
        }

        protected void showApps(ArrayList<AppItem> apps) {
            super.onPostExecute(apps);
            listView.setAdapter(new AppListAdapter(apps));
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Restores each row's check state from the stored hidden list; this must run after
            // setAdapter so the positions exist.
            for (int i = 0; i < apps.size(); i++) {
                listView.setItemChecked(i, apps.get(i).checked);
            }
        }

        protected ArrayList<AppItem> loadApps(Integer[] params) {

            PackageManager pm = getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherActivities = pm.queryIntentActivities(main, 0);

            ArrayList<AppItem> appItems = new ArrayList<>(launcherActivities.size());
            for (ResolveInfo resolveInfo : launcherActivities) {
                // Activities of this launcher's own package are left out of the list.
                if (resolveInfo.activityInfo.packageName.equals(getPackageName())) continue;

                AppItem appItem = new AppItem();
                appItem.component = new ComponentName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name
                );

                appItem.label = resolveInfo.activityInfo.loadLabel(pm).toString();
                // Uses the cached bitmap when there is one; otherwise the activity's icon drawable
                // is converted.
                appItem.icon = iconCache.getBitmap(appItem.component);
                if (appItem.icon == null)
                    appItem.icon = BitmapUtils.drawableToBitmap(resolveInfo.activityInfo.loadIcon(pm));
                // Matching uses the flattened "package/class" string, the same form that finish()
                // saves.
                appItem.checked = hiddenComponents.contains(appItem.component.flattenToString());

                appItems.add(appItem);
            }

            // String.compareTo is case-sensitive, so a label "Zebra" sorts before "alpha".
            if (appItems.size() > 0) Collections.sort(appItems, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem lhs, AppItem rhs) {
                    return compareLabels(lhs, rhs);
                }

                public int compareLabels(AppItem a, AppItem b) {
                    return a.label.compareTo(b.label);
                }
            });

            return appItems;
        }
    }

    private class AppListAdapter extends BaseAdapter {

        public AppListAdapter(ArrayList<AppItem> apps) {
            // The constructor stores the loaded list in the activity's apps field, which getCount,
            // getView and finish() all read.
            HiddenApplicationsActivity.this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is passed in, and its child views are
            // kept in a ViewHolder tag so later binds skip the lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.simple_list_item_checkbox, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.labelView = (TextView) convertView.findViewById(R.id.text1);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.image1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.iconView.setImageBitmap(apps.get(position).icon);
            viewHolder.labelView.setText(apps.get(position).label);
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView labelView;
        }
    }

    /**
     * Adds the hidden flag that loadApps sets and showApps uses to pre-check each row.
     */
    class AppItem extends AppEntry {

        boolean checked;
    }
}
