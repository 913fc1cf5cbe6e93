/*
 * The dock of the workspace, stored under the fixed screen id 50 and sized by the hotseat-size
 * preference, which is read on attach and again on refresh. When its items load on a first launch,
 * it seeds the primary default items into the database and shows them. Padding for a system bar
 * goes on the edge where the dock sits.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.util.Pair;
import android.view.Gravity;

import com.dalredor.common.Callback;
import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.DefaultItemProvider;
import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.data.ItemLoader;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.celllayout.CellLayout;

import java.util.List;

public class HotseatFragment extends WorkspaceFragment {

    private LauncherActivity launcher;

    private Pair<Integer, Integer> gridSize;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        launcher = (LauncherActivity) activity;
        // gridSize.first is the row count and gridSize.second the column count.
        gridSize = LauncherPreferences.getHotseatSize(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        launcher = null;
    }

    @Override
    protected void refresh() {
        super.refresh();

        if (launcher != null) {
            CellLayout layout = getCellLayout();
            gridSize = LauncherPreferences.getHotseatSize(launcher);
            layout.getAdapter().notifyDataChanged();
        }
    }

    @Override
    public void onDataLoaded(List<LauncherItem> items) {
        super.onDataLoaded(items);
        // The flag is cleared only in the callback, after every item is stored, so a load that
        // finishes before then asks for the defaults again.
        if (LauncherPreferences.isFirstLaunchHotseat()) {
            new DefaultItemProvider(getActivity(), (ItemLoader) getLoader()).loadPrimaryItems(
                    new Callback<List<LauncherItem>>() {
                @Override
                public void onResult(List<LauncherItem> items) {
                    ItemDatabase db = ((LauncherActivity) getActivity()).getItemDatabase();
                    for (LauncherItem item : items)
                        db.insertItem(item, 50);
                    LauncherPreferences.setFirstLaunchHotseatDone();
                    updateItems(items);
                }
            });
        }
    }

    @Override
    protected void applyLayoutStyle() {
        super.applyLayoutStyle();

        CellLayout layout = getCellLayout();

        int hotseatGravity = LauncherPreferences.getHotseatGravity();
        // Bottom gravity adds the navigation bar height below the dock, top gravity the status bar
        // height above it, other values nothing; GridFragment does the opposite.
        if (hotseatGravity == Gravity.BOTTOM)
            Utils.addPadding(layout,0, 0, 0, Utils.getNavigationBarHeight(launcher));
        else if (hotseatGravity == Gravity.TOP)
            Utils.addPadding(layout,0, Utils.getStatusBarHeight(launcher), 0, 0);
    }

    @Override
    protected int getScreenId() {
        // A constant 50, unlike the per-page ids of GridFragment.
        return 50;
    }

    @Override
    protected int getRowCount() {
        return gridSize.first;
    }

    @Override
    protected int getColumnCount() {
        return gridSize.second;
    }

    @Override
    protected int getPaddingHorizontal() {
        return LauncherPreferences.getDockMarginX(launcher);
    }

    @Override
    protected int getPaddingVertical() {
        return LauncherPreferences.getDockMarginY(launcher);
    }

    @Override
    protected int getBackgroundColor() {
        return LauncherPreferences.getHotseatColor();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_hotseat;
    }
}
