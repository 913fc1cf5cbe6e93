/*
 * Supplies and handles the action menu shown while a launcher item is dragged. populateActions
 * picks action ids by item type and origin, and getActionColor tints them. onActionClick performs
 * the chosen id: removing the item from its layout and the item database, uninstalling, opening
 * app details, sorting a folder, sharing a store link, editing the icon, or resizing and
 * configuring an app widget. Package and label lookups depend on type: type 0 reads stored fields,
 * type 3 asks the app widget manager, and other types read the component of the item's intent.
 */
package com.dalredor.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ActivityCommunicator;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.drag.DragSource;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.dalredor.launcher.widget.WorkspaceExtrasView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorkspaceActionListener implements WorkspaceExtrasView.ActionListener {
    private LauncherActivity launcher;

    public WorkspaceActionListener(LauncherActivity launcher){
        this.launcher = launcher;
    }

    @Override
    public void populateActions(WorkspaceExtrasView.ActionMenu menu, DragSource source) {

        // A RecyclerView container means the item comes from the drawer's app list. Icon editing
        // is hidden there and removal is ignored.
        boolean fromDrawer = source.getContainer() instanceof RecyclerView;
        LauncherItem item = (LauncherItem) source.getItem();
        // Type 1 has children and gets only sort. For type 5 here, and for type 3 in
        // getItemPackage, the provider is found by getAppWidgetId().
        switch (item.getType()) {
            case 0:
            case 2:
                if(!fromDrawer) menu.addAction(15, R.drawable.ic_icon_edit);
                // Uninstall and share are offered only for packages that are not system apps; info
                // is always offered for these types.
                if (!Utils.isSystemApp(launcher,getItemPackage(item)))
                    menu.addAction(11, R.drawable.ic_trash)
                            .addAction(14, R.drawable.ic_share);
                menu.addAction(12, R.drawable.ic_info);
                break;
            case 3:
                menu.addAction(12, R.drawable.ic_info)
                        .addAction(15, R.drawable.ic_icon_edit);
                if (!Utils.isSystemApp(launcher,getItemPackage(item)))
                    menu.addAction(11, R.drawable.ic_trash);
                break;
            case 1:
                menu.addAction(13, R.drawable.ic_sort);
                break;
            case 5:
                AppWidgetProviderInfo info = launcher.getAppWidgetManager().getAppWidgetInfo(item.getAppWidgetId());
                if (info != null) {
                    // Any resize mode other than none makes the widget resizable.
                    boolean resizeable = info.resizeMode == AppWidgetProviderInfo.RESIZE_BOTH
                            || info.resizeMode == AppWidgetProviderInfo.RESIZE_HORIZONTAL
                            || info.resizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL;
                    if (resizeable) menu.addAction(16, R.drawable.ic_resize);
                    // Configure is offered only when the widget declares a configuration activity.
                    if (info.configure != null) menu.addAction(17, R.drawable.ic_configure);
                }
                break;
        }
        // Remove is added for every type, including drawer items, where onActionClick then ignores
        // it.
        menu.addAction(10, R.drawable.ic_uninstall);
    }

    @Override
    public Integer getActionColor(DragSource source, WorkspaceExtrasView.ActionItem actionItem) {
        Integer color;
        // Remove uses a fixed hover color. Other actions use the item's icon color, where 0
        // means unset and falls back to the theme color.
        if (actionItem.getId() == 10) {
            color = launcher.getResources().getColor(R.color.trash_hover);
        } else {
            color = ((LauncherItem) source.getItem()).getIconColor();
            if (color == 0) {
                color = LauncherPreferences.getThemeColor();
            }
        }
        return color;
    }

    @Override
    public void onActionClick(DragSource source, WorkspaceExtrasView.ActionItem actionItem) {
        ViewGroup container = source.getContainer();
        boolean fromDrawer = container instanceof RecyclerView;
        LauncherItem item = (LauncherItem) source.getItem();
        // Ids handled: 10 removes, 11 uninstalls, 12 opens app details, 13 sorts a folder, 14
        // shares, 15 opens the icon editor, 16 resizes and 17 configures a widget. Unknown ids do
        // nothing.
        switch (actionItem.getId()) {
            case 10:
                if (!fromDrawer)
                    removeItem(container, item);
                break;
            case 11:
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // ACTION_DELETE with a package: URI asks the system to uninstall that package; an
                // empty package from getItemPackage is passed as is.
                intent.setData(Uri.parse("package:" + getItemPackage(item)));
                launcher.startActivity(intent);
                break;
            case 12:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getItemPackage(item)));
                launcher.startActivity(intent);
                break;
            case 13:
                sortFolder(container, item);
                break;
            case 14:
                // The shared text is the store details link for the package, and the subject is
                // the item label.
                String url = "http://play.google.com/store/apps/details?id=" + getItemPackage(item);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getItemLabel(item));
                intent.putExtra(Intent.EXTRA_TEXT, url);
                launcher.startActivity(Intent.createChooser(intent, launcher.getString(R.string.share)));
                break;
            case 15:
                intent = new Intent(launcher, ProviderIconActivity.class);
                // The whole item travels as an extra, so LauncherItem has to be a type that
                // putExtra accepts.
                intent.putExtra("launcher_item", item);
                ActivityCommunicator.launchTargetActivity(launcher, intent);
                break;
            case 16:
                // Only drawer sources use a RecyclerView, so resize assumes the container is a
                // CellLayout.
                CellLayout cellLayout = (CellLayout) container;
                cellLayout.startResize(item.getAppWidgetId(),true);
                break;
            case 17:
                try {
                    intent = new Intent();
                    // A missing provider info or a configure activity that cannot start lands in
                    // the catch and is only logged.
                    intent.setComponent(launcher.getAppWidgetManager().getAppWidgetInfo(item.getAppWidgetId()).configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, item.getAppWidgetId());
                    launcher.startActivity(intent);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Cannot launch appwidget configuration activity: " + e.toString());
                }
                break;
        }
    }

    private void removeItem(ViewGroup container, LauncherItem item) {
        ((CellLayout) container).getAdapter().removeItem(item);
        if (holdsWidgetId(item))
            launcher.deleteWidgetId(item.getAppWidgetId());
        if (item.getType() == 1)
            for (LauncherItem child : item.getChildren())
                if (holdsWidgetId(child)) launcher.deleteWidgetId(child.getAppWidgetId());
        ((LauncherApplication) launcher.getApplication()).getItemDatabase().deleteItem(item);
    }

    /**
     * Items that hold an app widget id: types 3 and 5 always, type 0 only when its widget id
     * is non-zero.
     */
    private boolean holdsWidgetId(LauncherItem item) {
        int type = item.getType();
        // Example: a type 0 item with widget id 0 holds none, while a type 3 item counts even if
        // its id is 0.
        return (type == 0 && item.getAppWidgetId() != 0)
                || type == 3
                || type == 5;
    }

    /**
     * Returns an empty string when there is no widget provider or no component; callers use it
     * unchanged.
     */
    private String getItemPackage(LauncherItem item) {
        String pkg;
        if (item.getType() == 0)
            pkg = item.getPackageName();
        else if (item.getType() == 3) {
            AppWidgetProviderInfo info = launcher.getAppWidgetManager()
                    .getAppWidgetInfo(item.getAppWidgetId());
            // A widget whose provider info is gone yields an empty package.
            pkg = info == null ? "" : info.provider.getPackageName();
        } else {
            ComponentName componentName = item.getIntent().getComponent();
            pkg = componentName != null ? componentName.getPackageName() : "";
        }
        return pkg;
    }

    /**
     * Type 0 uses the stored title. Other types look up the activity label and fall back to the
     * package on any failure, including a null intent or component.
     */
    private String getItemLabel(LauncherItem item) {
        String label;
        if (item.getType() == 0)
            label = item.getTitle();
        else {
            PackageManager pm = launcher.getPackageManager();
            try {
                label = pm.getActivityInfo(item.getIntent().getComponent(),0)
                        .loadLabel(pm).toString();
            } catch (Exception e) {
                label = getItemPackage(item);
            }
        }
        return label;
    }

    private void sortFolder(ViewGroup container, LauncherItem launcherItem) {
        List<LauncherItem> children = launcherItem.getChildren();
        if(children.size() > 0)
            Collections.sort(children, new Comparator<LauncherItem>() {
                @Override
                public int compare(LauncherItem item1, LauncherItem item2) {
                    // Titles are compared upper-cased, so the order ignores case.
                    return item1.getTitle().toUpperCase().compareTo(item2.getTitle().toUpperCase());
                }
            });
        // After sorting, each child's row becomes its new index 0..n-1, so the folder layout
        // follows the sort. The folder is then saved and the adapter notified so the view redraws.
        for (int i = 0; i < children.size(); ++i)
            children.get(i).getCoordinates().setRow(i);
        ((LauncherApplication) launcher.getApplication()).getItemDatabase().saveFolder(launcherItem);
        ((CellLayout) container).getAdapter().notifyDataChanged();
    }
}
