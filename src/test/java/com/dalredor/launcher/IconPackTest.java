/*
 * Checks icon pack selection and theming against a real pack apk. Before each test the pack is
 * installed as an app in the theme category whose application info points at target/iconpack.apk,
 * first-launch defaults and the tutorial are turned off, and Music is installed. Tests choose the
 * pack through the settings chooser, SetNewIconPackActivity, IconPack itself, the add-shortcut
 * flow and the edit-icon drop target, and also remove it. They check drawn icon colours: a blue
 * centre for Music's themed icon, and a red corner for the back behind other icons. The helpers at
 * the end find labels, read shown bitmaps and send taps and drag events.
 */
package com.dalredor.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.launcher.data.IconPack;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.ChooseIconPackActivity;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.celllayout.CellLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import android.view.WindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The icon pack jobs, on a real pack: target/iconpack.apk, packed by the build from src/test/iconpack
 * (its appfilter themes Music with the blue "star" and puts every other icon on a red back at half size).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class IconPackTest {

    private static final String PACK = "org.example.pack";
    /**
     * Opaque ARGB values, compared exactly against pixels read from drawn icons.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    @Before
    public void installPackAndMusic() {
        // The first-launch flags are off so that no default items are added, and the tutorial is
        // off so that it does not start.
        LauncherPreferences.getPreferences().edit().putBoolean("first_launch_grid", false)
                .putBoolean("first_launch_hotseat", false).putBoolean("start_tutorial", false).commit();
        // A MAIN filter in the theme category is what lists Pack as an icon pack in the chooser
        // below.
        IntentFilter theme = new IntentFilter(Intent.ACTION_MAIN);
        theme.addCategory("com.anddoes.launcher.THEME");
        installApp(PACK, "Pack", theme);
        // The pack's resources are those of the apk its application info points at.
        ApplicationInfo app = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(PACK).applicationInfo;
        // Both source paths are set to the absolute path of the apk, so loading does not depend on
        // the working directory.
        app.sourceDir = app.publicSourceDir = new File("target/iconpack.apk").getAbsolutePath();
        installApp("org.example.music", "Music");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // for the drawn themed icons
    public void chooserFromTheSettingsAppliesThePickedPack() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is paused and stopped as it would be when the settings open over it.
        launcher.pause().stop();
        ActivityController<LauncherPreferenceActivity> settings = Robolectric.buildActivity(LauncherPreferenceActivity.class, intent).setup();
        LauncherPreferenceActivity hub = settings.get();
        ListView headers = hub.findViewById(R.id.pk_headerList);
        // Clicks whichever header row has the icon pack id, wherever it sits in the list.
        for (int i = 0; i < headers.getAdapter().getCount(); i++)
            if (headers.getAdapter().getItemId(i) == R.id.preference_header_icon_pack)
                headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, R.id.preference_header_icon_pack);
        ShadowActivity.IntentForResult request = shadowOf(hub).getNextStartedActivityForResult();
        // The chooser must be started for a result with request code 432.
        assertEquals(432, request.requestCode);

        ChooseIconPackActivity chooser = Robolectric.buildActivity(ChooseIconPackActivity.class, request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows: row 0 is the default entry and row 1 is the pack, whose only text is its
        // label.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Pack"), texts(list.getAdapter().getView(1, null, list)));
        // the pack's row drawn into the recycled default row shows its icon and its uninstall button
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imagebutton1).getVisibility());
        // Clicking the pack's row stores its package as the icon_pack preference.
        list.performItemClick(null, 1, 1);
        assertEquals(PACK, LauncherPreferences.getPreferences().getString("icon_pack", null));
        // Hands the chooser's result code back to the settings, as the platform would on return.
        shadowOf(hub).receiveResult(request.intent, shadowOf(chooser).getResultCode(), null);

        settings.pause().stop().destroy();
        launcher.restart().resume();
        View drawer = launcher.get().findViewById(R.id.drawer_content);
        // Music's drawer icon is polled until the pack's star turns its centre blue.
        waitUntil(() -> shownIcon(drawer, "Music") != null && centre(shownIcon(drawer, "Music")) == BLUE);
        // Pack's own icon is not listed in the appfilter, so it sits half-sized on the red back,
        // which fills the corner pixel.
        assertEquals(RED, shownIcon(drawer, "Pack").getPixel(0, 0));
    }

    @Test
    public void setNewIconPackAppliesThePackNamedInItsExtra() {
        Intent intent = new Intent(context(), SetNewIconPackActivity.class)
                .putExtra("com.dalredor.launcher.intent.extra.ICON_PACK_PACKAGE", PACK);
        SetNewIconPackActivity activity = Robolectric.buildActivity(SetNewIconPackActivity.class, intent).setup().get();
        assertEquals("Pack", ((TextView) activity.findViewById(R.id.text2)).getText().toString());
        activity.findViewById(R.id.button_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(PACK, LauncherPreferences.getPreferences().getString("icon_pack", null));
        // Accepting both stores the preference and loads the pack in the application's IconPack.
        assertTrue(((LauncherApplication) context()).getIconPack().isLoaded());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // for the drawn themed icons
    public void shortcutAddedUnderAPackShowsItsThemedIcon() {
        ((LauncherApplication) context()).getIconPack().setPackage(PACK);
        LauncherActivity launcher = startShowing("Music");
        CellLayout page = TestSupport.grid(launcher, 0);
        int cellWidth = (page.getWidth() - page.getPaddingLeft() - page.getPaddingRight()) / page.getAdapter().getColumnCount();
        int cellHeight = (page.getHeight() - page.getPaddingTop() - page.getPaddingBottom()) / page.getAdapter().getRowCount();
        // Taps the centre of cell (1, 1). For example, with 400 px of inner width and 4 columns, x
        // is the left padding plus 150.
        tap(page, page.getPaddingLeft() + cellWidth * 1.5f, page.getPaddingTop() + cellHeight * 1.5f);
        // The menu holding add_shortcut can be in its own window, so every window root is
        // searched.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (root.findViewById(R.id.add_shortcut) != null)
                root.findViewById(R.id.add_shortcut).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        // The first result returns a create-shortcut intent; the second returns the shortcut's
        // name, intent and a solid green 8 by 8 icon.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        ShadowActivity.IntentForResult create = shadowOf(launcher).getNextStartedActivityForResult();
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        shadowOf(launcher).receiveResult(create.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, green));

        Bitmap shown = shownIcon(TestSupport.grid(launcher, 0), "Shopping");
        // The icon is not in the appfilter, so it gets the red back at the corner and the
        // half-size green icon at the centre.
        assertEquals(RED, shown.getPixel(0, 0));
        assertEquals(0xFF00FF00, centre(shown));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPackWithoutAScaleDrawsIconsAtFullSizeAfterAPackWithOne() {
        // target/plainpack.apk, from src/test/plainpack: an appfilter with no layers and no scale
        installApp("org.example.plain", "Plain");
        ApplicationInfo app = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo("org.example.plain").applicationInfo;
        app.sourceDir = app.publicSourceDir = new File("target/plainpack.apk").getAbsolutePath();
        IconPack pack = ((LauncherApplication) context()).getIconPack();
        pack.setPackage(PACK);
        // Switching from the scaled pack to the plain one must not keep the earlier scale.
        pack.setPackage("org.example.plain");
        assertTrue(pack.isLoaded());
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        // At full size the green icon covers the corner pixel that a half-size icon would have
        // left to the back.
        assertEquals(0xFF00FF00, pack.decorateIcon(green).getPixel(0, 0));
    }

    @Test
    public void editIconPicksAnIconOfAPackAndTheLauncherShowsIt() {
        LauncherItem music = new LauncherItem(0);
        music.setComponentName(new ComponentName("org.example.music", "org.example.music.Main"));
        ((LauncherApplication) context()).getItemDatabase().insertItem(music, 0);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        waitUntil(() -> shownIcon(TestSupport.grid(launcher, 0), "Music") != null);

        View item = (View) findLabel(TestSupport.grid(launcher, 0), "Music").getParent();
        item.performLongClick();
        // The drag's local state is read from the view root, so the drag events sent below carry
        // the state of the drag the long click started.
        Object drag = ReflectionHelpers.getField(item.getViewRootImpl(), "mLocalDragState");
        View root = launcher.getWindow().getDecorView();
        dispatch(root, drag, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        // The drop target with id 15 inside the home extras frame, which the test drops onto to
        // edit the icon.
        View edit = launcher.findViewById(R.id.home_extras_frame).findViewById(15);
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        // Location and drop both use the target's centre in window coordinates, so the drop lands
        // on it.
        dispatch(root, drag, DragEvent.ACTION_DRAG_LOCATION, at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f);
        dispatch(root, drag, DragEvent.ACTION_DROP, at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f);
        dispatch(root, drag, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        // The launcher is left as it would be while the picker runs, and is restarted afterwards
        // to show the change.
        controller.pause().stop();

        ProviderIconActivity picker = Robolectric.buildActivity(ProviderIconActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The pack's page shows its listed icons that exist: only the star.
        waitUntil(() -> icons(picker).getChildCount() == 1 && centre(shown((ImageView) icons(picker).getChildAt(0))) == BLUE);
        // Picking the star finishes the picker.
        icons(picker).performItemClick(icons(picker).getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());

        controller.restart().resume();
        waitUntil(() -> centre(shownIcon(TestSupport.grid(launcher, 0), "Music")) == BLUE);
    }

    @Test
    public void removingTheAppliedPackResetsIt() {
        IconPack pack = ((LauncherApplication) context()).getIconPack();
        pack.setPackage(PACK);
        LauncherActivity launcher = startShowing("Music");
        View drawer = launcher.findViewById(R.id.drawer_content);
        waitUntil(() -> shownIcon(drawer, "Music") != null && centre(shownIcon(drawer, "Music")) == BLUE);

        // Robolectric's package manager fails on a package that is gone, so the pack loses its activity instead.
        shadowOf(context().getPackageManager()).removeActivity(new ComponentName(PACK, PACK + ".Main"));
        // The removal broadcast carries the pack's package URI, which is how the launcher learns
        // which pack went away.
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACK)));
        waitUntil(() -> !texts(drawer).contains("Pack"));
        assertNull(pack.getSelectedPackage());
        // The pack is both unselected and unloaded, and Music's icon loses the star's blue.
        assertFalse(pack.isLoaded());
        waitUntil(() -> centre(shownIcon(drawer, "Music")) != BLUE);
    }

    // ---- helpers ----

    private static LauncherActivity startShowing(String label) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits until the label appears among the drawer's texts, so the apps have been loaded.
        waitUntil(() -> texts(launcher.findViewById(R.id.drawer_content)).contains(label));
        return launcher;
    }

    private static TextView findLabel(View view, String label) {
        // Only views with the icon_text id are matched, and contentEquals compares the
        // CharSequence without converting it to a String first.
        if (view.getId() == R.id.icon_text && label.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The bitmap shown beside the label under root, null if none. */
    private static Bitmap shownIcon(View root, String label) {
        TextView text = findLabel(root, label);
        if (text == null)
            return null;
        // Null when the label is missing or when the icon beside it is not a BitmapDrawable.
        return shown(((View) text.getParent()).findViewById(R.id.icon_image));
    }

    private static GridView icons(Activity picker) {
        ViewGroup page = (ViewGroup) picker.findViewById(R.id.viewPager);
        // Returns the first GridView child of the picker's pager and fails the test if there is
        // none.
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof GridView)
                return (GridView) page.getChildAt(i);
        throw new AssertionError("no icon page");
    }

    private static Bitmap shown(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static int centre(Bitmap bitmap) {
        // Integer halves pick the pixel at (4, 4) for an 8 by 8 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of idling lets the tap's delayed work, such as a menu appearing, run before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void dispatch(View root, Object state, int action, float x, float y) {
        DragEvent e = DragEvent.obtain(action, x, y, 0, 0, 0, state, null, null, null, null, false);
        root.getViewRootImpl().dispatchDragEvent(e);
        // Goes through the view root, as real drag events do; it idles 500 ms after DRAG_STARTED
        // so the drag targets are ready, and 50 ms after any other action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == DragEvent.ACTION_DRAG_STARTED ? 500 : 50));
    }
}
