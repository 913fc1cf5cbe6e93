/*
 * Robolectric tests drive the launcher's app drawer: opening it by swipe or by call, closing it by
 * back or by a home intent, grouping apps under letter headers, filtering and highlighting on
 * search, launching apps, dragging apps onto a page or the hotseat, hiding apps, and reacting to
 * package broadcasts. Each test sets preferences first and then calls start, which builds the
 * activity and waits until the list shows a label. After each animated action the test calls
 * settle, so scroll positions and status bar flags are final before it asserts anything. The four
 * apps installed before each test are shared fixtures, and some tests add more.
 */
package com.dalredor.launcher;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v7.view.menu.MenuItemImpl;

import com.android.internal.view.IDragAndDropPermissions;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalredor.launcher.fragment.GridFragment;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.util.CellPosition;
import com.dalredor.launcher.view.celllayout.CellLayout;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.DraggablePagedView;
import com.dalredor.launcher.view.DrawerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed 411dp by 891dp screen keeps the row positions and column widths asserted below the
 * same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DrawerTest {

    /**
     * The controller is kept so a test can pause, stop and destroy the activity and then start a
     * new one that reads changed preferences.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void installApps() {
        // This is committed before any activity is built, so the launch in start already sees it.
        prefs().edit().putBoolean("start_tutorial", false).commit();
        // The labels start with A, B and M, which gives three letter sections; the expected lists
        // in the tests depend on exactly these labels.
        installApp("org.example.music", "Music");
        installApp("org.example.bus", "Bus");
        installApp("org.example.alarm", "Alarm");
        installApp("org.example.apps", "Apps");
    }

    private static SharedPreferences prefs() {
        return LauncherPreferences.getPreferences();
    }

    /** Starts the launcher and waits until the drawer lists the app with the given label. */
    private void start(String label) {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
        // App loading can finish after setup returns, so this polls until the label appears
        // instead of asserting straight away.
        waitUntil(() -> texts(list()).contains(label));
        settle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.drawer_recyclerView);
    }

    private DrawerView drawer() {
        return (DrawerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean drawerOpen() {
        // Open means page 0 is active with no horizontal scroll, so a drawer that is still part
        // way through its scroll on page 0 counts as closed.
        return drawer().getActivePage() == 0 && drawer().getScrollX() == 0;
    }

    private boolean lightStatusBar() {
        return (drawer().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /** Runs the looper and draws frames, as a device would, until scrolls and animations end. */
    private void settle() {
        View decor = activity.getWindow().getDecorView();
        // Drawing matters as well as idling, because a view advances its scroll animation from
        // computeScroll during draw; 60 rounds of 20 ms move the clock on by 1.2 seconds in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The drawer row that shows the label. */
    private View row(String label) {
        // Only attached children are searched, so a row that is scrolled out of view is not found
        // and the lookup throws.
        for (int i = 0; i < list().getChildCount(); i++) {
            View child = list().getChildAt(i);
            TextView text = child.findViewById(R.id.icon_text);
            if (text != null && text.getText().toString().equals(label))
                return child;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void swipeOpensDrawerAndBackOrHomeClosesIt() {
        // A light drawer behind the status bar while the dock above the pages is dark.
        prefs().edit().putInt("color_drawer", 0xFFEEEEEE).commit();
        start("Music");
        assertFalse(drawerOpen());
        assertFalse(lightStatusBar());

        // A rightward fling on the workspace, whose first page cannot scroll further left.
        long t = SystemClock.uptimeMillis();
        // The gesture runs along the vertical middle of the drawer.
        float y = drawer().getHeight() / 2f;
        // Five moves of 60 px at 10 ms steps take x from 40 to 340 within 60 ms, which is fast
        // enough to count as a fling and not a slow drag.
        drawer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int i = 1; i <= 5; i++)
            drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 60, y, 0));
        drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 340, y, 0));
        settle();
        assertTrue(drawerOpen());
        assertTrue(lightStatusBar());

        // Back while the drawer is open must close it and must not finish the activity.
        activity.onBackPressed();
        settle();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        assertFalse(lightStatusBar());

        DraggablePagedView pages = activity.findViewById(R.id.bottomViewPager);
        // The bottom pager is moved to page 2 before the drawer opens; the home intent below must
        // both close the drawer and set the pager back to the default page.
        pages.setActivePage(2);
        activity.openDrawer();
        settle();
        assertTrue(drawerOpen());
        // newIntent delivers a home intent to the running activity, as happens when home is
        // pressed while the launcher is already in front.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
        assertFalse(drawerOpen());
        assertEquals(LauncherPreferences.getDefaultPage(), pages.getActivePage());
    }

    @Test
    public void listsAppsByLabelUnderLettersAsGridOrList() {
        // A label that starts with a digit is expected under the "#" header, ahead of every letter
        // section.
        installApp("org.example.maps", "3D Maps");
        prefs().edit().putInt("drawer_column_count", 3).putInt("color_drawer", 0xFF336699)
                .putInt("label_drawer_color", 0xFFFF0000).putInt("label_drawer_font", 2)
                .putInt("icon_drawer_scale", 100).commit();
        start("Music");
        assertEquals(Arrays.asList("#", "3D Maps", "A", "Alarm", "Apps", "B", "Bus", "M", "Music"), texts(list()));
        // "0": a grid of three columns, a section's apps side by side
        assertEquals(row("Alarm").getTop(), row("Apps").getTop());
        // Each of the three columns is a third of the list width, so the left edges of
        // neighbouring cells in one row differ by exactly that amount.
        assertEquals(list().getWidth() / 3, row("Apps").getLeft() - row("Alarm").getLeft());
        assertEquals(0xFF336699, ((ColorDrawable) ((View) list().getParent()).getBackground()).getColor());
        TextView label = row("Bus").findViewById(R.id.icon_text);
        assertEquals(0xFFFF0000, label.getCurrentTextColor());
        // The test expects font value 2 to produce a bold typeface.
        assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        // With icon_drawer_scale at 100 the drawer icon is expected at 1.5 times the workspace
        // icon size, so a 48 px workspace icon would give a 72 px drawer icon.
        assertEquals((int) (iconSize * 1.5f), row("Bus").findViewById(R.id.icon_image).getLayoutParams().width);

        // "1": one app a row
        controller.pause().stop().destroy();
        prefs().edit().putString("drawer_layout_type", "1").commit();
        start("Music");
        assertTrue(row("Apps").getTop() > row("Alarm").getTop());
        assertEquals(row("Alarm").getLeft(), row("Apps").getLeft());
    }

    @Test
    public void searchFiltersAndHighlightsUntilDrawerCloses() {
        start("Music");
        activity.openDrawer();
        settle();
        FloatingSearchView search = activity.findViewById(R.id.floating_search_view);
        search.setSearchFocused(true);
        // The query "uS" matches "Bus" and "Music" regardless of case, and only the letter headers
        // that still have matches stay in the list.
        editText(search).setText("uS");
        waitUntil(() -> texts(list()).equals(Arrays.asList("B", "Bus", "M", "Music")));
        Spanned music = (Spanned) ((TextView) row("Music").findViewById(R.id.icon_text)).getText();
        BackgroundColorSpan[] spans = music.getSpans(0, music.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // The highlight in "Music" covers indexes 1 up to 3, which is the matched "us".
        assertEquals(1, music.getSpanStart(spans[0]));
        assertEquals(3, music.getSpanEnd(spans[0]));

        activity.closeDrawer();
        settle();
        // Closing the drawer clears the query and restores the full list; there is no "#" section
        // here because this test installs no app whose label starts with a digit.
        assertEquals("", search.getQuery());
        waitUntil(() -> texts(list()).equals(Arrays.asList("A", "Alarm", "Apps", "B", "Bus", "M", "Music")));
        // The range 0 to 5 covers all of "Music", so no highlight remains anywhere in the label.
        assertEquals(0, ((Spanned) ((TextView) row("Music").findViewById(R.id.icon_text)).getText())
                .getSpans(0, 5, BackgroundColorSpan.class).length);
    }

    /**
     * A depth-first search returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void tapLaunchesAppAndClosesDrawer() {
        start("Music");
        activity.openDrawer();
        settle();
        row("Music").performClick();
        // The shadow records started intents, so nothing is launched and the intent can be
        // inspected here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The expected class is the package name followed by ".Main", which the hidden-app and
        // removal tests also use as the component installApp registers.
        assertEquals(new ComponentName("org.example.music", "org.example.music.Main"), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        settle();
        assertFalse(drawerOpen());
    }

    @Test
    public void dragFromDrawerDropsOnEmptyCellOfPageAndHotseat() {
        start("Music");
        Fragment page = activity.getFragmentManager().findFragmentByTag(GridFragment.tagFor(0));
        Fragment hotseat = activity.getFragmentManager().findFragmentByTag("hotseat_fragment");
        String[][] drops = {{"Bus", "org.example.bus"}, {"Alarm", "org.example.alarm"}};
        for (int i = 0; i < 2; i++) {
            Fragment target = i == 0 ? page : hotseat;
            // Drops are checked in stored items under screen 0 for the first page and screen 50
            // for the hotseat.
            int screen = i == 0 ? 0 : 50;
            activity.openDrawer();
            settle();
            // The long click starts the drag, and the drawer is expected to close so that the
            // target layout is visible.
            assertTrue(row(drops[i][0]).performLongClick());
            settle();
            assertFalse(drawerOpen());
            // The local state that the long click handed to the drag is read from the view root's
            // hidden field and passed into the synthetic events, so the target sees the same
            // source object a real drag would carry.
            Object source = ReflectionHelpers.getField(
                    ReflectionHelpers.callInstanceMethod(list(), "getViewRootImpl"), "mLocalDragState");
            CellLayout cells = target.getView().findViewById(R.id.cellLayout);
            CellPosition free = firstFreeCell(cells);
            // cellToScreenPoint gives screen coordinates, but dispatchDragEvent expects
            // coordinates relative to the view, so the layout's own screen origin is subtracted.
            Point point = cells.cellToScreenPoint(free);
            int[] origin = new int[2];
            cells.getLocationOnScreen(origin);
            // The events go in the order a platform drag delivers them: the start, then the drop,
            // then the end.
            for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
                cells.dispatchDragEvent(dragEvent(action, point.x - origin[0], point.y - origin[1], source));
            settle();
            assertTrue(HomeScreenTest.storedPackages(screen).contains(drops[i][1]));
            assertFalse(cells.isAreaFree(free, 1, 1));
        }
    }

    private static CellPosition firstFreeCell(CellLayout cells) {
        // Scanning rows top to bottom and columns left to right makes the chosen cell the first
        // free 1x1 cell in that order.
        for (int row = 0; ; row++)
            for (int column = 0; column < cells.getAdapter().getColumnCount(); column++)
                if (cells.isAreaFree(new CellPosition(row, column), 1, 1))
                    return new CellPosition(row, column);
    }

    private static DragEvent dragEvent(int action, float x, float y, Object localState) {
        // DragEvent.obtain is hidden, so it is called through reflection; the parameter types must
        // match its signature exactly or the method is not found. Only the action, the position
        // and the local state carry values, and the rest are zero, null or false.
        return ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                ClassParameter.from(int.class, action), ClassParameter.from(float.class, x),
                ClassParameter.from(float.class, y), ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, 0f), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, localState),
                ClassParameter.from(ClipDescription.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(SurfaceControl.class, null),
                ClassParameter.from(IDragAndDropPermissions.class, null), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void hiddenAppsStayOutOfTheList() {
        // The value holds the component names of Bus and Alarm joined by a separator character, so
        // the "B" section disappears entirely while "A" stays for Apps.
        prefs().edit().putString("hidden_apps", "org.example.bus/org.example.bus.Main€org.example.alarm/org.example.alarm.Main").commit();
        start("Music");
        assertEquals(Arrays.asList("A", "Apps", "M", "Music"), texts(list()));
    }

    @Test
    public void installingAndRemovingAppsRefreshesListAndRemovedIconPackIsReset() {
        // The selected icon pack names a package that the test removes at the end.
        prefs().edit().putString("icon_pack", "org.example.pack").commit();
        start("Music");
        installApp("org.example.clock", "Clock");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.clock")));
        waitUntil(() -> texts(list()).contains("Clock"));
        // apps on external storage that becomes available: the broadcast names no package
        installApp("org.example.card", "Card");
        // This broadcast names no package, so Card can only appear if the whole app list is
        // reloaded.
        activity.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        waitUntil(() -> texts(list()).contains("Card"));

        // The activity is taken out of the package manager before the broadcast, so a reload no
        // longer finds Bus.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("org.example.bus", "org.example.bus.Main"));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.bus")));
        waitUntil(() -> !texts(list()).contains("Bus"));

        // Removing the package that provides the selected icon pack is expected to reset the
        // selection to null.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.pack")));
        settle();
        assertEquals(null, ((LauncherApplication) activity.getApplication()).getIconPack().getSelectedPackage());
    }

    @Test
    public void searchBarMenuOpensSettings() {
        start("Music");
        activity.openDrawer();
        settle();
        FloatingSearchView search = activity.findViewById(R.id.floating_search_view);
        for (MenuItemImpl item : search.getCurrentMenuItems())
            if (item.getItemId() == R.id.action_settings)
                item.invoke();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherPreferenceActivity.class.getName(), started.getComponent().getClassName());
        // The settings intent carries the launching activity's hashCode as an extra.
        assertEquals(activity.hashCode(), started.getIntExtra("communicator_source_hashcode", -1));
        settle();
        assertFalse(drawerOpen());
    }
}
