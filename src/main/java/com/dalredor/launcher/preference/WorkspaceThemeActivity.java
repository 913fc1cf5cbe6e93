/*
 * Lets the user edit how one launcher component looks, covering icon scale, label font, label
 * colour, hidden labels and background, with a live preview of two sample items. The
 * extra_component_type intent extra names the component; it picks the preference key for each
 * setting and is passed on to both pager fragments. The settings are held in fields, and the
 * WorkspaceThemeHost setters change them and apply them to the preview at once. Only the apply
 * menu item writes them to shared preferences, while the up button leaves without saving. A
 * one-time tip pointing at the apply item is shown on resume until it is dismissed.
 */
package com.dalredor.launcher.preference;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalredor.showcase.MenuItemTarget;
import com.dalredor.showcase.builder.ShowcaseBuilder;
import com.dalredor.showcase.ShowcaseView;
import com.dalredor.launcher.R;
import com.dalredor.launcher.fragment.WallpaperColorsFragment;
import com.dalredor.launcher.fragment.WorkspaceThemeFragment;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.ViewPagerFragmentAdapter;
import com.dalredor.launcher.widget.SlidingTabView;

public class WorkspaceThemeActivity extends AppCompatActivity implements WorkspaceThemeHost {

    /**
     * Id of the apply menu item; the tip also uses it to find that item on screen.
     */
    private final static int MENU_ID_SAVE = 165;

    /**
     * Set to 5, 7 or 8 by the caller, or -1 when the extra is missing, in which case onCreate
     * finishes.
     */
    private int componentType;

    /**
     * The frame holding the preview; its background shows backgroundColor.
     */
    private View previewView;

    /**
     * Pending values that the host setters edit and only the apply item saves.
     */
    private boolean labelsHidden;
    private int labelFont;
    private int iconScale;
    private int labelColor;
    private int backgroundColor;

    /**
     * Defaults for the chosen component, used when nothing is stored yet.
     */
    private int defaultLabelFont;
    private boolean defaultLabelsHidden;
    private int defaultColor;

    private SharedPreferences preferences;

    /**
     * Two tabs: appearance first, background colours second. Each fragment receives the component
     * type in its arguments. Fragments are created only after onCreate has attached the adapter,
     * so componentType is already set by then.
     */
    private final PagerAdapter pagerAdapter = new ViewPagerFragmentAdapter(getFragmentManager()) {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment result;
            if (position == 0)
                result = new WorkspaceThemeFragment();
            else
                result = new WallpaperColorsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("extra_component_type", componentType);
            result.setArguments(bundle);
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.icon_appearance_title);
                case 1:
                    return getString(R.string.background);
            }
            return null;
        }
    };

    private ShowcaseView tipCling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra there is nothing to edit, so the activity closes before any layout is
        // set.
        componentType = getIntent().getIntExtra("extra_component_type", -1);
        if (componentType == -1) {
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = LauncherPreferences.getPreferences();

        setTitle(getIntent().getStringExtra("extra_label"));

        setContentView(R.layout.activity_workspace_theme);

        // previewView must be set before applyBackgroundColor runs below, because that call paints
        // it.
        FrameLayout container = (FrameLayout) findViewById(R.id.previewContainer);
        container.addView(createPreviewLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewView = container;

        defaultLabelFont = Typeface.NORMAL;
        // Component types: 5 = drawer, 7 = dock, 8 = home
        defaultLabelsHidden = (componentType == 7);
        // The same defaults as the launcher's: the drawer's dark window, the dock's primary colour
        // and no page background (WHITE).
        defaultColor = (componentType == 5) ? getResources().getColor(R.color.window_dark)
                : (componentType == 7) ? getResources().getColor(R.color.primaryColor) : Color.WHITE;

        // The background is loaded before the label colour because a label in follow mode takes
        // the contrast colour of the background. At this point labelColor is still 0, so
        // applyBackgroundColor leaves the labels alone and setLabelColor colours them further
        // down.
        backgroundColor = preferences.getInt(getBackgroundColorKey(), defaultColor);
        applyBackgroundColor(backgroundColor);

        labelsHidden = preferences.getBoolean(getLabelsHiddenKey(), defaultLabelsHidden);
        setLabelsHidden(labelsHidden);

        labelFont = preferences.getInt(getLabelFontKey(), defaultLabelFont);
        setLabelFont(labelFont);

        // Read through LauncherPreferences so the default of 50 matches the one the launcher uses.
        iconScale = LauncherPreferences.getScaleForKey(getIconScaleKey());
        setIconScale(iconScale);

        labelColor = LauncherPreferences.getPreferences().getInt(getLabelColorKey(), Color.WHITE);
        setLabelColor(labelColor);

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(pagerAdapter);
        SlidingTabView pagerIndicator = (SlidingTabView) findViewById(R.id.pagerIndicator);
        pagerIndicator.setIndicatorColor(LauncherPreferences.getThemeColor());
        pagerIndicator.setTextColor(Color.DKGRAY);
        pagerIndicator.setViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second check keeps a resume while a tip is showing from stacking a second one.
        if (LauncherPreferences.isAppearanceClingPending() && (tipCling == null || !tipCling.isShowing())) {
            tipCling = new ShowcaseView(this);
            tipCling.addStep(new ShowcaseBuilder(this)
                    .setTitle(R.string.tip)
                    .setContent(R.string.appearance_cling_message)
                    .setColor(getResources().getColor(R.color.teal))
                    .setTarget(new MenuItemTarget(this, MENU_ID_SAVE))
                    .build());
            tipCling.setShowcaseListener(new ShowcaseView.ShowcaseListener() {
                @Override
                public void onStepDismissed(int index) {
                    // Dismissing the only step clears the pending flag, so the tip is not shown
                    // again.
                    if (index == 0) {
                        LauncherPreferences.setAppearanceClingPending(false);
                        tipCling = null;
                    }
                }
            });
            tipCling.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem save = menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, R.string.apply);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ID_SAVE:
                SharedPreferences.Editor editor = preferences.edit();
                // Only this component's settings are written, all in one editor, and apply commits
                // them asynchronously before the screen closes.
                editor.putInt(getIconScaleKey(), iconScale)
                        .putInt(getLabelFontKey(), labelFont)
                        .putInt(getLabelColorKey(), labelColor)
                        .putInt(getBackgroundColorKey(), backgroundColor);
                // The drawer has no labels-hidden key to save, so its flag is left out.
                if (componentType != 5)
                    editor.putBoolean(getLabelsHiddenKey(), labelsHidden);
                editor.apply();
                finish();
                return true;
            // Up leaves without writing the pending values.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean isLabelsHidden() {
        return labelsHidden;
    }

    @Override
    public void setLabelsHidden(boolean hidden) {
        labelsHidden = hidden;
        // The preview items sit under item_container, which createPreviewLayout builds, and each
        // item has an icon_text label.
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0 ; i < container.getChildCount(); i++) {
            TextView text = (TextView) container.getChildAt(i).findViewById(R.id.icon_text);
            text.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(int type) {
        labelFont = type;
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0 ; i < container.getChildCount(); i++) {
            TextView text = (TextView) container.getChildAt(i).findViewById(R.id.icon_text);
            Utils.FontUtils.setFontStyle(text, type);
        }
    }

    @Override
    public int getIconScale() {
        return iconScale;
    }

    @Override
    public void setIconScale(int scale) {
        iconScale = scale;
        // Uses the launcher's scale factor: with a base of 48 px, scale 50 gives 48 px, 0 gives 24
        // px and 100 gives 72 px, each truncated to an int.
        int baseSize = getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        float size = baseSize * ((scale + 50) / 100f);
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0 ; i < container.getChildCount(); i++) {
            View iconImage = container.getChildAt(i).findViewById(R.id.icon_image);
            iconImage.getLayoutParams().height = (int) size;
            iconImage.getLayoutParams().width = (int) size;
        }
        // The LayoutParams were changed in place, and that alone does not lay the views out again.
        findViewById(R.id.item_container).requestLayout();
    }

    /**
     * A value of -1 means no custom label color: the label follows the background's contrast color.
     */
    @Override
    public void setLabelColor(int color) {
        // Color.WHITE means no custom colour: the stored value stays white while the labels show
        // the contrast colour of the current background.
        if (color == Color.WHITE) {
            labelColor = Color.WHITE;
            applyLabelColor(ColorUtils.getContrastColor(backgroundColor));
        } else {
            labelColor = color;
            applyLabelColor(color);
        }
    }

    private void applyLabelColor(int color) {
        ViewGroup container = (ViewGroup) findViewById(R.id.item_container);
        for (int i = 0 ; i < container.getChildCount(); i++) {
            TextView text = (TextView) container.getChildAt(i).findViewById(R.id.icon_text);
            text.setTextColor(color);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        applyBackgroundColor(color);
    }

    private void applyBackgroundColor(int color) {
        backgroundColor = color;
        // White is shown as no background, so the preview frame turns transparent.
        previewView.setBackgroundColor((color == Color.WHITE) ? Color.TRANSPARENT : color);
        // Labels in follow mode are recoloured so they stay readable against the new background.
        if (labelColor == Color.WHITE)
            applyLabelColor(ColorUtils.getContrastColor(color));
    }

    private View createPreviewLayout() {
        LinearLayout container = new LinearLayout(this);
        container.setId(R.id.item_container);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);

        // Two equally weighted sample items show the settings, alternating the two launcher icons.
        View item = getLayoutInflater().inflate(R.layout.workspace_item, container, false);
        ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;
        container.addView(item);

        item = getLayoutInflater().inflate(R.layout.workspace_item, container, false);
        ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;
        container.addView(item);

        for (int i = 0 ; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            ((ImageView) child.findViewById(R.id.icon_image)).setImageResource((i % 2 == 0) ? R.mipmap.ic_launcher : R.mipmap.ic_launcher_alt);
            ((TextView) child.findViewById(R.id.icon_text)).setText(R.string.app_name);
        }

        return container;
    }

    /**
     * The drawer maps to "none": its labels-hidden flag is read from that key with a default of
     * false and is never saved. Any type other than 5, 7 or 8 gives null.
     */
    private String getLabelsHiddenKey() {
        switch (componentType) {
            case 5:
                return "none";
            case 7:
                return "dock_hide_labels";
            case 8:
                return "home_hide_labels";
            default:
                return null;
        }
    }

    /**
     * Each key getter maps the component type to the preference key that LauncherPreferences reads
     * for it; unlisted types give null.
     */
    private String getBackgroundColorKey() {
        switch (componentType) {
            case 7:
                return "color_hotseat";
            case 8:
                return "color_grids";
            case 5:
                return "color_drawer";
        }
        return null;
    }

    private String getIconScaleKey() {
        switch (componentType) {
            case 7:
                return "icon_dock_scale";
            case 8:
                return "icon_home_scale";
            case 5:
                return "icon_drawer_scale";
        }
        return null;
    }

    private String getLabelColorKey() {
        switch (componentType) {
            case 7:
                return "label_dock_color";
            case 8:
                return "label_home_color";
            case 5:
                return "label_drawer_color";
        }
        return null;
    }

    private String getLabelFontKey() {
        switch (componentType) {
            case 7:
                return "label_dock_font";
            case 8:
                return "label_home_font";
            case 5:
                return "label_drawer_font";
        }
        return null;
    }
}
