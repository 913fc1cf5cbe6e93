/*
 * Shows the launcher's app drawer as a RecyclerView under a lazily built header that holds an
 * overflow menu button. Theme values are read from AppPreferences into fields by onThemeChanged,
 * which runs once on attach and again whenever the activity calls it as a registered
 * ThemeListener; those cached values then color the root view, the header button and the adapter.
 * The activity supplies the app list through showApps, which replaces the adapter and hides the
 * progress bar, but only while the view exists.
 */
package com.dalredor.launcher.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.ThemeListener;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.DeviceUtils;
import com.dalredor.launcher.preference.AppPreferences;
import com.dalredor.launcher.widget.ActivityOptionMenuButton;
import com.recycler.layout.DrawerLayoutManager;

import java.util.List;

public class DrawerFragment extends Fragment implements ThemeListener {

    /**
     * Set in onAttach and cleared in onDetach; onThemeChanged needs it to read the background
     * color.
     */
    LauncherActivity activity;

    RecyclerView recyclerView;

    private View progressBar;

    private View header;

    LayoutInflater layoutInflater;

    /**
     * These package-visible fields cache preference values and are refreshed together by
     * onThemeChanged.
     */
    boolean isDark;

    int columnCount;

    int backgroundColor;

    /**
     * Contrast color of backgroundColor, used to tint the overflow button and handed to each new
     * adapter.
     */
    private int iconColor;

    int iconPadding;

    float iconScale;

    /**
     * Each listener is created once per fragment and holds this fragment.
     */
    View.OnClickListener clickListener = new ItemClickListener(this);

    View.OnLongClickListener longClickListener = new ItemLongClickListener(this);

    /**
     * The header is inflated only on the first call and cached; later calls return that same view
     * whatever container is passed. Its button tint comes from backgroundColor at creation, and
     * onThemeChanged retints it afterwards.
     */
    private View createHeader(ViewGroup container) {
        if (header == null) {
            header = layoutInflater.inflate(R.layout.drawer_header, container, false);
            final ActivityOptionMenuButton overflowMenuButton = (ActivityOptionMenuButton) header.findViewById(R.id.drawer_overflow);
            overflowMenuButton.setColorFilter(ColorUtils.getContrastColor(backgroundColor), PorterDuff.Mode.SRC_IN);
        }
        return header;
    }

    @Override
    public void onThemeChanged() {
        isDark = AppPreferences.isDarkTheme();
        iconScale = AppPreferences.getIconScale();
        columnCount = AppPreferences.getColumnCount();
        iconPadding = AppPreferences.getIconPadding();
        // backgroundColor must be read before the next line, since iconColor is derived from it.
        backgroundColor = AppPreferences.getBackgroundColor(activity);
        iconColor = ColorUtils.getContrastColor(backgroundColor);

        // getView is null before onCreateView and after the view is destroyed; onViewCreated
        // applies the color in that case.
        View root = getView();
        if (root != null) root.setBackgroundColor(backgroundColor);

        if (header != null) {
            ActivityOptionMenuButton overflowMenuButton = (ActivityOptionMenuButton) header.findViewById(R.id.drawer_overflow);
            overflowMenuButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The existing adapter is recolored and refreshed in place, so the loaded list is kept.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            AppsAdapter adapter = (AppsAdapter) recyclerView.getAdapter();
            adapter.setIconColor(iconColor);
            adapter.refresh();
        }
    }

    /**
     * Each call builds a fresh adapter with the current iconColor. If the view does not exist yet,
     * the list is dropped rather than stored.
     */
    public void showApps(List items) {
        if (recyclerView != null) {
            AppsAdapter adapter = new AppsAdapter(this, items, iconColor);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void dismissOverflowMenu() {
        if (header != null) {
            ActivityOptionMenuButton overflowMenuButton = (ActivityOptionMenuButton) header.findViewById(R.id.drawer_overflow);
            overflowMenuButton.dismiss();
        }
    }

    /*
     * LifeCycle management
     * */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = ((LauncherActivity) activity);
        layoutInflater = activity.getLayoutInflater();

        // Registering and then calling onThemeChanged fills every cached field before onCreateView
        // runs. The activity field must be assigned first because the background color lookup uses
        // it.
        this.activity.registerThemeListener(this);

        onThemeChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drawer, container, false);
        progressBar = root.findViewById(R.id.drawer_progressbar);
        recyclerView = (RecyclerView) root.findViewById(R.id.drawer_recyclerView);
        RecyclerView.LayoutManager layoutManager = new DrawerLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // With a translucent navigation bar the list would draw under it, so the bottom padding
        // grows by the bar height to let the last row scroll clear.
        if (DeviceUtils.supportsTranslucentNavBar() && DeviceUtils.hasNavigationBar(activity)) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(),
                    recyclerView.getPaddingBottom() + DeviceUtils.getNavigationBarHeight(activity));
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases view references so that showApps and onThemeChanged, which check for null, skip
        // work while no view exists.
        recyclerView = null;
        progressBar = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The theme was applied in onAttach before any view existed, so the background is set
        // here.
        view.setBackgroundColor(backgroundColor);
    }
}
