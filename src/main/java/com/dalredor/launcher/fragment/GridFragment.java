/*
 * One home-screen page of the workspace; the position given to newInstance is kept in its
 * arguments and serves as its screen id. Row and column counts come from the grid-size preference,
 * read on attach and again on refresh before the cell layout's adapter is told its data changed.
 * When items finish loading, page 0 on a first launch seeds the secondary default items into the
 * database and shows them. Extra padding for a system bar goes on the edge away from the hotseat.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.os.Bundle;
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

public class GridFragment extends WorkspaceFragment {

    public static GridFragment newInstance(int position) {
        GridFragment fragment = new GridFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fragment tag for a page, e.g. position 2 gives 'grid-fragment-2'.
     */
    public static String tagFor(int position) {
        return "grid-fragment-" + position;
    }

    private final String className = getClass().getCanonicalName();

    private LauncherActivity launcher;

    private Pair<Integer, Integer> gridSize;

    private int position;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        launcher = (LauncherActivity) activity;
        // gridSize.first is the row count and gridSize.second the column count. refresh reads it
        // again.
        gridSize = LauncherPreferences.getGridSize(launcher);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the arguments hold no position.
        position = getArguments().getInt("position", -1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        launcher = null;
    }

    @Override
    protected void refresh() {
        super.refresh();

        // Skipped while detached, since the size lookup needs the activity.
        if (launcher != null) {
            CellLayout layout = getCellLayout();
            gridSize = LauncherPreferences.getGridSize(launcher);
            layout.getAdapter().notifyDataChanged();
        }
    }

    @Override
    public void onDataLoaded(List<LauncherItem> items) {
        super.onDataLoaded(items);
        // Only page 0 seeds. The first-launch flag is cleared only inside the callback, after
        // every item is stored, so until the callback runs a later load of page 0 asks again.
        if (position == 0 && LauncherPreferences.isFirstLaunchGrid()) {
            new DefaultItemProvider(getActivity(), (ItemLoader) getLoader()).loadSecondaryItems(
                    new Callback<List<LauncherItem>>() {
                @Override
                public void onResult(List<LauncherItem> items) {
                    ItemDatabase db = ((LauncherActivity)getActivity()).getItemDatabase();
                    for (LauncherItem item : items)
                        db.insertItem(item, 0);
                    LauncherPreferences.setFirstLaunchGridDone();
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
        // Hotseat on top: the navigation bar height goes to the grid's bottom; hotseat at the
        // bottom: the status bar height goes to its top; any other gravity adds nothing.
        if (hotseatGravity == Gravity.TOP)
            Utils.addPadding(layout,0, 0, 0, Utils.getNavigationBarHeight(launcher));
        else if (hotseatGravity == Gravity.BOTTOM)
            Utils.addPadding(layout,0, Utils.getStatusBarHeight(launcher), 0, 0);
    }

    @Override
    protected int getScreenId() {
        return position;
    }

    @Override
    protected int getRowCount() {
        // Valid only after onAttach has set gridSize.
        return gridSize.first;
    }

    @Override
    protected int getColumnCount() {
        return gridSize.second;
    }

    @Override
    protected int getPaddingHorizontal() {
        return LauncherPreferences.getGridMarginX(launcher);
    }

    @Override
    protected int getPaddingVertical() {
        return LauncherPreferences.getGridMarginY(launcher);
    }

    @Override
    protected int getBackgroundColor() {
        return LauncherPreferences.getGridsColor();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_grid;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "{page n°" + position + "}";
    }
}
