/*
 * Robolectric tests that drive LauncherActivity through simulated input and check its effects on
 * the item database. Each test first stores apps, folders, shortcuts or widgets through
 * ItemDatabase. It then calls start(), which builds the activity and waits until a given label
 * shows on page 0, and sends taps, long presses, drag events and swipes. Checks cover started
 * intents, toasts, popup windows and rows read straight from the SQLite file. A drag always begins
 * with longPress or longPressAt, which returns the drag's local state; dispatch then feeds that
 * state through DRAG_STARTED, DRAG_LOCATION, DROP and DRAG_ENDED, idling the main looper after
 * each event.
 */
package com.dalredor.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.PagedView;
import com.dalredor.launcher.util.ActivityCommunicator;
import com.dalredor.launcher.view.DraggablePagedView;
import com.dalredor.launcher.view.FolderGridView;
import com.dalredor.launcher.view.celllayout.CellLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen qualifiers keep the grid's cell geometry the same on every run, which the
 * cell() arithmetic and the widget-resize offsets rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WorkspaceItemsTest {

    /**
     * Set only by start(); grid, hotseat, dropOnAction and the one-argument dragTo read it, so
     * they need start() to have run first.
     */
    private LauncherActivity activity;

    @Before
    public void skipFirstLaunch() {
        // commit() writes synchronously, so these flags are stored before start() builds the
        // activity.
        LauncherPreferences.getPreferences().edit().putBoolean("first_launch_grid", false)
                .putBoolean("first_launch_hotseat", false).putBoolean("start_tutorial", false).commit();
    }

    @Test
    public void tapLaunchesAppAndShortcutAndMissingAppShowsNotInstalled() {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        // Registers an app with an https VIEW filter, so the News shortcut's intent has an
        // activity that matches it.
        installApp("org.example.browser", "Browser", browser);
        installApp("org.example.music", "Music");
        place(0, app("org.example.music", 0, 0));
        // Type 2 is stored through insertShortcut, with an 8x8 bitmap as its icon.
        LauncherItem shortcut = new LauncherItem(2);
        shortcut.setTitle("News");
        shortcut.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")));
        shortcut.getCoordinates().setPosition(0, 1);
        database().insertShortcut(shortcut, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // This package is never installed, so the item shows its package name, and the test later
        // taps it by that name.
        place(0, app("org.example.gone", 0, 2));
        start("News");
        // With activity checking on, Robolectric refuses to start an intent that resolves to
        // nothing, so tapping the missing app fails to launch instead of being recorded.
        shadowOf(activity.getApplication()).checkActivities(true);

        tap(item(grid(0), "Music"));
        assertEquals(new ComponentName("org.example.music", "org.example.music.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        tap(item(grid(0), "News"));
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(item(grid(0), "org.example.gone"));
        // No start was recorded; the launcher reports the failure with its not-installed toast
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDragsItemToCellPageHotseatAndFolder() {
        installApp("org.example.music", "Music");
        installApp("org.example.camera", "Camera");
        place(0, app("org.example.music", 0, 0));
        place(0, app("org.example.camera", 0, 1));
        folder("Box", 1, 0);
        start("Box");

        LauncherPreferences.getPreferences().edit().putBoolean("lock_desktop", true).commit();
        // While lock_desktop is true, a long press starts no drag, so no local state is recorded.
        assertNull(longPress(item(grid(0), "Music")));
        assertEquals(activity.getString(R.string.desktop_locked), ShadowToast.getTextOfLatestToast());
        LauncherPreferences.getPreferences().edit().putBoolean("lock_desktop", false).commit();

        // another cell of the page
        dragTo(longPress(item(grid(0), "Music")), cell(grid(0), 2, 3));
        // cellIndex turns (row 2, column 3) into the stored index through Coordinates.toIndex, so
        // the expected value follows the app's own encoding.
        waitUntil(() -> rows("SELECT index_in_grid FROM items WHERE package = 'org.example.music' AND page_index = 0")
                .equals(Arrays.asList(String.valueOf(cellIndex(2, 3)))));

        // hovering the folder grows its icon, dropping adds the item to it
        Object drag = longPress(item(grid(0), "Camera"));
        // The folder drop is dispatched by hand rather than with dragTo, because the hover
        // animation must be checked between the location event and the drop.
        View root = activity.getWindow().getDecorView();
        dispatch(root, drag, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        float[] box = centre(item(grid(0), "Box"));
        dispatch(root, drag, DragEvent.ACTION_DRAG_LOCATION, box[0], box[1]);
        assertTrue(item(grid(0), "Box").findViewById(R.id.icon_image).getAnimation() != null);
        dispatch(root, drag, DragEvent.ACTION_DROP, box[0], box[1]);
        dispatch(root, drag, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        // The child counts as moved once its parent_folder equals the folder row's _id.
        waitUntil(() -> rows("SELECT parent_folder FROM items WHERE package = 'org.example.camera'")
                .equals(rows("SELECT _id FROM items WHERE label = 'Box'")));

        // the hotseat
        dragTo(longPress(item(grid(0), "Music")), cell(hotseat(), 0, 0));
        // An item dropped on the hotseat is stored with page_index 50, which is the value this
        // query expects.
        waitUntil(() -> rows("SELECT page_index FROM items WHERE package = 'org.example.music'").equals(Arrays.asList("50")));

        // the next page, turned by resting at the right edge
        DraggablePagedView pages = activity.findViewById(R.id.bottomViewPager);
        drag = longPress(item(hotseat(), "Music"));
        dispatch(root, drag, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        // Rests the drag two pixels inside the pager's right edge, at half its height.
        dispatch(root, drag, DragEvent.ACTION_DRAG_LOCATION, at[0] + pages.getWidth() - 2, at[1] + pages.getHeight() / 2f);
        // The idle lets time pass while the drag rests at the edge; frames then draws for 600 ms
        // so the page scroll runs to its end.
        idle(1100);
        frames(root, 600);
        assertEquals(1, pages.getActivePage());
        // The target cell is computed only after the turn, because cell() reads page 1's current
        // place in the window.
        float[] target = centre(cell(grid(1), 1, 1));
        dispatch(root, drag, DragEvent.ACTION_DRAG_LOCATION, target[0], target[1]);
        dispatch(root, drag, DragEvent.ACTION_DROP, target[0], target[1]);
        dispatch(root, drag, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        waitUntil(() -> rows("SELECT page_index, index_in_grid FROM items WHERE package = 'org.example.music'")
                .equals(Arrays.asList("1", String.valueOf(cellIndex(1, 1)))));
    }

    @Test
    public void folderOpensByTapDoubleTapOrFlingAndEditsItsChildren() {
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        installApp("org.example.gamma", "Gamma");
        folder("Box", 0, 0, "org.example.alpha", "org.example.beta", "org.example.gamma");
        start("Box");

        tap(item(grid(0), "Box"));
        // The popup lists the folder label first, then the children.
        assertEquals(Arrays.asList("Box", "Alpha", "Beta", "Gamma"), texts(popup()));
        FolderGridView grid = popup().findViewById(R.id.folder_grid);
        // Taps the centre of the first child, in the folder grid's own coordinates.
        tapAt(grid, grid.getChildAt(0).getWidth() / 2f, grid.getChildAt(0).getHeight() / 2f);
        assertEquals("org.example.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Gives the popup time to close after the launch.
        idle(1000);
        assertNull(popup());

        doubleTap(item(grid(0), "Box"));
        View window = popup();
        grid = window.findViewById(R.id.folder_grid);
        // Alpha onto Gamma swaps them; Beta onto the trash removes it; the label is renamed.
        Object drag = longPressAt(grid, grid.getChildAt(0));
        dragTo(window, drag, grid.getChildAt(2));
        drag = longPressAt(grid, grid.getChildAt(1));
        dragTo(window, drag, window.findViewById(R.id.folder_trash));
        ((TextView) window.findViewById(R.id.folder_label)).setText("Tools");
        // The order is checked in the views before the popup closes; the database is checked only
        // after closing.
        assertEquals(Arrays.asList("Gamma", "Alpha"), texts(grid));
        // A touch at (-10, -10) lands outside the popup's content, which is what closes it here.
        touch(window, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), -10, -10);
        idle(1000);
        assertNull(popup());
        waitUntil(() -> rows("SELECT label FROM items WHERE type = 1").equals(Arrays.asList("Tools"))
                && rows("SELECT package FROM items WHERE parent_folder > 0 ORDER BY index_in_grid")
                .equals(Arrays.asList("org.example.gamma", "org.example.alpha")));

        // An upward fling on the folder icon opens the same popup, now under the new label.
        flingUp(item(grid(0), "Tools"));
        assertEquals(Arrays.asList("Tools", "Gamma", "Alpha"), texts(popup()));
    }

    @Test
    public void dragActionBarOffersTheItemsActionsAndRunsTheOneDroppedOn() {
        installApp("org.example.music", "Music");
        installApp("org.example.zeta", "Zeta");
        // The lower-case label matters for action 13 below: in plain character order 'Z' comes
        // before 'a', so the expected alpha-before-zeta order holds only if the order ignores
        // case.
        installApp("org.example.alpha", "alpha");
        place(0, app("org.example.music", 0, 0));
        folder("Box", 0, 1, "org.example.zeta", "org.example.alpha");
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("org.example.clock", "org.example.clock.Clock");
        info.configure = new ComponentName("org.example.clock", "org.example.clock.Setup");
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = "org.example.clock";
        info.providerInfo.nonLocalizedLabel = "Clock";
        // Binds widget id 7 to a provider whose configure component the reconfigure action is
        // expected to start.
        shadowOf(AppWidgetManager.getInstance(context())).addBoundWidget(7, info);
        // Type 5 is a widget 1 row tall and 2 columns wide, placed at row 2, column 0.
        LauncherItem widget = new LauncherItem(5);
        widget.setAppWidgetId(7);
        widget.setHeight(1);
        widget.setWidth(2);
        widget.getCoordinates().setPosition(2, 0);
        place(0, widget);
        start("Box");

        View music = item(grid(0), "Music");
        // The list is the bar's child ids in view order, read while the drag is active; 11 starts
        // an uninstall (ACTION_DELETE) for the package.
        assertEquals(Arrays.asList(15, 11, 14, 12, 10), dropOnAction(music, 11));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:org.example.music", started.getAction() + " " + started.getData());
        dropOnAction(music, 12);
        started = shadowOf(activity).getNextStartedActivity();
        // Action 12 opens the app-details settings screen for the package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:org.example.music", started.getAction() + " " + started.getData());
        dropOnAction(music, 14);
        // Action 14 starts an intent that wraps, as EXTRA_INTENT, a share intent whose text ends
        // with the package id.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=org.example.music"));

        // Edit icon: the picker stores the chosen icon on the item and tells the launcher to reload the grids.
        dropOnAction(music, 15);
        started = shadowOf(activity).getNextStartedActivity();
        // Builds the icon picker from the intent action 15 started, so the picker receives that
        // intent's extras.
        ProviderIconActivity picker = Robolectric.buildActivity(ProviderIconActivity.class, started).setup().get();
        picker.onIconSelected("org.example.pack", "music");
        assertTrue(picker.isFinishing());
        assertArrayEquals(new int[]{0}, ActivityCommunicator.consumeTargetResults(activity));
        // The stored value joins the pack and the icon name with a '€' separator.
        waitUntil(() -> rows("SELECT custom_icon_info FROM items WHERE package = 'org.example.music'")
                .equals(Arrays.asList("org.example.pack€music")));

        dropOnAction(music, 10);
        // Action 10, offered for every kind of item, deletes the item's row.
        waitUntil(() -> rows("SELECT _id FROM items WHERE package = 'org.example.music'").isEmpty());

        // A folder is offered only 13 and 10; dropping on 13 reorders its children.
        assertEquals(Arrays.asList(13, 10), dropOnAction(item(grid(0), "Box"), 13));
        waitUntil(() -> rows("SELECT package FROM items WHERE parent_folder > 0 ORDER BY index_in_grid")
                .equals(Arrays.asList("org.example.alpha", "org.example.zeta")));

        // Once Music is removed, child 1 of the page is the clock widget.
        View clock = grid(0).getChildAt(1);
        assertTrue(clock instanceof AppWidgetHostView);
        // Action 17 starts the provider's configure activity, passing widget id 7 as an extra.
        assertEquals(Arrays.asList(16, 17, 10), dropOnAction(clock, 17));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(info.configure, started.getComponent());
        assertEquals(7, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        dropOnAction(clock, 16);
        // After action 16 the page intercepts every touch, since it is now resizing the widget.
        assertTrue(grid(0).onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // the frame's right edge, dragged one cell sideways through the window, widens the widget
        CellLayout page = grid(0);
        int cellWidth = (page.getWidth() - page.getPaddingLeft() - page.getPaddingRight()) / page.getAdapter().getColumnCount();
        // The widget covers columns 0 and 1 of row 2, so its right edge lies half a cell left of
        // the centre of cell (2, 2).
        float[] edge = centre(cell(page, 2, 2));
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, t, t, edge[0] - cellWidth / 2f, edge[1]);
        for (int i = 1; i <= 4; i++)
            touch(root, MotionEvent.ACTION_MOVE, t, t + i * 50, edge[0] - cellWidth / 2f + i * cellWidth / 4f, edge[1]);
        touch(root, MotionEvent.ACTION_UP, t, t + 250, edge[0] + cellWidth / 2f, edge[1]);
        assertEquals(3, ((CellLayout.LayoutParams) clock.getLayoutParams()).columnSpan);
        // a swipe that starts off the frame ends the resizing and runs the swipe's action, here opening the drawer
        LauncherPreferences.getPreferences().edit().putBoolean("gesture_grid_up_enabled", true)
                .putInt("gesture_grid_up_type", 0).putString("gesture_grid_up_data", "0").commit();
        // Cell (3, 3) is empty; the swipe moves 300 px up over 100 ms.
        float[] free = centre(cell(page, 3, 3));
        t = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, t, t, free[0], free[1]);
        touch(root, MotionEvent.ACTION_MOVE, t, t + 50, free[0], free[1] - 150);
        touch(root, MotionEvent.ACTION_UP, t, t + 100, free[0], free[1] - 300);
        // Resizing has ended, so the page no longer intercepts touches.
        assertFalse(page.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // The check reads the active page of the first child of the content view.
        assertEquals(0, ((PagedView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getActivePage());
    }

    @Test
    public void folderShowsChildrenInTheirStoredOrder() {
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.beta", "Beta");
        LauncherItem box = folder("Box", 0, 0);
        // stored second, but first in the folder's order (as after a swap or a sort)
        database().saveChild(box, app("org.example.beta", 1, 0), false);
        database().saveChild(box, app("org.example.alpha", 0, 0), false);
        start("Box");

        tap(item(grid(0), "Box"));
        // Alpha shows before Beta because its stored position (0, 0) comes before (1, 0), whatever
        // the order in which the children were saved.
        assertEquals(Arrays.asList("Box", "Alpha", "Beta"), texts(popup()));
    }

    // ---- setup ----

    private static LauncherItem app(String pkg, int row, int column) {
        // Type 0 is an app item; the activity name pkg + ".Main" is the component the first test
        // expects to be launched.
        LauncherItem item = new LauncherItem(0);
        item.setComponentName(new ComponentName(pkg, pkg + ".Main"));
        item.getCoordinates().setPosition(row, column);
        return item;
    }

    private static ItemDatabase database() {
        return ((LauncherApplication) context()).getItemDatabase();
    }

    private static void place(int page, LauncherItem item) {
        // The page is written both on the item and as the insert argument, so the two agree.
        item.setPage(page);
        database().insertItem(item, page);
    }

    static LauncherItem folder(String title, int row, int column, String... packages) {
        // The folder row is inserted before its children are saved against it. Each child is
        // placed at (0, 0) and added in argument order.
        LauncherItem folder = new LauncherItem(1);
        folder.setTitle(title);
        folder.getCoordinates().setPosition(row, column);
        place(0, folder);
        for (String pkg : packages) {
            LauncherItem child = app(pkg, 0, 0);
            folder.addChild(child);
            database().saveChild(folder, child, false);
        }
        return folder;
    }

    private void start(String shownLabel) {
        // setup() runs the activity through create, start and resume. Items may appear later, so
        // the wait polls until the label is shown.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(() -> texts(grid(0)).contains(shownLabel));
    }

    private static int cellIndex(int row, int column) {
        // Builds a throwaway item only to reach Coordinates.toIndex for the given cell.
        LauncherItem probe = new LauncherItem(0);
        probe.getCoordinates().setPosition(row, column);
        return probe.getCoordinates().toIndex();
    }

    /** Every column of every row the query returns, as strings. */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // The file is opened read-only on each call and closed in finally, so each query sees
        // whatever the launcher has committed by then. Rows are flattened, so one row of a
        // two-column query such as (1, 17) yields ["1", "17"]. A null column gives a null string.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("FeedReader.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.add(c.getString(i));
        } finally {
            db.close();
        }
        return out;
    }

    // ---- views ----

    private CellLayout grid(int page) {
        return TestSupport.grid(activity, page);
    }

    private CellLayout hotseat() {
        // The hotseat's grid is the cellLayout found inside hotseatContainer.
        return activity.findViewById(R.id.hotseatContainer).findViewById(R.id.cellLayout);
    }

    static View item(ViewGroup parent, String label) {
        // Only direct children are searched; the first whose icon_text equals the label is
        // returned. Views without that text, such as widgets, are skipped.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView text = parent.getChildAt(i).findViewById(R.id.icon_text);
            if (text != null && label.contentEquals(text.getText()))
                return parent.getChildAt(i);
        }
        // A missing label fails the test with this message instead of returning null.
        throw new AssertionError(label + " not shown");
    }

    /** A stand-in view at the cell, only for its place on the window. */
    static View cell(CellLayout layout, int row, int column) {
        View spot = new View(layout.getContext());
        // The window-space centre of the cell is stored as a float[] tag, which centre() returns
        // as it is. For example, on a 400 px wide page with no padding and 4 columns, cellWidth is
        // 100, so column 2 starts at at[0] + 200 and centres at at[0] + 250.
        int cellWidth = (layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight()) / layout.getAdapter().getColumnCount();
        int cellHeight = (layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom()) / layout.getAdapter().getRowCount();
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        int left = at[0] + layout.getPaddingLeft() + column * cellWidth, top = at[1] + layout.getPaddingTop() + row * cellHeight;
        spot.setTag(new float[]{left + cellWidth / 2f, top + cellHeight / 2f});
        return spot;
    }

    private static float[] centre(View v) {
        // A float[] tag set by cell() takes precedence over the view's own bounds.
        if (v.getTag() instanceof float[])
            return (float[]) v.getTag();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    // ---- gestures ----

    /** Robolectric draws no frames: draws the window while time passes, so scrolls advance. */
    private static void frames(View root, long ms) {
        // The root must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height. With ms = 600, the loop idles and draws 38 times, at t = 0, 16, ... 592.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            root.draw(new Canvas(bitmap));
        }
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, long downTime, long time, float x, float y) {
        // Every event of one gesture must share the same downTime; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        // Taps at (5, 5) in the view's own coordinates, near its top-left corner.
        tapAt(v, 5, 5);
    }

    private static void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(v, MotionEvent.ACTION_UP, t, t + 50, x, y);
        idle(400);
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 5, 5);
        touch(v, MotionEvent.ACTION_UP, t, t + 50, 5, 5);
        // The second press comes 120 ms after the first, inside the platform's default double-tap
        // timeout of 300 ms.
        touch(v, MotionEvent.ACTION_DOWN, t + 120, t + 120, 5, 5);
        touch(v, MotionEvent.ACTION_UP, t + 120, t + 170, 5, 5);
        idle(400);
    }

    private static void flingUp(View v) {
        // The touch moves 150 px up in 30 ms, about 5000 px per second.
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, 5, 150);
        touch(v, MotionEvent.ACTION_MOVE, t, t + 10, 5, 100);
        touch(v, MotionEvent.ACTION_MOVE, t, t + 20, 5, 50);
        touch(v, MotionEvent.ACTION_UP, t, t + 30, 5, 0);
        idle(400);
    }

    /** Holds a touch on the child of the grid until the long-press fires; returns the drag's local state. */
    private static Object longPressAt(ViewGroup grid, View child) {
        long t = SystemClock.uptimeMillis();
        // The child's centre is taken in the grid's coordinates, since the events are sent to the
        // grid.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, t, t, x, y);
        // Holding the press for a second lets the long-press fire; CANCEL then ends the touch
        // without a click.
        idle(1000);
        touch(grid, MotionEvent.ACTION_CANCEL, t, t + 1000, x, y);
        // The platform keeps a started drag's local state in this view-root field; it stays null
        // when no drag began.
        return ReflectionHelpers.getField(grid.getViewRootImpl(), "mLocalDragState");
    }

    /** The root of the shown folder popup window, null if none. */
    private static View popup() {
        // Scans every window root, including popup windows, and returns the first one that holds a
        // folder grid.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.findViewById(R.id.folder_grid) != null)
                return root;
        return null;
    }

    /** Long-presses the view and returns the drag's local state the program handed over, if any. */
    private static Object longPress(View v) {
        // performLongClick runs the long-click handling at once, without waiting for any timeout.
        v.performLongClick();
        return ReflectionHelpers.getField(v.getViewRootImpl(), "mLocalDragState");
    }

    /** Delivers a drag event to the window of root as the system would, at window coordinates. */
    private static void dispatch(View root, Object state, int action, float x, float y) {
        DragEvent e = DragEvent.obtain(action, x, y, 0, 0, 0, state, null, null, null, null, false);
        root.getViewRootImpl().dispatchDragEvent(e);
        // After DRAG_STARTED the looper idles longer (500 ms instead of 50) so work posted at the
        // start of the drag can run.
        idle(action == DragEvent.ACTION_DRAG_STARTED ? 500 : 50);
    }

    /** Drags the item onto the action bar's action with that id; returns the ids of the actions offered. */
    private List<Integer> dropOnAction(View item, int id) {
        View root = activity.getWindow().getDecorView();
        Object drag = longPress(item);
        dispatch(root, drag, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        ViewGroup bar = activity.findViewById(R.id.home_extras_frame);
        // The ids are read after DRAG_STARTED, when the bar holds the actions offered for this
        // item.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            ids.add(bar.getChildAt(i).getId());
        float[] at = centre(bar.findViewById(id));
        dispatch(root, drag, DragEvent.ACTION_DRAG_LOCATION, at[0], at[1]);
        dispatch(root, drag, DragEvent.ACTION_DROP, at[0], at[1]);
        dispatch(root, drag, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        idle(500);
        return ids;
    }

    private void dragTo(Object state, View target) {
        // Sends the drag to the activity's own window.
        dragTo(activity.getWindow().getDecorView(), state, target);
    }

    static void dragTo(View root, Object state, View target) {
        // The target is measured once, before any event, and this single point serves both the
        // location event and the drop.
        float[] at = centre(target);
        dispatch(root, state, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        dispatch(root, state, DragEvent.ACTION_DRAG_LOCATION, at[0], at[1]);
        dispatch(root, state, DragEvent.ACTION_DROP, at[0], at[1]);
        dispatch(root, state, DragEvent.ACTION_DRAG_ENDED, 0, 0);
    }
}
