/*
 * Shows the installed apps as a sectioned, searchable drawer. The inherited loader hands the app
 * list to onDataLoaded, which installs a new DrawerAdapter, while a reset removes the adapter and
 * shows the progress bar. preferenceListener copies the drawer preferences into fields at onCreate
 * and on each settings change, and reapplies them when a view exists. Queries from the floating
 * search bar go to the adapter's filter, which rebuilds the header and app sections; a click
 * launches the tagged app and a long press starts a drag.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.AppEntry;
import com.dalredor.launcher.data.AppListLoader;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.drag.DragHelper;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DrawerFragment extends BaseLoaderFragment<List<AppEntry>> {

    /**
     * True picks the list item layout and LinearSLM sections, false the grid layout and GridSLM.
     */
    private boolean listMode;
    private float iconScale;
    private int labelFont;
    private int backgroundColor;
    private int headerColor;
    private int textColor;

    private LauncherActivity activity;
    private LayoutInflater inflater;

    private View progressBar;
    private RecyclerView recyclerView;
    private FloatingSearchView searchView;

    /**
     * Registered in onCreate and removed in onDestroy; headerColor is always the contrast colour
     * of the drawer background, and a label colour of -1 is resolved later in ItemHolder.
     */
    private final Task preferenceListener = new Task() {
        @Override
        public void run() {
            listMode = LauncherPreferences.isDrawerLayoutAlt();
            iconScale = LauncherPreferences.getDrawerIconScale();
            labelFont = LauncherPreferences.getDrawerLabelFont();
            textColor = LauncherPreferences.getDrawerLabelColor();

            backgroundColor = LauncherPreferences.getDrawerColor(activity);
            headerColor = ColorUtils.getContrastColor(backgroundColor);
            View view = getView();
            if (view != null) {
                // A white drawer colour is drawn as transparent, so whatever lies behind the
                // fragment shows through; onViewCreated applies the same rule.
                view.setBackgroundColor(backgroundColor == Color.WHITE ? Color.TRANSPARENT : backgroundColor);
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    DrawerAdapter adapter = (DrawerAdapter) recyclerView.getAdapter();
                    adapter.setHeaderColor(headerColor);
                    // Set again, not just notified: item holders take colour, scale and font
                    // only when they are created, and notifying would reuse the old ones.
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a LauncherActivity or this cast throws; its inflater is kept for
        // building drawer rows.
        this.activity = (LauncherActivity) activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.registerSettingsListener(preferenceListener);
        // Runs immediately so the fields hold values before onCreateView reads them; getView is
        // still null here, so nothing is drawn yet.
        preferenceListener.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterSettingsListener(preferenceListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        progressBar = view.findViewById(R.id.drawer_progressbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.drawer_recyclerView);
        // Top padding grows by the search bar height so the first row starts below the floating
        // bar; left, right and bottom padding are set to 0.
        recyclerView.setPadding(0,
                recyclerView.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.drawer_search_bar_height), 0, 0);
        // The superslim LayoutManager lays out each section with the SLM that bindViewHolder sets
        // on every row.
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));
        searchView = (FloatingSearchView) view.findViewById(R.id.floating_search_view);
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // No adapter exists while the list loads, so a query typed then is not applied.
                Filterable adapter = (Filterable) recyclerView.getAdapter();
                if (adapter != null) adapter.getFilter().filter(newQuery);
            }
        });
        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // activity is null after onDetach, so a late menu click is dropped.
                if (activity != null)
                    activity.onOptionsItemSelected(item);
            }
        });
        // When isKitKatOrLater and hasSoftNavigationBar both hold, the navigation bar height is
        // added to the bottom padding, keeping the last row clear of the bar.
        if (Utils.isKitKatOrLater() && Utils.hasSoftNavigationBar(activity))
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), recyclerView.getPaddingBottom() +
                            Utils.getNavigationBarHeight(activity));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(backgroundColor == Color.WHITE ? Color.TRANSPARENT : backgroundColor);
    }

    /**
     * Empties the query, drops its focus and filters with an empty string, which matches every app
     * and removes highlighting; it needs the view created, as it uses searchView and recyclerView.
     */
    public void resetSearch() {
        searchView.clearQuery();
        searchView.clearSearchFocus();
        Filterable adapter = (Filterable) recyclerView.getAdapter();
        if (adapter != null)
            adapter.getFilter().filter("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With recyclerView null, showItems and showLoading do nothing until a new view is made.
        recyclerView = null;
        progressBar = null;
    }

    @Override
    public Loader<List<AppEntry>> createLoader() {
        return new AppListLoader(getActivity());
    }

    @Override
    public void onDataLoaded(List<AppEntry> data) {
        showItems(data);
    }

    @Override
    public void onDataReset() {
        showLoading();
    }

    public void onUpdate() {}

    /**
     * Each load gets a fresh adapter, which rereads the column count and starts unfiltered with no
     * highlight.
     */
    private void showItems(List<AppEntry> apps) {
        if (recyclerView != null) {
            recyclerView.setAdapter(new DrawerAdapter(apps, headerColor));
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * allItems keeps the whole loaded list for filtering, visibleItems the current match set, and
     * sections the flat rows the RecyclerView shows, with a header entry before each letter group;
     * view type 1 is a header and 2 an app.
     */
    private class DrawerAdapter extends RecyclerView.Adapter implements Filterable {

        private List<AppEntry> visibleItems;
        private List<AppEntry> allItems;
        private List<DrawerEntry> sections = new LinkedList<>();
        private int headerColor;
        private int columnCount;

        private String filterText;
        private Filter filter;

        DrawerAdapter(List<AppEntry> apps, int headerColor) {
            this.headerColor = headerColor;
            int defaultColumnCount = getResources().getInteger(R.integer.drawer_default_column_count);
            // The stored column count wins; the integer resource is only the default.
            columnCount = LauncherPreferences.getPreferences().getInt("drawer_column_count", defaultColumnCount);
            allItems = apps;
            buildSections(apps);
        }

        void setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
        }

        @Override
        public Filter getFilter() {
            // One filter for the adapter, so a newer query replaces an older one still pending.
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence filterText) {
                    List<AppEntry> filteredList = new ArrayList<>();
                    // Runs off the UI thread; matching is a case-insensitive substring test of
                    // each label in the full list, so an empty query matches every app.
                    String filter = filterText.toString().toUpperCase();
                    for (AppEntry app : allItems) {
                        if (app.label.toUpperCase().contains(filter))
                            filteredList.add(app);
                    }
                    FilterResults results = new FilterResults();
                    results.count = filteredList.size();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread; an empty query sets filterText to null so highlight
                    // adds no span, else it is kept uppercased to match the uppercased labels.
                    filterText = charSequence.length() == 0 ? null : charSequence.toString().toUpperCase();
                    buildSections((List<AppEntry>) filterResults.values);
                    DrawerAdapter.this.notifyDataSetChanged();
                }
            };
            return filter;
        }

        /**
         * Highlights the first case-insensitive match of the query. Example: query 'MA' on 'Gmail'
         * finds index 1 in 'GMAIL', so the span covers 'ma' from 1 to 3.
         */
        private Spannable highlight(String s) {
            Spannable span = Spannable.Factory.getInstance().newSpannable(s);
            if (filterText != null) {
                int start = s.toUpperCase().indexOf(filterText);
                span.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.colorAccented)),
                        start, start + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return span;
        }

        // Adds a header entry before each new first letter; labels not starting with a letter get one '#' header
        private void buildSections(List<AppEntry> items) {
            // Worked example: 'Alarm', 'Browser', '1Tap', '9Lives' give rows A header 0, Alarm 1,
            // B header 2, Browser 3, # header 4, 1Tap 5, 9Lives 6; both digit labels share the #
            // section, whose sectionStart is 4.
            visibleItems = items;
            sections.clear();
            Character lastIndex = null;
            boolean sharpSectionAdded = false;
            int sectionStartPosition = 0;
            for (int i = 0 ; i < items.size() ; i++) {
                AppEntry info = items.get(i);
                // An empty label yields null, which is not a letter and so falls into the '#'
                // group.
                Character newIndex = info.label.length() != 0 ? info.label.toUpperCase().charAt(0) : null;
                boolean isLetter = newIndex != null && Character.isLetter(newIndex);
                // The same first letter as the previous row keeps the current section; null never
                // counts as unchanged.
                boolean charNotChanged = newIndex != null && newIndex.equals(lastIndex);
                if (!charNotChanged && (isLetter || !sharpSectionAdded)) {
                    // The header's own index in sections, which the later entries of this group
                    // copy as sectionStart.
                    sectionStartPosition = sections.size();
                    if (!isLetter) {
                        newIndex = '#';
                        sharpSectionAdded = true;
                    }
                    lastIndex = newIndex;
                    DrawerEntry section = new DrawerEntry();
                    section.header = String.valueOf(newIndex);
                    section.sectionStart = sectionStartPosition;
                    sections.add(section);
                }

                DrawerEntry entry = new DrawerEntry();
                entry.info = info;
                entry.sectionStart = sectionStartPosition;
                // Index into visibleItems, not into sections, so the click handlers can look the
                // app up with getItem.
                entry.position = i;
                sections.add(entry);
            }
        }

        public AppEntry getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ItemHolder) holder, position);
        }

        /**
         * Only types 1 and 2 occur; app views get the shared click and long-click listeners once,
         * here, not on every bind.
         */
        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 1:
                    view = inflater.inflate(R.layout.drawer_header_item, parent, false);
                    break;
                case 2:
                    view = inflater.inflate(listMode ? R.layout.drawer_item_list : R.layout.drawer_item_grid,
                            parent, false);
                    view.setOnClickListener(itemClickListener);
                    view.setOnLongClickListener(itemLongClickListener);
                    break;
            }
            return new ItemHolder(view, viewType);
        }

        public void bindViewHolder(ItemHolder holder, int position) {
            DrawerEntry entry = getEntry(position);
            holder.bind(entry);
            if (holder.getItemViewType() == 2) {
                // The tag is the visibleItems index the click listeners read; header views are
                // never tagged.
                holder.itemView.setTag(entry.position);
            }
            // Every row, header or app, gets section params: list or grid SLM, the column count
            // and the adapter position of its section's header.
            GridSLM.LayoutParams layoutParams = GridSLM.LayoutParams
                    .from(holder.itemView.getLayoutParams());
            layoutParams.setSlm(listMode ? LinearSLM.ID : GridSLM.ID);
            layoutParams.setNumColumns(columnCount);
            layoutParams.setFirstPosition(entry.sectionStart);
            holder.itemView.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        private DrawerEntry getEntry(int position) {
            return sections.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return getEntry(position).isHeader() ? 1 : 2;
        }


        /**
         * Either a header (header set, info null) or an app (info set); sectionStart is its
         * header's adapter position and position the app's index in visibleItems.
         */
        private class DrawerEntry {

            AppEntry info;
            String header;
            int sectionStart;
            int position;

            boolean isHeader() {
                return info == null && header != null;
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            private TextView labelView;
            private ImageView iconView;

            ItemHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 2) {
                    labelView = (TextView) itemView.findViewById(R.id.icon_text);
                    iconView = (ImageView) itemView.findViewById(R.id.icon_image);

                    // Icon size is the workspace icon dimension scaled and truncated, e.g. 48 px
                    // at scale 1.5 gives 72 px.
                    int iconSize = (int) (activity.getResources()
                            .getDimensionPixelSize(R.dimen.workspace_item_icon_size) * iconScale);
                    ViewGroup.LayoutParams params = iconView.getLayoutParams();
                    params.width = iconSize;
                    params.height = iconSize;

                    // -1 means the label color follows the background
                    if (textColor == -1)
                        labelView.setTextColor(ColorUtils.getContrastColor(backgroundColor));
                    else
                        labelView.setTextColor(textColor);
                    Utils.FontUtils.setFontStyle(labelView, labelFont);
                }
            }

            void bind(DrawerEntry entry) {
                switch (getItemViewType()) {
                    // headerColor is read at bind time, so a colour passed to setHeaderColor shows
                    // on every header bound after it.
                    case 1:
                        ((TextView) itemView).setText(entry.header);
                        ((TextView) itemView).setTextColor(headerColor);
                        break;
                    case 2:
                        labelView.setText(highlight(entry.info.label));
                        iconView.setImageBitmap(entry.info.icon);
                        break;
                }
            }

        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only app views carry this listener, and each of them is tagged in bindViewHolder.
            if (v.getTag() != null) {

                int position = (int) v.getTag();

                DrawerAdapter adapter = (DrawerAdapter) recyclerView.getAdapter();

                // The position indexes the current, possibly filtered, visible list.
                ComponentName component = adapter.getItem(position).component;
                Intent intent = activity.createLaunchIntent(component);
                // The drawer closes only if the launch did not throw; a missing activity shows the
                // not-installed toast and a NullPointerException the generic error.
                try {
                    activity.startActivity(intent);
                    activity.closeDrawer();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity,
                            R.string.app_not_installed,
                            Toast.LENGTH_SHORT).show();
                } catch (NullPointerException ex) {
                    Toast.makeText(activity,
                            R.string.error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            int position = (Integer) view.getTag();
            DrawerAdapter adapter = (DrawerAdapter) recyclerView.getAdapter();

            // The drawer is closed before the drag starts; DragHelper gets the RecyclerView, the
            // app and its icon view.
            activity.closeDrawer();
            
            View dragView = view.findViewById(R.id.icon_image);
            DragHelper.startDrag(recyclerView, adapter.getItem(position), dragView);

            return true;
        }
    };

}
