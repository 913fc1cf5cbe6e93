package com.dalredor.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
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

    private ActivityController<LauncherActivity> launcher;
    private ActivityController<LauncherPreferenceActivity> settings;

    /** Starts the launcher and opens the settings hub through its menu item, as a user does. */
    private LauncherPreferenceActivity openSettings() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop();
        settings = Robolectric.buildActivity(LauncherPreferenceActivity.class, intent).setup();
        return settings.get();
    }

    /** Leaves the settings and brings the launcher back, which refreshes what the settings handed back. */
    private void backToLauncher() {
        settings.pause().stop().destroy();
        launcher.restart().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView headerList(LauncherPreferenceActivity activity) {
        return (ListView) activity.findViewById(R.id.pk_headerList);
    }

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
        list.performItemClick(list.getAdapter().getView(position, null, list), position, headerId);
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.pk_fragmentContainer);
    }

    /** Clicks the row of a preference in its screen's list. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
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
        ReflectionHelpers.callInstanceMethod(picker, "setValue", ClassParameter.from(int.class, value));
    }

    private static int headerIconColor(LauncherPreferenceActivity activity, int position) {
        ListView list = headerList(activity);
        ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.icon);
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor();
    }

    @Test
    public void hubListsScreensInThemeColourAndOpensThemByTag() {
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
        assertEquals(0xFF336699, headerIconColor(hub, headerPosition(hub, R.id.preference_header_drawer)));

        Fragment drawer = openHeader(hub, R.id.preference_header_drawer);
        assertTrue(drawer instanceof DrawerPreferenceFragment);
        assertSame(drawer, hub.getFragmentManager().findFragmentByTag(DrawerPreferenceFragment.class.getName()));
        assertEquals(hub.getString(R.string.drawer), hub.getTitle().toString());
        assertFalse(headerList(hub).isShown());
        hub.getFragmentManager().popBackStackImmediate();
        assertTrue(headerList(hub).isShown());

        // A new theme colour picked elsewhere recolours the headers when the hub comes back.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("theme_color", 0xFF00AA00).commit();
        settings.pause().resume();
        assertEquals(0xFF00AA00, headerIconColor(hub, headerPosition(hub, R.id.preference_header_prime)));
        assertEquals(0xFF00AA00, headerIconColor(hub, headerPosition(hub, R.id.preference_header_drawer)));
    }

    @Test
    public void drawerScreenEditsTheDrawer() {
        LauncherPreferenceActivity hub = openSettings();
        DrawerPreferenceFragment screen = (DrawerPreferenceFragment) openHeader(hub, R.id.preference_header_drawer);

        clickPreference(screen, "theme");
        Intent theme = shadowOf(hub).getNextStartedActivity();
        assertEquals(WorkspaceThemeActivity.class.getName(), theme.getComponent().getClassName());
        assertEquals(5, theme.getIntExtra("extra_component_type", -1));

        clickPreference(screen, "drawer_column_count");
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.pk_circlePicker), 3);
        pressOk(dialog);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context()).getInt("drawer_column_count", 0));

        clickPreference(screen, "drawer_layout_type");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(LauncherPreferences.isDrawerLayoutAlt());
    }
}
