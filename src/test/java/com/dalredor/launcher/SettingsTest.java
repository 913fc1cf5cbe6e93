/*
 * Drives the launcher's settings hub as a user would under Robolectric: each test starts
 * LauncherActivity, opens LauncherPreferenceActivity from the intent its settings menu item
 * starts, clicks header and preference rows, and answers dialogs. Assertions then check the
 * default shared preferences, started intents, or what the launcher shows once it is resumed. The
 * two controller fields are shared state that openSettings must set before backToLauncher can use
 * them. Each click is followed by idling the main looper, so posted work and dialog results land
 * before the assertions. Activities started for a result are built separately, and their results
 * are handed back to the hub by hand through receiveResult.
 */
package com.dalredor.launcher;

import android.Manifest;
import android.os.Binder;
import android.support.v7.view.menu.MenuBuilder;
import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalredor.launcher.data.IconCache;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.ChooseIconPackActivity;
import com.dalredor.launcher.preference.HiddenApplicationsActivity;
import com.dalredor.launcher.view.DraggablePagedView;
import com.dalredor.launcher.view.FolderIconRenderer;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.larswerkman.holocolorpicker.ColorPicker;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import static com.dalredor.launcher.TestSupport.installApp;
import static org.junit.Assert.assertNull;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalredor.launcher.preference.DrawerPreferenceFragment;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.preference.WorkspaceThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * Set by openSettings and left stopped while the settings are shown, so that backToLauncher
     * can restart and resume it.
     */
    private ActivityController<LauncherActivity> launcher;
    /**
     * Built from the very intent the launcher started, so the hub opens as the launcher asked for
     * it.
     */
    private ActivityController<LauncherPreferenceActivity> settings;

    /** Starts the launcher and opens the settings hub through its menu item, as a user does. */
    private LauncherPreferenceActivity openSettings() {
        // setup brings the launcher to resumed before the menu item is handled, as on a live
        // screen.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Takes the intent that the menu handler recorded instead of building one, so the test
        // goes through the launcher's own wiring to the settings.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // Pausing and stopping the launcher mirrors it being covered by the settings, so the later
        // restart and resume run its return path.
        launcher.pause().stop();
        settings = Robolectric.buildActivity(LauncherPreferenceActivity.class, intent).setup();
        return settings.get();
    }

    /** Leaves the settings and brings the launcher back, which refreshes what the settings handed back. */
    private void backToLauncher() {
        // The settings are destroyed first, so their leaving callbacks run before the launcher
        // resumes.
        settings.pause().stop().destroy();
        launcher.restart().resume();
        // Idling drains what the resume posted to the main looper, so callers see the refreshed
        // views.
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so posted callbacks finish before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView headerList(LauncherPreferenceActivity activity) {
        return (ListView) activity.findViewById(R.id.pk_headerList);
    }

    /**
     * Matches on the adapter's item id, which the hub reports as the header's resource id; returns
     * -1 when no row matches, and tests use the result to check where a header sits.
     */
    private static int headerPosition(LauncherPreferenceActivity activity, int headerId) {
        ListAdapter adapter = headerList(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemId(i) == headerId)
                return i;
        return -1;
    }

    /** Clicks a header of the hub and returns the fragment it opened, if any. */
    private static Fragment openHeader(LauncherPreferenceActivity activity, int headerId) {
        ListView list = headerList(activity);
        int position = headerPosition(activity, headerId);
        // The row view comes straight from the adapter rather than from the list's children, and
        // the header id is passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, headerId);
        // Fragment transactions commit later by default, so they are run now; otherwise
        // findFragmentById could still return the previous fragment or null.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.pk_fragmentContainer);
    }

    /** Clicks the row of a preference in its screen's list. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        // A row matches only if its item is the very Preference object found for the key; if none
        // matches, the AssertionError names the key.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static void pressOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets a circle picker's value (the kit keeps the view to itself). */
    private static void pick(android.view.View picker, int value) {
        // The lookup is given a primitive int parameter type, so it must find setValue(int)
        // exactly.
        ReflectionHelpers.callInstanceMethod(picker, "setValue", ClassParameter.from(int.class, value));
    }

    private static int headerIconColor(LauncherPreferenceActivity activity, int position) {
        ListView list = headerList(activity);
        ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
        // The header icon's tint is read back from its PorterDuff colour filter; an icon without
        // such a filter would fail the cast.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor();
    }

    @Test
    public void hubListsScreensInThemeColourAndOpensThemByTag() {
        // Seeded before the hub opens, so the very first tint of the headers comes from this
        // colour.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("theme_color", 0xFF336699).commit();
        LauncherPreferenceActivity hub = openSettings();

        List<String> shown = new ArrayList<>();
        ListView list = headerList(hub);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        for (int title : new int[]{R.string.home_bottom_screen_title, R.string.hotseat, R.string.drawer, R.string.folder,
                R.string.theme_color, R.string.icon_pack_title, R.string.header_backup_title, R.string.header_about_title})
            assertTrue(shown.contains(hub.getString(title)));
        assertEquals(hub.getString(R.string.action_settings), hub.getTitle().toString());
        // The drawer header icon is tinted with the stored theme colour 0xFF336699.
        assertEquals(0xFF336699, headerIconColor(hub, headerPosition(hub, R.id.preference_header_drawer)));

        Fragment drawer = openHeader(hub, R.id.preference_header_drawer);
        assertTrue(drawer instanceof DrawerPreferenceFragment);
        // The opened fragment is also registered under its class name as tag.
        assertSame(drawer, hub.getFragmentManager().findFragmentByTag(DrawerPreferenceFragment.class.getName()));
        assertEquals(hub.getString(R.string.drawer), hub.getTitle().toString());
        // While a screen is open the header list is hidden and the title is the screen's; popping
        // the back stack shows the list again.
        assertFalse(headerList(hub).isShown());
        hub.getFragmentManager().popBackStackImmediate();
        assertTrue(headerList(hub).isShown());

        // A new theme colour picked elsewhere recolours the headers when the hub comes back.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("theme_color", 0xFF00AA00).commit();
        // A pause and resume, without recreating the hub, is enough for it to reread the colour.
        settings.pause().resume();
        assertEquals(0xFF00AA00, headerIconColor(hub, headerPosition(hub, R.id.preference_header_prime)));
        assertEquals(0xFF00AA00, headerIconColor(hub, headerPosition(hub, R.id.preference_header_drawer)));
    }

    @Test
    public void drawerScreenEditsTheDrawer() {
        LauncherPreferenceActivity hub = openSettings();
        DrawerPreferenceFragment screen = (DrawerPreferenceFragment) openHeader(hub, R.id.preference_header_drawer);

        // The theme row starts WorkspaceThemeActivity with extra_component_type 5 here, while the
        // dock screen sends 7 and the home screen 8.
        clickPreference(screen, "theme");
        Intent theme = shadowOf(hub).getNextStartedActivity();
        assertEquals(WorkspaceThemeActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals(5, theme.getIntExtra("extra_component_type", -1));

        clickPreference(screen, "drawer_column_count");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking 3 and pressing OK stores 3 as an int under drawer_column_count.
        pick(dialog.findViewById(R.id.pk_circlePicker), 3);
        pressOk(dialog);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context()).getInt("drawer_column_count", 0));

        clickPreference(screen, "drawer_layout_type");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 1 of the layout-type list makes isDrawerLayoutAlt true; performItemClick
        // accepts a null view here.
        list.getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(LauncherPreferences.isDrawerLayoutAlt());
    }

    @Test
    public void dockScreenSetsSizeGravityAndGestureRows() {
        LauncherPreferenceActivity hub = openSettings();
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_hotseat);

        clickPreference(screen, "theme");
        assertEquals(7, shadowOf(hub).getNextStartedActivity().getIntExtra("extra_component_type", -1));

        // Before any pick, the size row's summary reads 1 - 5.
        assertEquals("1 - 5", screen.findPreference("hotseat_size").getSummary().toString());
        clickPreference(screen, "hotseat_size");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The second picker holds the column count: picking 4 stores the string 1x4, and after the
        // return the dock's CellLayout has 4 columns.
        pick(dialog.findViewById(R.id.pk_circlePicker2), 4);
        pressOk(dialog);
        assertEquals("1x4", prefs().getString("hotseat_size", null));

        clickPreference(screen, "hotseat_gravity");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Gravity.BOTTOM, LauncherPreferences.getHotseatGravity());

        // The dock_up gesture row has a non-empty summary and starts the gestures chooser by
        // action, with the dock given as the gesture parent.
        assertTrue(screen.findPreference("dock_up").getSummary().length() > 0);
        clickPreference(screen, "dock_up");
        Intent gesture = shadowOf(hub).getNextStartedActivity();
        assertEquals(".preference.GesturesChooserActivity", gesture.getAction());
        assertEquals("extra.gesture.parent.dock", gesture.getStringExtra("extra.gesture.parent"));

        // Only after the launcher resumes does its dock pick up the stored size.
        backToLauncher();
        CellLayout dock = (CellLayout) launcher.get().findViewById(R.id.hotseatContainer).findViewById(R.id.cellLayout);
        assertEquals(4, dock.getAdapter().getColumnCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the folder icon's pixels
    public void foldersScreenStoresDrawTypeAsIntWithPreviewsAndRedrawsFolders() {
        // Two apps are installed and stored together in a folder named Box at cell 0,0, after both
        // first-launch flags are set to false.
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        prefs().edit().putBoolean("first_launch_grid", false).putBoolean("first_launch_hotseat", false).commit();
        WorkspaceItemsTest.folder("Box", 0, 0, "org.example.alpha", "org.example.beta");
        LauncherPreferenceActivity hub = openSettings();
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_folder);
        ListView list = screen.getListView();

        // The draw-type row's radio group is built later, with preview images; the wait lasts
        // until three buttons exist and the first one has a drawable in slot 2, its right-hand
        // drawable.
        TestSupport.waitUntil(() -> radios(list).getChildCount() == 3
                && ((RadioButton) radios(list).getChildAt(0)).getCompoundDrawables()[2] != null);
        RadioGroup group = radios(list);
        // The third button starts checked; clicking the first stores draw type 0 as an int, not as
        // a string.
        assertEquals(group.getChildAt(2).getId(), group.getCheckedRadioButtonId());
        ((RadioButton) group.getChildAt(0)).performClick();
        assertEquals(0, prefs().getInt("folder_draw_type", -1));

        // Clicking the checkbox row turns folder_bg_enabled from its default to false.
        clickPreference(screen, "folder_bg_enabled");
        assertFalse(prefs().getBoolean("folder_bg_enabled", true));

        backToLauncher();
        CellLayout page = TestSupport.grid(launcher.get(), 0);
        TestSupport.waitUntil(() -> texts(page).contains("Box"));
        LauncherItem box = null;
        // The loop keeps as box the last item on page 0 whose getType is 1.
        for (int i = 0; i < page.getAdapter().getCount(); i++)
            if (((LauncherItem) page.getAdapter().getItem(i)).getType() == 1)
                box = (LauncherItem) page.getAdapter().getItem(i);
        Bitmap shown = ((BitmapDrawable) ((ImageView) WorkspaceItemsTest.item(page, "Box").findViewById(R.id.icon_image)).getDrawable()).getBitmap();
        // A fresh FolderIconRenderer reading the same preferences must give a pixel-equal bitmap,
        // which shows the launcher redrew the folder with the new draw type and without a
        // background.
        assertTrue(new FolderIconRenderer(context(), prefs()).drawFolder(box).sameAs(shown));
    }

    private static RadioGroup radios(ListView list) {
        // The radio group is the second child of the view of the screen's first row.
        return (RadioGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1);
    }

    @Test
    public void homeScreenThemeRowPagesAndIndicatorColour() {
        openSettings();
        // the settings are made again, as after a turn of the screen; what they hand back still reaches the launcher
        LauncherPreferenceActivity hub = settings.recreate().get();
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_home);

        clickPreference(screen, "theme");
        Intent theme = shadowOf(hub).getNextStartedActivity();
        assertEquals(WorkspaceThemeActivity.class.getName(), theme.getComponent().getClassName());
        // The home screen's theme row sends component type 8 and passes its own title as
        // extra_label.
        assertEquals(8, theme.getIntExtra("extra_component_type", -1));
        assertEquals(hub.getString(R.string.home_bottom_screen_title), theme.getStringExtra("extra_label"));

        // A default page of 3 is stored before the page count is cut to 2.
        prefs().edit().putInt("default_page_bottom", 3).commit();
        clickPreference(screen, "home_grid_count");
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.pk_circlePicker), 2);
        pressOk(dialog);

        clickPreference(screen, "indicators_color");
        dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.pk_colorPicker);
        picker.setColor(0xFFFF0000);
        pressOk(dialog);
        // The stored int equals the colour the picker reports after the red colour is set.
        assertEquals(picker.getColor(), prefs().getInt("indicators_color", 0));
        // a change listener that rejects the next colour keeps the stored one and the one shown
        int kept = picker.getColor();
        screen.findPreference("indicators_color").setOnPreferenceChangeListener((preference, value) -> false);
        clickPreference(screen, "indicators_color");
        dialog = ShadowDialog.getLatestDialog();
        ((ColorPicker) dialog.findViewById(R.id.pk_colorPicker)).setColor(0xFF0000FF);
        pressOk(dialog);
        // Both the stored colour and the colour the picker shows when reopened stay at the kept
        // value.
        assertEquals(kept, prefs().getInt("indicators_color", 0));
        clickPreference(screen, "indicators_color");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(kept, ((ColorPicker) dialog.findViewById(R.id.pk_colorPicker)).getColor());
        dialog.dismiss();

        backToLauncher();
        DraggablePagedView pages = launcher.get().findViewById(R.id.bottomViewPager);
        // After the return the pager has the 2 pages picked in the dialog.
        assertEquals(2, pages.getPageCount());
        // the default page 3 is past the two pages left: the last one opens
        assertEquals(1, pages.getActivePage());
        // made again, as after a turn of the screen, the launcher shows that page, not only names it
        launcher.recreate();
        idle();
        pages = launcher.get().findViewById(R.id.bottomViewPager);
        assertEquals(1, pages.getActivePage());
        // Scroll x equals one page width, since the active page is index 1 of 2 and lies one width
        // to the right.
        assertEquals(pages.getWidth(), pages.getScrollX());
    }

    @Test
    public void backupThenRestoreAfterTheReadPermissionAnswer() {
        // The test waits until Music is stored on page 0, so the backup that follows holds it.
        installApp("org.example.music", "Music", new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
        LauncherPreferenceActivity hub = openSettings();
        TestSupport.waitUntil(() -> HomeScreenTest.storedPackages(0).contains("org.example.music"));
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_backup);
        // The backup folder is read from the summary of the path row.
        File dir = new File(screen.findPreference("path").getSummary().toString());

        // With write permission already granted, the backup runs without a request; the wait lasts
        // until exactly one file lies in the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickPreference(screen, "backup");
        TestSupport.waitUntil(() -> dir.list() != null && dir.list().length == 1);
        // Deleting every row of items empties the launcher's stored items, so only the restore can
        // bring Music back.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("FeedReader.db").getPath(), null, 0);
        db.execSQL("DELETE FROM items");
        db.close();

        clickPreference(screen, "restore");
        // Without read permission, the restore row asks for it with request code 68; the test
        // delivers the granted answer itself by calling onRequestPermissionsResult.
        assertEquals(68, shadowOf(hub).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        hub.onRequestPermissionsResult(68, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The chooser lists exactly the one backup file; selecting item 0 and pressing the
        // positive button confirms the restore.
        assertEquals(Arrays.asList(dir.list()[0]), choose.getItems());
        choose.onItemSelected(choose, new View(hub), 0, choose.getItems().get(0), false);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Success is told by the restore_success toast, after which Music is stored on page 0
        // again.
        TestSupport.waitUntil(() -> hub.getString(R.string.restore_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HomeScreenTest.storedPackages(0).contains("org.example.music"));

        backToLauncher();
        View page = launcher.get().findViewById(R.id.bottomViewPager);
        TestSupport.waitUntil(() -> texts(page).contains("Music"));
    }

    @Test
    public void restoringAFileThatIsNoBackupFailsAndKeepsTheItemsAlsoWhenTheScreenIsLeftMeanwhile() throws Exception {
        installApp("org.example.music", "Music", new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
        // Read permission is granted up front, so restoreFirstFile gets the chooser without any
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LauncherPreferenceActivity hub = openSettings();
        TestSupport.waitUntil(() -> HomeScreenTest.storedPackages(0).contains("org.example.music"));
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_backup);
        File dir = new File(screen.findPreference("path").getSummary().toString());
        // A plain text file is the only entry in the backup folder, so restoring it must fail.
        dir.mkdirs();
        Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes());

        restoreFirstFile(screen);
        // Counting toasts tells the second error apart from the first, since both have the same
        // text.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(hub.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        restoreFirstFile(screen);
        // The settings are destroyed right after the second restore is confirmed, before its toast
        // shows; the error is still reported and the stored items stay only Music.
        settings.pause().stop().destroy();
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(hub.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("org.example.music"), HomeScreenTest.storedPackages(0));
    }

    private static void restoreFirstFile(PreferenceFragment screen) {
        // Needs read permission already granted, since without it the row first asks for
        // permission and the chooser appears only after the answer.
        clickPreference(screen, "restore");
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        choose.onItemSelected(choose, new View(screen.getActivity()), 0, choose.getItems().get(0), false);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void hiddenAppsAreStoredAndLeaveTheDrawer() {
        installApp("org.example.music", "Music");
        installApp("org.example.zebra", "Zebra");
        LauncherPreferenceActivity hub = openSettings();
        // The drawer is read from the launcher, which stays stopped while the settings are shown.
        View drawer = launcher.get().findViewById(R.id.drawer_content);
        TestSupport.waitUntil(() -> texts(drawer).contains("Music"));
        PreferenceFragment screen = (PreferenceFragment) openHeader(hub, R.id.preference_header_drawer);

        clickPreference(screen, "hidden_apps");
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        // The hidden-apps row starts HiddenApplicationsActivity for a result with request code
        // 142.
        assertEquals(142, request.requestCode);
        HiddenApplicationsActivity hidden = Robolectric.buildActivity(HiddenApplicationsActivity.class, request.intent)
                .setup().get();
        ListView apps = (ListView) hidden.findViewById(R.id.listView);
        // The list loads later, so the test waits until both installed apps are listed.
        TestSupport.waitUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 2);
        // Checking row 0 and finishing stores that app's flattened component name followed by the
        // trailing character shown in the assertion.
        apps.setItemChecked(0, true);
        hidden.finish();
        assertEquals("org.example.music/org.example.music.Main\u20ac", prefs().getString("hidden_apps", null));
        // left again before its list has loaded, the screen keeps the stored list
        Robolectric.buildActivity(HiddenApplicationsActivity.class, request.intent).create().get().finish();
        assertEquals("org.example.music/org.example.music.Main\u20ac", prefs().getString("hidden_apps", null));
        // The result is handed to the hub by hand, with the result code the hidden-apps activity
        // set.
        shadowOf(hub).receiveResult(request.intent, shadowOf(hidden).getResultCode(), null);

        backToLauncher();
        // After the return Music leaves the drawer, while Zebra stays.
        TestSupport.waitUntil(() -> !texts(drawer).contains("Music"));
        assertTrue(texts(drawer).contains("Zebra"));
    }

    @Test
    public void iconPackChooserDefaultRowClearsThePackAndTheIconCache() {
        // The stored pack names a package that is not installed.
        prefs().edit().putString("icon_pack", "org.example.gone").commit();
        ComponentName music = installApp("org.example.music", "Music");
        LauncherPreferenceActivity hub = openSettings();
        IconCache cache = ((LauncherApplication) hub.getApplication()).getIconCache();
        // The test waits until the cache holds Music's icon, so that clearing it later can be
        // seen.
        TestSupport.waitUntil(() -> cache.getBitmap(music) != null);
        openHeader(hub, R.id.preference_header_icon_pack);
        // Opening this header starts ChooseIconPackActivity for a result with request code 432
        // instead of showing a fragment.
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(432, request.requestCode);

        ChooseIconPackActivity chooser = Robolectric.buildActivity(ChooseIconPackActivity.class, request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // With no icon pack installed, the only row is the default one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList(chooser.getString(R.string.str_default)),
                texts(list.getAdapter().getView(0, null, list)));
        // Clicking the default row removes icon_pack and finishes the chooser; once its result
        // reaches the hub, the cache no longer holds Music's icon.
        list.performItemClick(null, 0, 0);
        assertNull(prefs().getString("icon_pack", null));
        assertTrue(chooser.isFinishing());
        shadowOf(hub).receiveResult(request.intent, shadowOf(chooser).getResultCode(), null);
        assertNull(cache.getBitmap(music));

        backToLauncher();
        // After the return the launcher fills the cache again.
        TestSupport.waitUntil(() -> cache.getBitmap(music) != null);
    }

    @Test
    public void setNewIconPackRefusesAPackageThatIsNoIconPack() {
        prefs().edit().putString("icon_pack", "org.example.pack").commit();
        installApp("org.example.other", "Other");
        Intent intent = new Intent(context(), SetNewIconPackActivity.class)
                .putExtra("com.dalredor.launcher.intent.extra.ICON_PACK_PACKAGE", "org.example.other");
        SetNewIconPackActivity activity = Robolectric.buildActivity(SetNewIconPackActivity.class, intent).setup().get();
        // The package's label is shown, but the accept button stays disabled because the package
        // is no icon pack.
        assertEquals("Other", ((TextView) activity.findViewById(R.id.text2)).getText().toString());
        assertFalse(activity.findViewById(R.id.button_accept).isEnabled());
        activity.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling leaves the stored pack unchanged.
        assertEquals("org.example.pack", prefs().getString("icon_pack", null));
    }

    @Test
    public void defaultLauncherHeaderBringsUpTheHomeChooser() {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setPriority(1); // the other home app answers HOME first: this one is not the default
        installApp("org.example.home", "Other home", home);
        LauncherPreferenceActivity hub = openSettings();
        // With another home app installed, the default-launcher header is the second row.
        assertEquals(1, headerPosition(hub, R.id.preference_header_default_launcher));

        openHeader(hub, R.id.preference_header_default_launcher);
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // Bringing up the chooser leaves MockActivity's enabled state at its default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, hub.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(hub, MockActivity.class)));
    }

    @Test
    public void primeGateStaysClosedWhileNothingIsBought() {
        // Seeded at 7, which is read back as 5 once the drawer screen opens, while the column
        // picker offers 3 choices.
        prefs().edit().putInt("drawer_column_count", 7).commit();
        LauncherPreferenceActivity hub = openSettings();
        // The prime header is the first row, and the donate and restore-purchase menu items are
        // visible.
        assertEquals(0, headerPosition(hub, R.id.preference_header_prime));
        Menu menu = new MenuBuilder(hub);
        hub.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_donate).isVisible());
        assertTrue(menu.findItem(R.id.restore_purchase).isVisible());

        // The stand-in store answers unpaid to a purchase and to a restore.
        openHeader(hub, R.id.preference_header_prime);
        // The billing bind intent is answered with an empty Binder, so that the restore request
        // gets an answer.
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                store, new ComponentName("com.android.vending", "Billing"), new Binder());
        hub.onOptionsItemSelected(menu.findItem(R.id.restore_purchase));
        idle();
        assertEquals(hub.getString(R.string.prime_not_purchased), ShadowToast.getTextOfLatestToast());
        // After the unpaid answer, the prime header is still the first row.
        assertEquals(0, headerPosition(hub, R.id.preference_header_prime));

        PreferenceFragment drawer = (PreferenceFragment) openHeader(hub, R.id.preference_header_drawer);
        assertEquals(5, prefs().getInt("drawer_column_count", 0));
        clickPreference(drawer, "drawer_column_count");
        assertEquals(3, (int) ReflectionHelpers.callInstanceMethod(
                ShadowDialog.getLatestDialog().findViewById(R.id.pk_circlePicker), "getCount"));
        ShadowDialog.getLatestDialog().dismiss();
        hub.getFragmentManager().popBackStackImmediate();

        PreferenceFragment dock = (PreferenceFragment) openHeader(hub, R.id.preference_header_hotseat);
        // Without a purchase the double-tap row is disabled, while the swipe-up row stays enabled.
        assertFalse(dock.findPreference("dock_double_tap").isEnabled());
        assertTrue(dock.findPreference("dock_up").isEnabled());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        LauncherPreferenceActivity hub = openSettings();
        PreferenceFragment about = (PreferenceFragment) openHeader(hub, R.id.preference_header_about);
        ListView list = about.getListView();
        // The details text of the about screen's first row holds the app name and the version
        // string.
        String details = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_details))
                .getText().toString();
        assertTrue(details.contains(hub.getString(R.string.app_name)));
        assertTrue(details.contains(hub.getString(R.string.ver)));
    }
}
