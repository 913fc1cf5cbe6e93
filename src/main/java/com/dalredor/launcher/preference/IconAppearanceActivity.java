/*
 * Edits how icons and labels look in one launcher area: the home grid, the dock or the drawer, as
 * named by the "extra.component" intent extra. onCreate builds the title, resets the preview
 * items, then sets up the font spinner, the scale seek bar and the color swatches. Each of these
 * reads its starting value from preferences under a key derived from the component. The apply
 * methods record a value in a field and restyle the preview children of item_container. onStop
 * writes the three fields back under the same component keys.
 */
package com.dalredor.launcher.preference;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalredor.launcher.R;
import com.dalredor.launcher.ToolbarActivity;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.widget.RoundView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class IconAppearanceActivity extends ToolbarActivity {

    private String component;
    private int fontIndex;
    int iconScale;
    int textColor;
    /**
     * Swatch palette: white, black and dark gray, followed by the theme colors. Each swatch's tag
     * is its index in this list, and the extra "auto" swatch is tagged -1.
     */
    List colors;

    private View.OnClickListener colorClickListener = new ColorSwatchClickListener(this);

    /**
     * Records the color for saving in onStop and recolors every preview label; each child of
     * item_container must contain an icon_text TextView.
     */
    void applyTextColor(int color) {
        textColor = color;
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0; i < container.getChildCount(); i++)
           ((TextView) container.getChildAt(i).findViewById(R.id.icon_text)).setTextColor(color);
    }

    /**
     * Records the index for saving and restyles every preview label. The index refers to the font
     * list after setupFontSpinner has trimmed it.
     */
    void applyFont(int fontIndex) {
        this.fontIndex = fontIndex;
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = (TextView) container.getChildAt(i).findViewById(R.id.icon_text);
            Utils.FontUtils.setFontStyle(tv, fontIndex);
        }
    }

    /**
     * Maps seek bar progress 0..100 to a scale of 0.5..1.5; for example, 50 gives (50+50)/100 =
     * 1.0, the plain icon size. The pixel size is truncated to an int.
     */
    final void applyIconScale(int value) {
        iconScale = value;
        float scale = (value + 50f) / 100;
        float iconSize = getResources().getDimensionPixelSize(R.dimen.home_item_icon_size) * scale;
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i).findViewById(R.id.icon_image);
            view.getLayoutParams().height = (int) iconSize;
            view.getLayoutParams().width = (int) iconSize;
        }
        // The layout params were changed in place rather than through setLayoutParams, so a layout
        // pass has to be requested explicitly.
        findViewById(R.id.item_container).requestLayout();
    }

    /**
     * Gives every preview item the launcher icon, the app name and the shadow text style, so the
     * saved settings are applied to a known starting look.
     */
    private void resetIconPreview() {
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            ImageView image = (ImageView) child.findViewById(R.id.icon_image);
            image.setImageResource(R.mipmap.ic_launcher);
            TextView text = (TextView) child.findViewById(R.id.icon_text);
            text.setText(R.string.app_name);
            text.setTextAppearance(this, R.style.item_text_shadow);
        }
    }

    private void setupFontSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.font_spinner);
        // Copy into a resizable list so entries can be removed
        List<String> fonts = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.fonts)));
        // Pre-Lollipop drops the last two fonts, and pre-JellyBean MR1 drops two more, so the
        // fonts array must keep its newest-platform entries at the end. For example, six entries
        // leave two below JellyBean MR1.
        if (!Utils.isLollipopOrLater()) {
            fonts.remove(fonts.size() - 1);
            fonts.remove(fonts.size() - 1);
        }
        if (!Utils.isJellyBeanMr1OrLater()) {
            fonts.remove(fonts.size() - 1);
            fonts.remove(fonts.size() - 1);
        }
        FontListAdapter adapter = new FontListAdapter(this, fonts);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new FontSelectedListener(this));

        SharedPreferences preferences = LauncherPreferences.getPreferences();
        // The saved index is used directly as a spinner position in the trimmed list.
        fontIndex = preferences.getInt(getFontPrefKey(), 0);
        spinner.setSelection(fontIndex);
    }

    private void setupScaleSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.scale_seekbar);
        // A maximum of 100 matches the 0..100 range that applyIconScale maps to a scale.
        seekBar.setMax(100);
        if (!Utils.isLollipopOrLater()) {
            // Older platforms do not tint the seek bar with the accent color, so its progress and
            // thumb are tinted with the theme color here.
            seekBar.getProgressDrawable().setColorFilter(LauncherPreferences.getThemeColor(), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(LauncherPreferences.getThemeColor(), PorterDuff.Mode.SRC_IN);
        }

        TextView scaleIndicator = (TextView) findViewById(R.id.scale_indicator);
        seekBar.setOnSeekBarChangeListener(new ScaleSeekBarListener(this, scaleIndicator));
        // The listener is attached first, so the restored progress reaches it whenever it differs
        // from the bar's current value.
        iconScale = LauncherPreferences.getScaleForKey(getScalePrefKey());
        seekBar.setProgress(iconScale);
    }

    private void setupColorPicker() {
        ViewGroup colorContainer = (ViewGroup) findViewById(R.id.color_container);
        colors = new LinkedList();
        colors.add(Color.WHITE);
        colors.add(Color.BLACK);
        colors.add(Color.DKGRAY);
        // Missing entries fall back to black; the TypedArray is recycled once it has been read.
        TypedArray colorArray = getResources().obtainTypedArray(R.array.theme_colors);
        for (int i = 0; i < colorArray.length(); i++)
            colors.add(colorArray.getColor(i, Color.BLACK));
        colorArray.recycle();

        // The "auto" swatch shows the current theme color and carries tag -1, which is kept apart
        // from the palette indexes.
        RoundView autoColorView = new RoundView(this);
        autoColorView.setRoundColor(LauncherPreferences.getThemeColor());
        autoColorView.setText(R.string.auto);
        autoColorView.setTag(-1);
        autoColorView.setOnClickListener(colorClickListener);
        autoColorView.setBackgroundDrawable(Utils.getThemeDrawable(this, android.R.attr.selectableItemBackground));
        colorContainer.addView(autoColorView);

        for (int i = 0; i < colors.size(); i++) {
            RoundView colorView = new RoundView(this);
            colorView.setRoundColor((Integer) colors.get(i));
            colorView.setTag(i);
            colorView.setOnClickListener(colorClickListener);
            colorView.setBackgroundDrawable(Utils.getThemeDrawable(this, android.R.attr.selectableItemBackground));
            colorContainer.addView(colorView);
        }

        SharedPreferences preferences = LauncherPreferences.getPreferences();
        // The default is white. Only a non-white color repaints the preview; with white, the
        // labels keep the color set by item_text_shadow.
        textColor = preferences.getInt(getColorPrefKey(), Color.WHITE);
        if (textColor != Color.WHITE) applyTextColor(textColor);
    }

    /**
     * A component outside the three known values leaves the key null, as in the two key methods
     * below.
     */
    private String getScalePrefKey() {
        String prefKey = null;
        switch (component) {
            case "extra.component.grids":
                prefKey = "icon_home_scale";
                break;
            case "extra.component.dock":
                prefKey = "icon_dock_scale";
                break;
            case "extra.component.drawer":
                prefKey = "icon_drawer_scale";
                break;
        }
        return prefKey;
    }

    private String getColorPrefKey() {
        String prefKey = null;
        switch (component) {
            case "extra.component.grids":
                prefKey = "label_home_color";
                break;
            case "extra.component.dock":
                prefKey = "label_dock_color";
                break;
            case "extra.component.drawer":
                prefKey = "label_drawer_color";
                break;
        }
        return prefKey;
    }

    private String getFontPrefKey() {
        String prefKey = null;
        switch (component) {
            case "extra.component.grids":
                prefKey = "label_home_font";
                break;
            case "extra.component.dock":
                prefKey = "label_dock_font";
                break;
            case "extra.component.drawer":
                prefKey = "label_drawer_font";
                break;
        }
        return prefKey;
    }

    /**
     * "grids" gets the home bottom-screen title and "dock" gets the home top-screen title.
     */
    private String buildTitle() {
        String extendedTitle = "";
        switch (component) {
            case "extra.component.grids":
                extendedTitle = getString(R.string.home_bottom_screen_title);
                break;
            case "extra.component.dock":
                extendedTitle = getString(R.string.home_top_screen_title);
                break;
            case "extra.component.drawer":
                extendedTitle = getString(R.string.drawer);
                break;
        }
        return getString(R.string.icon_appearance_title) + ": " + extendedTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_appearance);

        //Get component for which to edit appearance
        component = getIntent().getExtras().getString("extra.component");
        if (component == null) finish();
        // Every setup step below derives its preference keys from component, so component has to
        // be read first.
        setTitle(buildTitle());
        resetIconPreview();
        setupFontSpinner();
        setupScaleSeekBar();
        setupColorPicker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onStop() {
        // All three values are saved whenever the screen stops, so there is no separate confirm
        // step; leaving the screen keeps the edits.
        super.onStop();
        SharedPreferences preferences = LauncherPreferences.getPreferences();
        preferences.edit()
                .putInt(getScalePrefKey(), iconScale)
                .putInt(getFontPrefKey(), fontIndex)
                .putInt(getColorPrefKey(), textColor)
                .apply();
    }
}
