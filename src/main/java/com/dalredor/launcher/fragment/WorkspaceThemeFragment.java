/*
 * Builds the label and icon settings screen: a list whose header holds an auto colour swatch, a
 * labels-hidden checkbox, a font spinner and an icon-scale seek bar, followed by rows of
 * theme-colour swatches. Each header control reads its starting value from the WorkspaceThemeHost
 * activity and writes changes straight back to it. onCreate builds the colour rows, onCreateView
 * builds the list and header, and onViewCreated wires the header controls. A tapped swatch sends
 * its colour to the host as the label colour.
 */
package com.dalredor.launcher.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalredor.common.ArrayUtils;
import com.dalredor.launcher.R;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.preference.WorkspaceThemeHost;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.util.Utils.FontUtils;
import com.dalredor.launcher.view.ItemArrayAdapter;
import com.dalredor.launcher.widget.RoundView;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceThemeFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every control and swatch writes
     * through it.
     */
    private WorkspaceThemeHost listener;
    private LayoutInflater inflater;
    /**
     * Swatch rows shown by colorAdapter: three colours each, followed by one final four-colour
     * row.
     */
    private List<int[]> colorPalettes;
    private int componentType;
    /**
     * Theme colour captured once in onCreate and used to tint the seek bar on older platforms.
     */
    private int currentColor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Bundle.getInt yields 0 when the key is absent; the value 5 hides the labels checkbox.
        componentType = getArguments().getInt("extra_component_type");
        currentColor = LauncherPreferences.getThemeColor();
        colorPalettes = new ArrayList<>();
        int[] themeColors = getResources().getIntArray(R.array.theme_colors);
        // Same grouping as the wallpaper colours screen: from index 4 on, each triple is a row,
        // and triples starting at odd indexes are reversed. A 10-entry array gives [4,5,6] and
        // then [9,8,7].
        for (int i = 4; i < themeColors.length-2; i+=3)
            if (i % 2 == 0)
                colorPalettes.add(new int[]{themeColors[i], themeColors[i + 1], themeColors[i + 2]});
            else
                colorPalettes.add(new int[]{themeColors[i + 2], themeColors[i + 1], themeColors[i]});
        // The first four theme colours always form the last row.
        colorPalettes.add(new int[]{themeColors[0], themeColors[1], themeColors[2], themeColors[3]});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        ListView listView = new ListView(getActivity());
        listView.setAdapter(colorAdapter);
        listView.setDivider(null);
        int dpi15 = Utils.dpToPx(getActivity(), 15);
        listView.setPadding(dpi15, dpi15, dpi15, dpi15);
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Inflated with the list as parent but not attached, so the list supplies its layout
        // params; it holds the controls onViewCreated looks up by id.
        View headerView = inflater.inflate(R.layout.fragment_workspace_theme_1, listView, false);
        RoundView autoRoundView = (RoundView) headerView.findViewById(R.id.textColor_auto);
        autoRoundView.setText(R.string.auto);
        autoRoundView.setRoundColor(LauncherPreferences.getThemeColor());
        autoRoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends -1 instead of a swatch colour for the auto choice.
                listener.setLabelColor(-1);

            }
        });
        listView.addHeaderView(headerView);

        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        if (componentType == 5) {
            checkBox.setVisibility(View.GONE);
        } else {
            // The box is checked before its listener is attached, so setChecked does not call back
            // into the host; the explicit setLabelsHidden then sends the stored value once.
            boolean isIconOnly = listener.isLabelsHidden();
            checkBox.setChecked(isIconOnly);
            listener.setLabelsHidden(isIconOnly);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.setLabelsHidden(isChecked);
                }
            });
        }

        final Spinner spinner = (Spinner) view.findViewById(R.id.font_spinner);
        final List<String> fonts = ArrayUtils.toList(getResources().getStringArray(R.array.fonts));
        // Removing from the end keeps each remaining font's list position equal to its index in
        // the full array, which is the index sent to the host and FontUtils. With eight fonts,
        // Lollipop keeps eight, JELLY_BEAN_MR1 up to Lollipop keeps six, and earlier versions keep
        // four.
        if (!Utils.isLollipopOrLater()) {
            fonts.remove(fonts.size() - 1);
            fonts.remove(fonts.size() - 1);
        }
        if (!Utils.isJellyBeanMr1OrLater()) {
            fonts.remove(fonts.size() - 1);
            fonts.remove(fonts.size() - 1);
        }
        spinner.setAdapter(new ItemArrayAdapter<String>(fonts) {

            @Override
            protected View createView(ViewGroup parent) {
                // The text view is stored in the tag so bindView can reach it without searching.
                View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                view.setTag(view.findViewById(android.R.id.text1));
                return view;
            }

            @Override
            protected void bindView(View view, String item) {
                TextView textView = (TextView) view.getTag();
                textView.setText(item);
                // indexOf returns the first match, so for distinct names the style index equals
                // the list position.
                FontUtils.setFontStyle(textView, fonts.indexOf(item));
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is the font index the host stores and later returns from
                // getLabelFont.
                listener.setLabelFont(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setSelection(listener.getLabelFont());


        SeekBar seekBar = (SeekBar) view.findViewById(R.id.scale_seekbar);
        // Progress 0 to 100 is shown as 50 % to 150 %, so a progress of 30 displays as 80 %.
        seekBar.setMax(100);
        if (!Utils.isLollipopOrLater()) {
            // Before Lollipop the bar and thumb are tinted by hand with the theme colour.
            seekBar.getProgressDrawable().setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView indicatorTextView = (TextView) view.findViewById(R.id.scale_indicator);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.setIconScale(progress);
                // %% prints a literal percent sign after the number.
                indicatorTextView.setText(String.format("%d %%", progress + 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener, so a stored value other than 0 fires onProgressChanged, which
        // pushes the value to the host and fills the indicator.
        seekBar.setProgress(listener.getIconScale());

    }

    /**
     * Adapter over colorPalettes with a single view type; each row is a LinearLayout of RoundView
     * swatches.
     */
    private final BaseAdapter colorAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return colorPalettes.size();
        }

        @Override
        public Object getItem(int position) {
            return colorsAt(position);
        }

        public int[] colorsAt(int position) {
            return colorPalettes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Any recycled view that is not a LinearLayout is replaced by a fresh row with three
            // swatches.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                convertView = new LinearLayout(getActivity());
                convertView.setMinimumHeight(Utils.dpToPx(getActivity(), 25));
                for (int i = 0; i < 3; i++) {
                    ((ViewGroup) convertView).addView(createSwatchView());
                }
            }
            LinearLayout layout = (LinearLayout) convertView;
            int[] colors = colorsAt(position);
            // The four-colour row gains a fourth swatch, and a reused four-swatch row drops back
            // to three.
            if (layout.getChildCount() > colors.length)
                layout.removeViews(colors.length, layout.getChildCount() - colors.length);
            while (layout.getChildCount() < colors.length) {
                layout.addView(createSwatchView());
            }
            for (int i = 0; i < colors.length; i++) {
                RoundView swatchView = (RoundView) layout.getChildAt(i);
                swatchView.setRoundColor(colors[i]);
            }
            // Odd positions align left and even ones right, so rows alternate sides.
            layout.setGravity(position % 2 != 0 ? Gravity.LEFT : Gravity.RIGHT);
            return convertView;
        }

        // Each swatch shares colorClickListener and takes an equal share of the row's spare width.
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
            // Sends the colour the swatch currently shows as the label colour.
            if (v instanceof RoundView)
                listener.setLabelColor(((RoundView) v).getRoundColor());
        }
    };

}
