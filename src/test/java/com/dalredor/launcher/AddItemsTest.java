/*
 * Drives LauncherActivity under Robolectric on a 411 by 891 dp screen to check how folders,
 * shortcuts and widgets are added and hosted. Each test first writes preferences or database rows,
 * then starts the activity. It acts through synthetic touches or results fed back to the
 * launcher's startActivityForResult calls. It then checks popup windows, started intents, toasts
 * and the items table, read back with rows. The helpers idle the main looper and wait on the
 * fragments' loaded items, so checks run after the grid and hotseat pages are filled.
 */
package com.dalredor.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterViewFlipper;
import android.widget.TextView;

import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.fragment.GridFragment;
import com.dalredor.launcher.view.LongPressWidgetHostView;
import com.dalredor.launcher.view.celllayout.CellLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding folders, shortcuts and widgets from empty cells, the widget popup and hosted widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddItemsTest {

    /**
     * Shared by the tests and provider(); its shadow holds the installed providers and bound
     * widgets the launcher sees.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context());

    @Before
    public void noTour() {
        // Runs before any activity is started, so the start_tutorial flag is already false when
        // each test starts the launcher.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("start_tutorial", false).commit();
    }

    @Test
    public void emptyCellTapOpensAddPopup() {
        LauncherActivity launcher = start();
        // Before the tap no attached window holds the add popup, so the later non-null result
        // comes from the tap itself.
        assertNull(popupView(R.id.add_folder));
        tapCell(cellLayout(launcher, "hotseat_fragment"), 0, 0);
        assertNotNull(popupView(R.id.add_folder));
        assertNotNull(popupView(R.id.add_shortcut));
        assertNotNull(popupView(R.id.add_f_widget));
    }

    @Test
    public void withANavigationBarThePagesMakeRoomForItAndTheAddPopupStaysAboveIt() {
        // bar is the framework's navigation bar height in pixels, found by its resource name.
        Display display = context().getSystemService(WindowManager.class).getDefaultDisplay();
        int bar = context().getResources().getDimensionPixelSize(
                context().getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        // without a bar on the screen, the page under the dock keeps no room for one at its foot
        CellLayout page = cellLayout(start(), GridFragment.tagFor(0));
        assertEquals(page.getPaddingTop(), page.getPaddingBottom());

        // Making the real height exceed the display height by bar is how the test puts a
        // navigation bar on screen. The page must then pad its foot by that much more than its
        // head.
        shadowOf(display).setRealHeight(display.getHeight() + bar);
        page = cellLayout(start(), GridFragment.tagFor(0));
        assertEquals(page.getPaddingTop() + bar, page.getPaddingBottom());
        // Tapping the last row opens the popup as low as it can go, and its window y plus height
        // must end at or above the bar's top edge.
        tapCell(page, page.getAdapter().getRowCount() - 1, 0);
        View popup = popupView(R.id.add_folder).getRootView();
        int bottom = ((WindowManager.LayoutParams) popup.getLayoutParams()).y + popup.getHeight();
        assertTrue(bottom <= context().getResources().getDisplayMetrics().heightPixels - bar);
    }

    @Test
    public void newFolderIsStoredAndShownAtTheCell() {
        LauncherActivity launcher = start();
        CellLayout page = cellLayout(launcher, GridFragment.tagFor(0));
        tapCell(page, 1, 2);
        popupView(R.id.add_folder).performClick();

        // index_in_grid packs the row above bit 16 and the column below it: row 1, column 2 gives
        // 65536 + 2 = 65538, on page 0. Type 1 rows are folders.
        assertEquals("Folder 0 " + (1 << 16 | 2), rows("label, page_index, index_in_grid", "type = 1"));
        assertEquals("Folder", String.join(" ", texts(page)));
    }

    @Test
    public void shortcutIsPickedCreatedAndStoredWithItsIcon() {
        // Declaring ACTION_CREATE_SHORTCUT makes this app appear in the shortcut picker and
        // receive the create request.
        ComponentName maker = installApp("org.example.notes", "Notes", new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        LauncherActivity launcher = start();
        tapCell(cellLayout(launcher, GridFragment.tagFor(0)), 2, 1);
        popupView(R.id.add_shortcut).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        // Request code 2 is the picker; code 3 below is the maker's create screen.
        assertEquals(2, pick.requestCode);
        Activity picker = Robolectric.buildActivity(ProviderShortcutActivity.class, pick.intent).setup().get();
        // The label appears twice, as the group header and as its entry, so clickLabel skips the
        // first match.
        assertEquals("Notes Notes", String.join(" ", texts(picker.findViewById(R.id.listView))));
        clickLabel(picker, "Notes", 1);
        shadowOf(launcher).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult create = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(3, create.requestCode);
        assertEquals(maker, create.intent.getComponent());
        // an icon that the maker's package doesn't have gives no item; the cell stays chosen
        Intent.ShortcutIconResource missing = new Intent.ShortcutIconResource();
        missing.packageName = context().getPackageName();
        missing.resourceName = context().getPackageName() + ":drawable/missing";
        shadowOf(launcher).receiveResult(create.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, missing));
        assertEquals("", rows("label", "type = 2"));
        // The retry carries a bitmap icon, so default_icon is filled.
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW).setPackage(maker.getPackageName()))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(launcher).receiveResult(create.intent, Activity.RESULT_OK, shortcut);

        // Row 2, column 1 packs to 131072 + 1 = 131073.
        assertEquals("Shopping 0 " + (2 << 16 | 1) + " 1", rows("label, page_index, index_in_grid, default_icon IS NOT NULL", "type = 2"));
        assertTrue(texts(cellLayout(launcher, GridFragment.tagFor(0))).contains("Shopping"));
    }

    @Test
    public void fWidgetIsPickedBoundStoredAndOpensInCellEditor() {
        AppWidgetProviderInfo clock = provider("org.example.clock", "Clock", null);
        // Allowing binding lets the picker bind the widget directly, with no ACTION_APPWIDGET_BIND
        // screen as in widgetPopupAsksBindPermissionAndRunsConfigure.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        LauncherActivity launcher = start();
        // Fixes the next widget id the host hands out, so the stored row and the host view can be
        // checked against 7.
        shadowOf(launcher.getAppWidgetHost()).setAppWidgetIdToAllocate(7);
        CellLayout page = cellLayout(launcher, GridFragment.tagFor(0));
        tapCell(page, 0, 0);
        popupView(R.id.add_f_widget).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(6, pick.requestCode);
        Activity picker = Robolectric.buildActivity(ProviderAppWidgetActivity.class, pick.intent).setup().get();
        clickLabel(picker, "Clock widget", 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker, not the launcher, has bound id 7 to the provider before returning.
        assertEquals(clock.provider, widgets.getAppWidgetInfo(7).provider);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Type 3, widget id 7, and cell (0, 0), which packs to 0.
        assertEquals("3 7 0", rows("type, f_widget_id, index_in_grid", "type = 3"));
        assertTrue(texts(page).contains("Clock widget"));
        // Tapping the item must open a window holding a host view for the stored id.
        tap(page.getChildAt(0), 10, 10);
        assertEquals(7, hostView().getAppWidgetId());
    }

    @Test
    public void fWidgetWhoseWidgetIsGoneShowsAnErrorOnTap() {
        // as restored from a backup of another device: the stored widget id is bound to nothing here
        LauncherItem gone = new LauncherItem(3);
        // Type 3 with an id that no provider is bound to.
        gone.setAppWidgetId(42);
        store(gone);
        LauncherActivity launcher = start();
        tap(cellLayout(launcher, GridFragment.tagFor(0)).getChildAt(0), 10, 10);
        assertEquals(context().getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerBackOutGivesTheIdBack() {
        // Binding is never allowed here and the picker is left with back, so nothing gets bound.
        provider("org.example.clock", "Clock", null);
        LauncherActivity launcher = start();
        tapCell(cellLayout(launcher, GridFragment.tagFor(0)), 0, 0);
        popupView(R.id.add_f_widget).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        ActivityController<ProviderAppWidgetActivity> picker = Robolectric.buildActivity(ProviderAppWidgetActivity.class, pick.intent).setup();
        picker.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultCode());
        // The cancelled result must still carry the id the launcher put in the pick intent; the
        // differing fallbacks, -2 and -1, make a missing extra fail the check.
        assertEquals(pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -2),
                shadowOf(picker.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_CANCELED, shadowOf(picker.get()).getResultIntent());
        // No type 3 row may remain after the cancellation.
        assertEquals("", rows("type", "type = 3"));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void doubleTapOnAppWithWidgetBindsAndShowsIt() {
        ComponentName weather = installApp("org.example.weather", "Weather");
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        // Runs with fwidget_mode "1" and binding allowed, the case where a double tap binds and
        // shows the app's widget directly.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("fwidget_mode", "1").commit();
        storeApp(weather);
        LauncherActivity launcher = start();
        // the widget comes with external storage that becomes available: the broadcast names no package
        provider("org.example.weather", "Weather", null).minWidth = 600;
        launcher.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        ShadowLooper.idleMainLooper();
        shadowOf(launcher.getAppWidgetHost()).setAppWidgetIdToAllocate(9);
        doubleTap(cellLayout(launcher, GridFragment.tagFor(0)).getChildAt(0));

        assertEquals(9, hostView().getAppWidgetId());
        // the provider's minimum width is in pixels already, and fits the screen
        assertEquals(600, ((View) hostView().getParent()).getMeasuredWidth());
        // The app's row gets the widget id later than the view appears, so the check polls until
        // it reads 9.
        waitUntil(() -> rows("f_widget_id", "type = 0").equals("9"));
    }

    @Test
    public void widgetPopupAsksBindPermissionAndRunsConfigure() {
        ComponentName weather = installApp("org.example.weather", "Weather");
        ComponentName configure = new ComponentName("org.example.weather", "org.example.weather.Setup");
        provider("org.example.weather", "Weather", configure);
        // With fwidget_mode "0" and binding not allowed, the first double tap must ask for bind
        // permission.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("fwidget_mode", "0").commit();
        storeApp(weather);
        LauncherActivity launcher = start();
        shadowOf(launcher.getAppWidgetHost()).setAppWidgetIdToAllocate(4);
        View app = cellLayout(launcher, GridFragment.tagFor(0)).getChildAt(0);

        doubleTap(app);
        ShadowActivity.IntentForResult bind = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        // A refused bind must end with the error toast and no widget.
        shadowOf(launcher).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        assertEquals(context().getString(R.string.error), ShadowToast.getTextOfLatestToast());

        doubleTap(app);
        bind = shadowOf(launcher).getNextStartedActivityForResult();
        // The second attempt is granted and names id 4, the one the host allocates.
        shadowOf(launcher).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        ShadowActivity.IntentForResult setup = shadowOf(launcher).getNextStartedActivityForResult();
        // The provider has a configure activity, so it must start next, with request code 4,
        // before the widget is shown.
        assertEquals(4, setup.requestCode);
        assertEquals(configure, setup.intent.getComponent());
        shadowOf(launcher).receiveResult(setup.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
        assertEquals(4, hostView().getAppWidgetId());
        waitUntil(() -> rows("f_widget_id", "type = 0").equals("4"));
    }

    @Test
    @Config(shadows = AppliedWidgetHost.class)
    public void storedWidgetIsHostedAdvancesAndDragsOnLongPress() {
        AppWidgetProviderInfo clock = provider("org.example.clock", "Clock", null);
        // Gives the widget an auto-advance view id, under which AppliedWidgetHost places a
        // Flipper.
        clock.autoAdvanceViewId = 0x7f0f0001;
        // Binds id 5 to the clock before start, as for a widget already placed.
        shadowOf(widgets).addBoundWidget(5, clock);
        // Type 5 is a hosted widget item, placed at row 1, column 1.
        LauncherItem item = new LauncherItem(5);
        item.getCoordinates().setPosition(1, 1);
        item.setAppWidgetId(5);
        store(item);
        // Window focus is given too, and the host must be listening once the activity is set up.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup().windowFocusChanged(true);
        LauncherActivity launcher = controller.get();
        assertTrue(shadowOf(launcher.getAppWidgetHost()).isListening());
        CellLayout page = cellLayout(launcher, GridFragment.tagFor(0));
        waitUntil(() -> page.getChildCount() == 1);

        View widget = page.getChildAt(0);
        assertTrue(widget instanceof LongPressWidgetHostView);
        assertEquals(5, ((AppWidgetHostView) widget).getAppWidgetId());
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) widget.getLayoutParams();
        // The 180 by 110 dp minimum must span 2 rows and 3 columns from the stored cell.
        assertEquals("1 1 2 3", lp.row + " " + lp.column + " " + lp.rowSpan + " " + lp.columnSpan);
        Flipper flipper = widget.findViewById(clock.autoAdvanceViewId);
        // The expectations put the host's notice and first advance within 15.3 s, and the second
        // advance within a further 15 s.
        ShadowLooper.idleMainLooper(15300, TimeUnit.MILLISECONDS);
        assertEquals("true 1", flipper.told + " " + flipper.advanced);
        ShadowLooper.idleMainLooper(15000, TimeUnit.MILLISECONDS);
        assertEquals(2, flipper.advanced);

        // A down with no up, held for a second, is a long press: the widget must hide and a drag
        // with clip data must start.
        long t = SystemClock.uptimeMillis();
        widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, widget.getVisibility());
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
        // dropped on row 3, its two rows and three columns fill the last rows of the five by four page
        WorkspaceItemsTest.dragTo(launcher.getWindow().getDecorView(),
                ReflectionHelpers.getField(widget.getViewRootImpl(), "mLocalDragState"), WorkspaceItemsTest.cell(page, 3, 0));
        // Row 3, column 0 packs to 3 << 16 = 196608.
        waitUntil(() -> rows("index_in_grid", "type = 5").equals(String.valueOf(3 << 16)));

        // Tearing the activity down must leave the application's widget host no longer listening.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(((LauncherApplication) context()).getAppWidgetHost()).isListening());
    }

    @Test
    public void widgetWhoseAppIsGoneTakesOneCell() {
        // Widget id 6 is bound to nothing, so no provider size is known.
        LauncherItem gone = new LauncherItem(5);
        gone.getCoordinates().setPosition(4, 0);
        gone.setAppWidgetId(6);
        store(gone);
        LauncherActivity launcher = start();
        CellLayout page = cellLayout(launcher, GridFragment.tagFor(0));
        waitUntil(() -> page.getChildCount() == 1);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) page.getChildAt(0).getLayoutParams();
        // Without a provider the item keeps one cell at its stored row 4, column 0.
        assertEquals("4 0 1 1", lp.row + " " + lp.column + " " + lp.rowSpan + " " + lp.columnSpan);
    }

    /** Robolectric's host applies no widget layout; this one gives each widget view a flipper with the auto-advance id. */
    @Implements(AppWidgetHost.class)
    public static class AppliedWidgetHost extends ShadowAppWidgetHost {
        @Implementation
        @Override
        protected AppWidgetHostView createView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
            // super gives a bare host view; the added Flipper is what
            // findViewById(autoAdvanceViewId) finds.
            AppWidgetHostView view = super.createView(context, appWidgetId, info);
            Flipper flipper = new Flipper(context);
            flipper.setId(info.autoAdvanceViewId);
            view.addView(flipper);
            return view;
        }
    }

    /**
     * Counts advance calls and records the host's notice, rather than flipping any adapter views.
     */
    static class Flipper extends AdapterViewFlipper {
        int advanced;
        boolean told;

        Flipper(Context context) {
            super(context);
        }

        @Override
        public void advance() {
            advanced++;
        }

        @Override
        public void fyiWillBeAdvancedByHostKThx() {
            told = true;
        }
    }

    // --- helpers ---

    private static LauncherActivity start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A fragment counts as loaded once its private items field is set, read by reflection;
        // both the first grid page and the hotseat must be ready.
        waitUntil(() -> loaded(launcher, GridFragment.tagFor(0)) && loaded(launcher, "hotseat_fragment"));
        return launcher;
    }

    private static boolean loaded(LauncherActivity launcher, String tag) {
        return ReflectionHelpers.getField(launcher.getFragmentManager().findFragmentByTag(tag), "items") != null;
    }

    private static CellLayout cellLayout(LauncherActivity launcher, String tag) {
        return launcher.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.cellLayout);
    }

    /** A widget provider of pkg labelled "label widget", 110 x 180 dp, with an optional configure screen. */
    private AppWidgetProviderInfo provider(String pkg, String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        info.configure = configure;
        // The minimum and minimum resize sizes are equal: 180 dp wide and 110 dp high.
        info.minWidth = info.minResizeWidth = 180;
        info.minHeight = info.minResizeHeight = 110;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = info.provider.getClassName();
        // The receiver's label is what pickers show, hence "Clock widget" in the tests.
        receiver.nonLocalizedLabel = label + " widget";
        receiver.applicationInfo = new android.content.pm.ApplicationInfo();
        receiver.applicationInfo.packageName = pkg;
        info.providerInfo = receiver;
        // Registers the provider as installed only, leaving binding to each test.
        shadowOf(widgets).addInstalledProvider(info);
        return info;
    }

    private static void storeApp(ComponentName app) {
        LauncherItem item = new LauncherItem(0);
        item.setComponentName(app);
        store(item);
    }

    /** Stores the item on page 0, which then is no first launch's page. */
    private static void store(LauncherItem item) {
        // Written before the insert and before the launcher starts; the item goes to page 0.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("first_launch_grid", false).commit();
        ((LauncherApplication) context()).getItemDatabase().insertItem(item, 0);
    }

    private static void tapCell(CellLayout layout, int row, int column) {
        // Cell size is the area inside the padding split by integer division. For example, 800 px
        // across 4 columns gives 200 px cells, and column 1 is tapped at padding + 300.
        int cellWidth = (layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight()) / layout.getAdapter().getColumnCount();
        int cellHeight = (layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom()) / layout.getAdapter().getRowCount();
        tap(layout, layout.getPaddingLeft() + column * cellWidth + cellWidth / 2f, layout.getPaddingTop() + row * cellHeight + cellHeight / 2f);
    }

    private static void tap(View view, float x, float y) {
        // Idling half a second on each side runs posted work and keeps taps from separate calls at
        // least a second apart.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void doubleTap(View view) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        // Both taps hit (10, 10); the second down comes 100 ms after the first up.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Clicks the picker cell holding the skip-th text shown as text (a group header also shows its app's label). */
    private static void clickLabel(Activity activity, String text, int skip) {
        List<View> found = new ArrayList<>();
        find(activity.findViewById(R.id.listView), text, found);
        // Matches come in depth-first order and skip picks one; the loop then climbs to its
        // nearest ancestor with a click listener.
        View cell = found.get(skip);
        while (!cell.hasOnClickListeners())
            cell = (View) cell.getParent();
        cell.performClick();
    }

    private static void find(View view, String text, List<View> out) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, out);
    }

    private static List<View> windows() {
        // Root views of every window the shadow window manager has added, popups included.
        return ((ShadowWindowManagerImpl) Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static View popupView(int id) {
        // Only attached roots count, so a popup already dismissed is never returned.
        for (View root : windows())
            if (root.findViewById(id) != null && root.isAttachedToWindow())
                return root.findViewById(id);
        return null;
    }

    private static AppWidgetHostView hostView() {
        for (View root : windows()) {
            // Returns the first host view in depth-first order across windows, or null.
            AppWidgetHostView found = findHost(root);
            if (found != null)
                return found;
        }
        return null;
    }

    private static AppWidgetHostView findHost(View view) {
        if (view instanceof AppWidgetHostView)
            return (AppWidgetHostView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AppWidgetHostView found = findHost(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The given columns of the rows matching where, space-joined, rows joined by "|". */
    private static String rows(String columns, String where) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("FeedReader.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> out = new ArrayList<>();
        // columns and where go straight into the SQL, and rows come in _id order. A NULL column
        // shows as "null", and no match gives "", as several assertions expect.
        try (Cursor c = db.rawQuery("SELECT " + columns + " FROM items WHERE " + where + " ORDER BY _id", null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.add(c.getString(i));
                out.add(String.join(" ", row));
            }
        } finally {
            // The read-only connection is closed even when the query throws.
            db.close();
        }
        return String.join("|", out);
    }
}
