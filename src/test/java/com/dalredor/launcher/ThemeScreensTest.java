/*
 * Robolectric tests that reach the launcher's theme screens the way a user does and check what
 * they store and how the launcher redraws. Most tests build the launcher, build settings from the
 * intent its menu started, and then build the screen that a settings header or row started. They
 * click views, read keys from the launcher's shared preferences, and pause and resume activities
 * so the changes are picked up. The wallpaper colour comes from a bitmap placed in
 * WallpaperManagerStandIn's static field before the screens start. Native graphics mode and a
 * fixed screen size give real bitmaps and laid-out views for the colour and layout checks.
 */
package com.dalredor.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalredor.launcher.fragment.WallpaperColorsFragment;
import com.dalredor.launcher.preference.ColorThemeActivity;
import com.dalredor.launcher.preference.DrawerPreferenceFragment;
import com.dalredor.launcher.preference.HeaderWallpaperChooserActivity;
import com.dalredor.launcher.preference.HotseatPreferenceFragment;
import com.dalredor.launcher.preference.IconAppearanceActivity;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.preference.ThemeColorActivity;
import com.dalredor.launcher.preference.WorkspaceThemeActivity;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.dalredor.launcher.widget.RoundView;
import com.dalredor.showcase.ShowcaseView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Theme colour, the workspace theme editor and the older theme screens, each from where it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ThemeScreensTest {

    /** A blue that Palette's 5-bit quantizing keeps as it is. */
    private static final int WALLPAPER_BLUE = Color.rgb(0x20, 0x60, 0xF0);

    /**
     * WallpaperManagerStandIn.wallpaper is static and so outlives a test; clearing it keeps a
     * later test from seeing this test's wallpaper.
     */
    @After
    public void clearWallpaper() {
        WallpaperManagerStandIn.wallpaper = null;
    }

    private static SharedPreferences prefs() {
        return LauncherPreferences.getPreferences();
    }

    /**
     * A 16x16 bitmap of one colour, so colour extraction on it has only that colour to find.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Collects every view of the given type, the root included, in pre-order; unlike texts it
     * ignores visibility.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root))
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /**
     * Returns the first RoundView in pre-order that shows the given colour, or null; tests use the
     * null case to wait for wallpaper colours to load.
     */
    private static RoundView swatch(View root, int color) {
        for (RoundView view : find(root, RoundView.class, new ArrayList<RoundView>()))
            if (view.getRoundColor() == color)
                return view;
        return null;
    }

    /**
     * Runs what the screens posted to the main looper, so later assertions see its effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings as the launcher's menu opens them. */
    private static ActivityController<LauncherPreferenceActivity> openSettings(LauncherActivity launcher) {
        // The menu handler only records a start request; the intent is taken from the shadow and
        // built into a real settings activity, so the test runs exactly what the menu started.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        return Robolectric.buildActivity(LauncherPreferenceActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** Clicks the settings header with that id; returns what it started, if anything. */
    private static Intent clickHeader(Activity settings, int headerId) {
        // Clicks the row whose adapter item id equals the header id; with no match nothing is
        // clicked, and the result is whatever was started before, possibly null.
        ListView list = (ListView) settings.findViewById(R.id.pk_headerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == headerId)
                list.performItemClick(null, i, headerId);
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Opens the settings screen of that header and taps its theme row; returns what the row started. */
    private static Intent themeRow(Activity settings, int headerId, Class<?> fragment) {
        clickHeader(settings, headerId);
        // Clicking a header shows its fragment inside the settings activity, tagged with the
        // fragment class name, rather than starting another activity.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(fragment.getName());
        ListView rows = (ListView) screen.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the preference keyed "theme"; the returned intent is
        // the one that row started.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == screen.findPreference("theme"))
                rows.performItemClick(null, i, 0);
        return shadowOf(settings).getNextStartedActivity();
    }

    private static void clickItem(AdapterView<?> grid, int position) {
        // The clicked view is the child at that position, so the position must be among the
        // laid-out children for child index and adapter position to agree.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void themeColourIsStoredAndTakenByToolbarStatusBarAndSettingsHeaders() {
        // Follows one theme colour from the grid into preferences, the settings header icons, and
        // a freshly opened colour screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ActivityController<LauncherPreferenceActivity> settings = openSettings(launcher);
        Intent start = clickHeader(settings.get(), R.id.preference_header_theme_color);

        ThemeColorActivity screen = Robolectric.buildActivity(ThemeColorActivity.class, start).setup().get();
        idle();
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        // Grid position 5 holds theme_colors[7], so the grid does not list the array in order from
        // index 0; the test pins that mapping before clicking.
        int picked = ((RoundView) grid.getChildAt(5)).getRoundColor();
        assertEquals(context().getResources().getIntArray(R.array.theme_colors)[7], picked);
        clickItem(grid, 5);
        // One click both stores the colour and finishes the screen.
        assertEquals(picked, prefs().getInt("theme_color", 0));
        assertTrue(screen.isFinishing());

        // Pausing and resuming settings lets it re-read the colour; each visible header icon must
        // then carry a SRC_ATOP filter of it.
        settings.pause().resume();
        idle();
        ListView headers = (ListView) settings.get().findViewById(R.id.pk_headerList);
        for (ImageView icon : find(headers, ImageView.class, new ArrayList<ImageView>()))
            if (icon.getVisibility() == View.VISIBLE)
                assertEquals(new PorterDuffColorFilter(picked, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        // A second screen from the same header uses the stored colour for its toolbar and status
        // bar and marks the stored choice's cell as activated.
        screen = Robolectric.buildActivity(ThemeColorActivity.class,
                clickHeader(settings.get(), R.id.preference_header_theme_color)).setup().get();
        idle();
        Toolbar toolbar = find(screen.getWindow().getDecorView(), Toolbar.class, new ArrayList<Toolbar>()).get(0);
        assertEquals(picked, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(picked, screen.getWindow().getStatusBarColor());
        assertTrue(((GridView) screen.findViewById(R.id.gridView)).getChildAt(5).isActivated());
    }

    @Test
    public void workspaceThemeEditorAppliesTheDockThemeAndTheLauncherRedraws() {
        // The wallpaper is set before the launcher starts, so the editor can list its colours
        // later.
        WallpaperManagerStandIn.wallpaper = solid(WALLPAPER_BLUE);
        // Camera answers IMAGE_CAPTURE and ends up in the dock with its label hidden at first,
        // since texts skips views that are not visible.
        installApp("org.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ActivityController<LauncherActivity> launcherController = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = launcherController.get();
        final CellLayout dock = (CellLayout) launcher.findViewById(R.id.hotseatContainer).findViewById(R.id.cellLayout);
        // The dock fills asynchronously from the loaders; waiting for its first child avoids
        // asserting on an empty grid.
        waitUntil(() -> dock.getChildCount() > 0);
        assertFalse(texts(dock).contains("Camera"));

        ActivityController<LauncherPreferenceActivity> settings = openSettings(launcher);
        Intent start = themeRow(settings.get(), R.id.preference_header_hotseat, HotseatPreferenceFragment.class);
        WorkspaceThemeActivity editor = Robolectric.buildActivity(WorkspaceThemeActivity.class, start).setup().get();
        idle();

        // First visit: the tip over Apply, once.
        View apply = editor.findViewById(165);
        assertTrue(apply.isShown());
        ShowcaseView tip = find(editor.getWindow().getDecorView(), ShowcaseView.class, new ArrayList<ShowcaseView>()).get(0);
        assertTrue(texts(tip).contains(editor.getString(R.string.appearance_cling_message)));
        // Dismissing the tip clears the pending flag in preferences, so a second editor built from
        // the same intent shows no tip.
        tip.performClick();
        assertFalse(tip.isShowing());
        assertFalse(LauncherPreferences.isAppearanceClingPending());
        Activity again = Robolectric.buildActivity(WorkspaceThemeActivity.class, start).setup().get();
        assertTrue(find(again.getWindow().getDecorView(), ShowcaseView.class, new ArrayList<ShowcaseView>()).isEmpty());
        // applied with no change, the dock keeps the colour the launcher gives it by default
        again.findViewById(165).performClick();
        assertEquals(context().getResources().getColor(R.color.primaryColor), prefs().getInt("color_hotseat", 0));

        // Labels shown, in a palette colour; the preview follows.
        ((CheckBox) editor.findViewById(R.id.checkBox)).performClick();
        int pink = context().getResources().getIntArray(R.array.theme_colors)[5];
        swatch(editor.findViewById(R.id.viewPager), pink).performClick();
        TextView previewLabel = (TextView) editor.findViewById(R.id.item_container).findViewById(R.id.icon_text);
        assertEquals(View.VISIBLE, previewLabel.getVisibility());
        assertEquals(pink, previewLabel.getCurrentTextColor());

        // Background tab, the last one, also when the finger slides off the strip's end: the wallpaper's colour.
        View tabs = ((ViewGroup) editor.findViewById(R.id.pagerIndicator)).getChildAt(0);
        // The press starts 2 px inside the strip's right edge and is released 40 px further right,
        // past its end, yet the last tab, page 1, must still be chosen.
        long now = SystemClock.uptimeMillis();
        float x = tabs.getWidth() - 2;
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 40, 5, 0));
        ViewPager pager = (ViewPager) editor.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        // Wallpaper colours are extracted in the background, so the test waits until a blue swatch
        // appears on the page.
        waitUntil(() -> swatch(pager, WALLPAPER_BLUE) != null);
        // the tab's view made again, as on a return from the back stack, lists the wallpaper's colours once
        Fragment colors = null;
        // Takes the WallpaperColorsFragment among the editor's fragments; if there were several,
        // the last one found would be used.
        for (Fragment fragment : editor.getFragmentManager().getFragments())
            if (fragment instanceof WallpaperColorsFragment)
                colors = fragment;
        // Row count before detach and attach remake the fragment's view; an equal count afterwards
        // shows the colours were not added a second time.
        int rows = ((ListView) colors.getView()).getAdapter().getCount();
        editor.getFragmentManager().beginTransaction().detach(colors).commitNow();
        editor.getFragmentManager().beginTransaction().attach(colors).commitNow();
        // done is a one-element array so the anonymous task can set it; waitUntil then waits for
        // that task's onPostExecute.
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() { // runs after the fragment's colour task, on the same serial executor
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
        assertEquals(rows, ((ListView) colors.getView()).getAdapter().getCount());
        // The swatch is looked up again because the fragment's view was remade.
        swatch(pager, WALLPAPER_BLUE).performClick();

        // Apply writes three keys at once; the defaults passed to the getters differ from the
        // expected values, so each assertion passes only if its key was actually written.
        apply.performClick();
        assertTrue(editor.isFinishing());
        assertEquals(WALLPAPER_BLUE, prefs().getInt("color_hotseat", 0));
        assertEquals(pink, prefs().getInt("label_dock_color", 0));
        assertFalse(prefs().getBoolean("dock_hide_labels", true));

        // Back on the launcher, the dock is drawn again with the new keys.
        settings.pause().stop();
        launcherController.pause().resume();
        idle();
        // The dock background is now a ColorDrawable of the wallpaper blue, and the Camera label,
        // hidden before, is visible in pink.
        assertEquals(WALLPAPER_BLUE, ((ColorDrawable) dock.getBackground()).getColor());
        TextView label = null;
        for (TextView text : find(dock, TextView.class, new ArrayList<TextView>()))
            if (text.getText().toString().equals("Camera"))
                label = text;
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(pink, label.getCurrentTextColor());
    }

    @Test
    public void drawerThemeAppliedRecolorsTheDrawerLabels() {
        // The package name and the label differ, so the drawer checks go by label text.
        installApp("org.example.zebra", "Abacus");
        ActivityController<LauncherActivity> launcherController = Robolectric.buildActivity(LauncherActivity.class).setup();
        final View drawer = launcherController.get().findViewById(R.id.drawer_content);
        waitUntil(() -> texts(drawer).contains("Abacus"));

        ActivityController<LauncherPreferenceActivity> settings = openSettings(launcherController.get());
        WorkspaceThemeActivity editor = Robolectric.buildActivity(WorkspaceThemeActivity.class,
                themeRow(settings.get(), R.id.preference_header_drawer, DrawerPreferenceFragment.class)).setup().get();
        idle();
        int pink = context().getResources().getIntArray(R.array.theme_colors)[5];
        swatch(editor.findViewById(R.id.viewPager), pink).performClick();
        // Applies through id 165 as in the dock test; for the drawer the label colour goes to
        // label_drawer_color.
        editor.findViewById(165).performClick();
        assertEquals(pink, prefs().getInt("label_drawer_color", 0));

        settings.pause().stop();
        // After the resume, each drawer TextView reading "Abacus" must be pink.
        launcherController.pause().resume();
        idle();
        assertTrue(texts(drawer).contains("Abacus"));
        for (TextView text : find(drawer, TextView.class, new ArrayList<TextView>()))
            if (text.getText().toString().equals("Abacus"))
                assertEquals(pink, text.getCurrentTextColor());
    }

    /**
     * Two visits: a swatch click stores theme_colors[4]; on reopening only that cell is activated,
     * and the wallpaper button stores the wallpaper's colour as the theme.
     */
    @Test
    public void colorThemeScreenTakesASwatchOrTheWallpaperColour() {
        WallpaperManagerStandIn.wallpaper = solid(WALLPAPER_BLUE);
        int[] themeColors = context().getResources().getIntArray(R.array.theme_colors);
        ColorThemeActivity screen = Robolectric.buildActivity(ColorThemeActivity.class).setup().get();
        idle();
        // Unlike the theme colour grid, position 4 here holds index 4 of theme_colors.
        clickItem((GridView) screen.findViewById(R.id.listView), 4);
        assertEquals(themeColors[4], prefs().getInt("theme_color", 0));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(ColorThemeActivity.class).setup().get();
        idle();
        GridView grid = (GridView) screen.findViewById(R.id.listView);
        assertTrue(grid.getChildAt(4).isActivated());
        assertFalse(grid.getChildAt(3).isActivated());
        // With a one-colour wallpaper, the dominant colour taken is exactly that colour.
        screen.findViewById(R.id.wallpaper_dominant_color_button).performClick();
        assertEquals(WALLPAPER_BLUE, LauncherPreferences.getThemeColor());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void iconAppearanceStoresScaleFontAndLabelColourWhenItStops() {
        // The extra selects the dock's settings, so values land under the dock keys such as
        // icon_dock_scale.
        Intent start = new Intent(context(), IconAppearanceActivity.class).putExtra("extra.component", "extra.component.dock");
        ActivityController<IconAppearanceActivity> controller = Robolectric.buildActivity(IconAppearanceActivity.class, start).setup();
        IconAppearanceActivity screen = controller.get();
        idle();
        ((ViewGroup) screen.findViewById(R.id.color_container)).getChildAt(2).performClick(); // black
        ((Spinner) screen.findViewById(R.id.font_spinner)).setSelection(3);
        ((SeekBar) screen.findViewById(R.id.scale_seekbar)).setProgress(80);
        idle();
        // Seek bar progress 80 is shown as "130 %"; the label recolours the preview at once.
        assertEquals("130 %", ((TextView) screen.findViewById(R.id.scale_indicator)).getText().toString());
        TextView previewLabel = (TextView) screen.findViewById(R.id.item_container).findViewById(R.id.icon_text);
        assertEquals(Color.BLACK, previewLabel.getCurrentTextColor());

        // Stopping the screen is what makes these values stored; the scale stored is the raw
        // progress 80, not the 130 shown.
        controller.pause().stop();
        assertEquals(80, prefs().getInt("icon_dock_scale", 0));
        assertEquals(3, prefs().getInt("label_dock_font", 0));
        assertEquals(Color.BLACK, prefs().getInt("label_dock_color", 0));
    }

    @Test
    public void headerChooserStoresAGalleryImageWhoseColourCanBecomeTheTheme() throws Exception {
        HeaderWallpaperChooserActivity screen = Robolectric.buildActivity(HeaderWallpaperChooserActivity.class).setup().get();
        idle();
        assertNotNull(screen.findViewById(R.id.header_chooser_playstore));
        screen.findViewById(R.id.header_chooser_gallery).performClick();
        // The gallery button starts an ACTION_PICK intent; the picked image's content URI is fed
        // back through the shadow as the result.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // On RESULT_OK the screen stores the URI, enables the custom drawable, turns the custom
        // header off and sets no_header_bg, then finishes.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(screen.isFinishing());
        assertEquals(image.toString(), prefs().getString("pref_user_drawable_uri", null));
        assertTrue(prefs().getBoolean("custom_drawable_enabled", false));
        assertFalse(prefs().getBoolean("custom_header_enabled", true));
        assertTrue(prefs().getBoolean("no_header_bg", false));

        // The picked URI is backed by a PNG of the blue bitmap on the shadow content resolver, so
        // the header colour button reads that image and stores its colour as the theme.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(WALLPAPER_BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        ColorThemeActivity theme = Robolectric.buildActivity(ColorThemeActivity.class).setup().get();
        theme.findViewById(R.id.header_dominant_color_button).performClick();
        assertEquals(WALLPAPER_BLUE, LauncherPreferences.getThemeColor());
    }
}
