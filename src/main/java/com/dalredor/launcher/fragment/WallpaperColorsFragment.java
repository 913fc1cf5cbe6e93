/*
 * Shows a scrolling list of section titles and colour swatches, from which the user picks a
 * background colour that is passed to the hosting activity through WorkspaceThemeHost. The items
 * list mixes String titles and int[] rows. onCreate fills it with two titles and the theme-colour
 * rows. Once the view exists, an AsyncTask extracts Palette colours from the current wallpaper and
 * splices them in below the first title. The adapter reads items directly, drawing each String as
 * a title row and each int[] as a row of tappable RoundView swatches whose colour is sent to the
 * host.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.common.Callback;
import com.dalredor.launcher.R;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.preference.WorkspaceThemeHost;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.widget.RoundView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WallpaperColorsFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; both click handlers forward their
     * colour to it.
     */
    private WorkspaceThemeHost listener;
    /**
     * Ordered rows shown by the adapter: String entries are titles and int[] entries are swatch
     * rows of one to four colours.
     */
    private List<Object> items;
    private LayoutInflater inflater;
    /**
     * Read from the fragment arguments; the value 5 suppresses the none header in onCreateView.
     */
    private int componentType;

    public WallpaperColorsFragment() {
        items = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // WorkspaceThemeHost.
        listener = (WorkspaceThemeHost) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        inflater = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, and Bundle.getInt yields 0 when the key is absent.
        componentType = getArguments().getInt("extra_component_type");
        int[] themeColors = getResources().getIntArray(R.array.theme_colors);
        // Index 0 is the wallpaper title and index 1 the default title; onResult relies on this
        // order to put wallpaper rows between them.
        items.add(getString(R.string.colors_wallpaper));
        items.add(getString(R.string.colors_default));
        // From index 4 on, each triple becomes one row, and triples starting at odd indexes are
        // stored reversed. A 13-entry array gives [4,5,6], then [9,8,7] from i = 7, then
        // [10,11,12] from i = 10.
        for (int i = 4; i < themeColors.length - 2; i += 3)
            if (i % 2 == 0)
                items.add(new int[]{themeColors[i], themeColors[i + 1], themeColors[i + 2]});
            else
                items.add(new int[]{themeColors[i + 2], themeColors[i + 1], themeColors[i]});
        // The first four theme colours form the last row, the only one with four swatches.
        items.add(new int[]{themeColors[0], themeColors[1], themeColors[2], themeColors[3]});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so getView can inflate title rows; onDetach clears it again.
        this.inflater = inflater;

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setDivider(null);
        int dpi15 = Utils.dpToPx(getActivity(), 15);
        listView.setPadding(dpi15, dpi15, dpi15, dpi15);
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        // A transparent selector means tapping a row draws no highlight behind its swatches.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // For any type but 5, a centred header above the list offers a none choice.
        if (componentType != 5) {
            RoundView noneRoundView = new RoundView(getActivity());
            noneRoundView.setText(R.string.none);
            noneRoundView.setRoundColor(LauncherPreferences.getThemeColor());
            noneRoundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends -1 instead of a swatch colour; this is the same int the wallpaper task
                    // strips from its results.
                    listener.setBackgroundColor(-1);
                }
            });
            FrameLayout frameLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER;
            frameLayout.addView(noneRoundView, frameParams);
            listView.addHeaderView(frameLayout);
        }

        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
        // Palette extraction runs off the main thread, while the callback runs from onPostExecute
        // on the main thread, so it may change items and notify the adapter directly.
        new WallpaperColorsTask(new Callback<LinkedList<Integer>>() {
            @Override
            public void onResult(LinkedList<Integer> result) {
                // Wallpaper colors go right after the wallpaper title, in place of the rows an
                // earlier view of this fragment inserted.
                int pos = 1;
                while (!(items.get(pos) instanceof String))
                    items.remove(pos);
                // Splits the colours into rows of at most three, in order. Seven colours give rows
                // of 3, 3 and 1 at indexes 1, 2 and 3, pushing the default title to index 4.
                while (result.size() > 0) {
                    int size = Math.min(result.size(), 3);
                    int[] array = new int[size];
                    for (int j = 0; j < size; j++)
                        array[j] = result.pollFirst();
                    items.add(pos++, array);
                }
                // Goes through the overridden notifyDataSetChanged, so the cached title positions
                // are dropped before the list redraws.
                adapter.notifyDataSetChanged();
            }
        }).execute(wallpaperManager);

    }

    /**
     * Adapter over items with two view types: type 0 for String titles and type 1 for int[] colour
     * rows.
     */
    private final BaseAdapter adapter = new BaseAdapter() {

        // Cached indexes of String entries, rebuilt lazily by getItemViewType after
        // notifyDataSetChanged sets it to null.
        private List<Integer> titlePositions;

        @Override
        public void notifyDataSetChanged() { // We want titlePositions to be recalculated
            titlePositions = null;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (titlePositions == null)
                titlePositions = findTitlePositions();
            return titlePositions.contains(position) ? 0 : 1;
        }

        // Linear scan over items; with three wallpaper rows the result is [0, 4].
        private List<Integer> findTitlePositions() {
            List<Integer> positions = new LinkedList<>();
            for (int i = 0 ; i < getCount(); i++)
                if (getItem(i) instanceof String)
                    positions.add(i);
            return positions;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
                case 1: // Colors
                    // Only a LinearLayout can be reused as a colour row; any other recycled view
                    // is replaced by a fresh row holding three swatches.
                    if (convertView == null || !(convertView instanceof LinearLayout)) {
                        convertView = new LinearLayout(getActivity());
                        convertView.setMinimumHeight(Utils.dpToPx(getActivity(), 25));
                        for (int i = 0; i < 3; i++) {
                            ((ViewGroup) convertView).addView(createSwatchView());
                        }
                    }
                    LinearLayout layout = (LinearLayout) convertView;
                    int[] colors = (int[]) getItem(position);
                    // Fits the reused row to this entry: a three-swatch row reused for a single
                    // wallpaper colour loses two swatches, and one reused for the four-colour row
                    // gains one.
                    if (layout.getChildCount() > colors.length)
                        layout.removeViews(colors.length, layout.getChildCount() - colors.length);
                    while (layout.getChildCount() < colors.length) {
                        layout.addView(createSwatchView());
                    }
                    for (int i = 0; i < colors.length; i++) {
                        RoundView swatchView = (RoundView) layout.getChildAt(i);
                        swatchView.setRoundColor(colors[i]);
                    }
                    // Odd positions align left and even ones right, so consecutive rows alternate
                    // sides.
                    layout.setGravity(position % 2 != 0 ? Gravity.LEFT : Gravity.RIGHT);
                    break;
                case 0: // Title
                    // A recycled view that is not a TextView is discarded and a title row is
                    // inflated instead.
                    if (convertView == null || !(convertView instanceof TextView)) {
                        convertView = inflater.inflate(R.layout.title_item_workspace_theme, parent, false);
                    }
                    ((TextView)convertView).setText((String) getItem(position));
                    break;
            }
            return convertView;
        }

        // All swatches share colorClickListener and have weight 1, so they split a row's spare
        // width equally.
        private View createSwatchView() {
            RoundView roundView = new RoundView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            roundView.setOnClickListener(colorClickListener);
            roundView.setLayoutParams(params);
            return roundView;
        }
    };

    private final View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the colour back from the tapped view, so whatever getView last set is what
            // gets sent.
            if (v instanceof RoundView)
                listener.setBackgroundColor(((RoundView) v).getRoundColor());
        }
    };

    /**
     * Static, so it holds no implicit reference to the fragment; its only link back is the
     * callback.
     */
    private static class WallpaperColorsTask extends AsyncTask<WallpaperManager, Void, LinkedList<Integer>> {

        private Callback<LinkedList<Integer>> callback;

        WallpaperColorsTask(Callback<LinkedList<Integer>> callback) {
            this.callback = callback;
        }

        @Override
        protected LinkedList<Integer> doInBackground(WallpaperManager... params) {
            // Only the first WallpaperManager passed to execute is used.
            WallpaperManager wallpaperManager = params[0];
            // Colors are taken from six swatch getters in a fixed order, skipping any that are
            // null. Only when all six are null are all swatches from getSwatches() used instead.
            Drawable drawable = wallpaperManager.getDrawable();
            // Without a wallpaper picture there are no wallpaper colours.
            if (drawable == null)
                return new LinkedList<>();
            // Palette works on a Bitmap, so the wallpaper drawable is converted first.
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            LinkedList<Integer> colors = new LinkedList<>();
            // generate() runs synchronously, which is why this work sits in doInBackground.
            Palette palette = Palette.from(bitmap).generate();
            Palette.Swatch swatch = palette.getVibrantSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            swatch = palette.getLightVibrantSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            swatch = palette.getDarkVibrantSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            swatch = palette.getMutedSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            swatch = palette.getLightMutedSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            swatch = palette.getDarkMutedSwatch();
            if (swatch != null)
                colors.add(swatch.getRgb());
            if (colors.size() == 0)
                for (Palette.Swatch swatchX : palette.getSwatches())
                    colors.add(swatchX.getRgb());

            Iterator<Integer> itColors = colors.iterator();
            while (itColors.hasNext()) // Remove white
                if (itColors.next() == -1)
                    itColors.remove();
            return colors;
        }

        @Override
        protected void onPostExecute(LinkedList<Integer> colors) {
            super.onPostExecute(colors);
            // Runs on the main thread after doInBackground; the callback consumes the list by
            // polling it empty.
            callback.onResult(colors);
        }
    }

}
