/*
 * Runs the launcher under Robolectric with native graphics on a 411 by 891 dp screen and checks
 * the visible results of its settings: gestures, screen lock, wallpaper offsets, the page
 * indicator, app transitions, icon badges and the media listener service. Most tests install Music
 * and start the launcher through startLauncher, which waits until Music is on the home pager. They
 * then write preferences directly or through changeSettings, which opens the settings activity and
 * pauses and resumes the launcher before the checks. The touch helpers build MotionEvents with a
 * shared down time and send them straight to a view, so the gap between events comes from their
 * event times rather than from elapsed real time.
 */
package com.dalredor.launcher;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.service.notification.NotificationListenerService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.launcher.data.Badge;
import com.dalredor.launcher.indicator.CircleIndicator;
import com.dalredor.launcher.preference.GesturesChooserActivity;
import com.dalredor.launcher.preference.HomePreferenceFragment;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.receivers.LauncherAdminReceiver;
import com.dalredor.launcher.services.RemoteControlService;
import com.dalredor.launcher.view.PagedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gestures, lock, wallpaper scroll, page indicator, transitions, badges and the media listener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HomeEffectsTest {

    /**
     * Package of the app that every startLauncher call installs; iconOf and the transition test
     * find it by its label "Music".
     */
    private static final String MUSIC = "org.example.music";

    /** Starts the launcher with the Music app, which the first launch puts on page 0. */
    private static ActivityController<LauncherActivity> startLauncher() {
        installApp(MUSIC, "Music", new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        View page = launcher.get().findViewById(R.id.bottomViewPager);
        // Music may not be on the pager yet when setup returns, so this polls for its label; the
        // tests that read page 0 rely on this wait.
        waitUntil(() -> texts(page).contains("Music"));
        return launcher;
    }

    /**
     * Tests write here before starting the launcher, so the first load already sees their values.
     */
    private static SharedPreferences prefs() {
        return LauncherPreferences.getPreferences();
    }

    /** Opens the settings from the launcher's menu, applies the change there and comes back. */
    private static void changeSettings(ActivityController<LauncherActivity> launcher, Runnable change) {
        ShadowActivity shadow = shadowOf(launcher.get());
        shadow.clickMenuItem(R.id.action_settings);
        Intent settings = shadow.getNextStartedActivity();
        // The settings activity is only created, not resumed, so the change runs while it exists
        // without making it the shown activity.
        Robolectric.buildActivity(LauncherPreferenceActivity.class, settings).create();
        change.run();
        // The change is made while the launcher is away, and this pause and resume is what the
        // callers' checks that follow depend on.
        launcher.pause().resume();
        waitUntil(() -> true);
    }

    private static TextView findText(View root, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // string, or null if none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void clickText(View root, String text) {
        View view = findText(root, text);
        // Climbs to the nearest clickable ancestor. A missing label gives a null view and a
        // NullPointerException here, and a chain with no clickable view ends in a cast failure
        // once getParent returns the view root.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    /** A single tap on the item labelled text, confirmed once the double-tap time has passed. */
    private static void tapText(View root, String text) {
        View view = findText(root, text);
        while (!view.isClickable())
            view = (View) view.getParent();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point (5, 5) in the view's own coordinates, 50 ms apart, form
        // one tap.
        view.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, 5, 5));
        view.dispatchTouchEvent(event(t, 50, MotionEvent.ACTION_UP, 5, 5));
        // 400 ms is longer than the platform's default 300 ms double-tap timeout, so a single tap
        // that is confirmed only after that timeout has fired before the caller checks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static MotionEvent event(long downTime, long time, int action, float x, float y) {
        // The event time is downTime plus the offset, so event(t, 50, ACTION_UP, ...) is stamped t
        // + 50 and shares down time t with its DOWN.
        return MotionEvent.obtain(downTime, downTime + time, action, x, y, 0);
    }

    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t, 50, MotionEvent.ACTION_UP, x, y));
        // The second tap's DOWN comes 150 ms after the first and 100 ms after the first UP, inside
        // the double-tap timeout.
        view.dispatchTouchEvent(event(t + 150, 0, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(t + 150, 50, MotionEvent.ACTION_UP, x, y));
    }

    /** A 100 px move over 100 ms. */
    private static void fling(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, x, y));
        // Moves to the halfway point at 50 ms and to the end at 100 ms, then lifts there. With dx
        // = 100 this is 1000 px/s, enough to count as a fling.
        view.dispatchTouchEvent(event(t, 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        view.dispatchTouchEvent(event(t, 100, MotionEvent.ACTION_MOVE, x + dx, y + dy));
        view.dispatchTouchEvent(event(t, 100, MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    @Test
    public void gesturesChosenFromTheSettingsRowsRunOnPagesAndHotseat() {
        // Notes gets no intent filter, so it is just one more app in the chooser's app list.
        ComponentName notes = installApp("org.example.notes", "Notes");
        LauncherActivity activity = startLauncher().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_settings);
        ActivityController<LauncherPreferenceActivity> settings =
                Robolectric.buildActivity(LauncherPreferenceActivity.class, shadow.getNextStartedActivity()).setup();
        int header = 0;
        // Looks the home header up by id, so the test does not depend on where that header sits in
        // the list.
        while (settings.get().getHeader(header).getId() != R.id.preference_header_home)
            header++;
        settings.get().onHeaderClick(settings.get().getHeader(header));
        // Runs the header's fragment transaction now, so findFragmentByTag can find
        // HomePreferenceFragment on the next line.
        settings.get().getFragmentManager().executePendingTransactions();
        Preference row = ((HomePreferenceFragment) settings.get().getFragmentManager()
                .findFragmentByTag(HomePreferenceFragment.class.getName())).findPreference("grid_double_tap");
        assertEquals(context().getString(R.string.disabled), row.getSummary());

        GesturesChooserActivity chooser = Robolectric.buildActivity(GesturesChooserActivity.class, row.getIntent()).setup().get();
        ListView choices = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The third choice opens a dialog listing apps, and picking Notes there finishes the
        // chooser.
        shadowOf(choices).performItemClick(2);
        waitUntil(() -> true);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Notes");
        assertTrue(chooser.isFinishing());
        // The settings activity is resumed again so that its row summary shows the stored app.
        settings.pause().resume();
        assertEquals("App: Notes", row.getSummary());

        Intent call = new Intent(Intent.ACTION_DIAL);
        // The dock swipe-up gesture is set straight in the preferences, with an ACTION_DIAL intent
        // stored in URI form as its data.
        prefs().edit().putBoolean("gesture_dock_up_enabled", true).putInt("gesture_dock_up_type", 2)
                .putString("gesture_dock_up_data", call.toUri(Intent.URI_INTENT_SCHEME)).apply();
        while (shadow.getNextStartedActivity() != null) ;
        View grid = TestSupport.grid(activity, 0);
        // Double tap 5 px in from the bottom-right corner of the page 0 grid; the gesture chosen
        // above must start Notes.
        doubleTap(grid, grid.getWidth() - 5, grid.getHeight() - 5);
        assertEquals(notes, shadow.getNextStartedActivity().getComponent());

        View hotseat = activity.findViewById(R.id.hotseatContainer).findViewById(R.id.cellLayout);
        // 100 px upward fling on the hotseat's cell layout, which runs the dock swipe-up gesture
        // and starts the dial intent.
        fling(hotseat, hotseat.getWidth() - 5, hotseat.getHeight() - 5, 0, -100);
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void lockGestureLocksOnlyWhileTheAdminReceiverIsActive() {
        // The left swipe on the grid is set before the launcher starts, with type 0 and data "1".
        prefs().edit().putBoolean("gesture_grid_left_enabled", true).putInt("gesture_grid_left_type", 0)
                .putString("gesture_grid_left_data", "1").apply();
        LauncherActivity activity = startLauncher().get();
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        View grid = TestSupport.grid(activity, 0);

        fling(grid, grid.getWidth() - 5, grid.getHeight() - 5, -100, 0);
        // With no active device admin, the same swipe leaves the keyguard unlocked.
        assertFalse(keyguard.isKeyguardLocked());

        shadowOf(activity.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(activity, LauncherAdminReceiver.class));
        fling(grid, grid.getWidth() - 5, grid.getHeight() - 5, -100, 0);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void wallpaperFollowsThePagesInvertedWithParallaxAndRecentresWhenTurnedOff() {
        prefs().edit().putBoolean("scroll_wallpaper", true).apply();
        ActivityController<LauncherActivity> launcher = startLauncher();
        PagedView pages = (PagedView) launcher.get().findViewById(R.id.bottomViewPager);
        // Three pages give a scroll range of two page widths, which the offsets below are measured
        // against.
        assertEquals(3, pages.getPageCount());

        pages.scrollTo(pages.getWidth(), 0);
        // With parallax the offset falls as the pages scroll right: one page width, half the
        // range, gives 0.5, and two page widths give 0.
        assertEquals(0.5f, WallpaperManagerStandIn.xOffset, 0.001f);
        pages.scrollTo(pages.getWidth() * 2, 0);
        assertEquals(0f, WallpaperManagerStandIn.xOffset, 0.001f);

        changeSettings(launcher, () -> prefs().edit().putBoolean("scroll_wallpaper_parallax", false).apply());
        pages.scrollTo(pages.getWidth() / 2, 0);
        // Without parallax, half a page width is a quarter of the two-width range, so the offset
        // is 0.25.
        assertEquals(0.25f, WallpaperManagerStandIn.xOffset, 0.001f);

        changeSettings(launcher, () -> prefs().edit().putBoolean("scroll_wallpaper", false).apply());
        // Turning wallpaper scrolling off puts the offset back to the centre, 0.5, and the next
        // scroll to page 2 leaves it there.
        assertEquals(0.5f, WallpaperManagerStandIn.xOffset, 0.001f);
        pages.scrollTo(pages.getWidth() * 2, 0);
        assertEquals(0.5f, WallpaperManagerStandIn.xOffset, 0.001f);
    }

    @Test
    public void pageIndicatorIsTheChosenKindInTheChosenColourAndShowsTheActivePage() {
        // Indicator type "2", red dots and bottom default page 2 are all set before the launcher
        // starts.
        prefs().edit().putString("indicators_type", "2").putInt("indicators_color", Color.RED)
                .putInt("default_page_bottom", 2).apply();
        ActivityController<LauncherActivity> launcher = startLauncher();
        PagedView pages = (PagedView) launcher.get().findViewById(R.id.bottomViewPager);
        FrameLayout holder = (FrameLayout) launcher.get().findViewById(R.id.home_pager_indicator);
        // For this type the holder's only child is a CircleIndicator, and it must carry the chosen
        // colour.
        CircleIndicator indicator = (CircleIndicator) holder.getChildAt(0);
        assertEquals(Color.RED, indicator.getColor());

        // Goes to page 1 without animation, so the active dot is set as soon as the pending work
        // has run.
        pages.goToPage(1, false);
        waitUntil(() -> true);
        assertEquals(1, widestDot(indicator, Color.RED));
        // made again for a new colour, on the default page that is already shown, it still marks that page
        changeSettings(launcher, () -> prefs().edit().putInt("indicators_color", Color.BLUE).apply());
        assertEquals(1, widestDot((CircleIndicator) holder.getChildAt(0), Color.BLUE));

        changeSettings(launcher, () -> prefs().edit().putString("indicators_type", "0").apply());
        // Type "0" leaves the holder with no indicator at all.
        assertEquals(0, holder.getChildCount());
    }

    /** The dot drawn with the most pixels of the colour; the active page's dot is the largest. */
    private static int widestDot(CircleIndicator indicator, int colour) {
        // Draws the indicator into an ARGB bitmap of its own size, so pixels can be read back.
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        // dots 5dp, the active one 7dp, each centred in a 21dp slot of the centred row
        float dp = context().getResources().getDisplayMetrics().density;
        // At density 1 the step is 21 px. For an indicator 100 px wide, left is (100 - 63) / 2 =
        // 18, giving slots 18 to 38, 39 to 59 and 60 to 80.
        int step = Math.round(21 * dp), left = (drawn.getWidth() - 3 * step) / 2, y = drawn.getHeight() / 2;
        int[] count = new int[3];
        // Only pixels on the middle row that exactly equal the colour are counted, so anti-aliased
        // edges are left out and each count is close to that dot's width.
        for (int i = 0; i < 3; i++)
            for (int x = left + i * step; x < left + (i + 1) * step; x++)
                if (drawn.getPixel(x, y) == colour)
                    count[i]++;
        // Returns 1 only when the middle count is strictly the largest; otherwise 0 if the first
        // beats the third, and 2 on a tie. For counts {5, 7, 5} this gives 1.
        return count[1] > count[0] && count[1] > count[2] ? 1 : count[0] > count[2] ? 0 : 2;
    }

    @Test
    public void appTransitionsFollowTheChosenStyle() {
        // Style "6" is set before start, so the first launch of an app already uses it.
        prefs().edit().putString("app_anims", "6").apply();
        ActivityController<LauncherActivity> launcher = startLauncher();
        ShadowActivity shadow = shadowOf(launcher.get());
        View page = launcher.get().findViewById(R.id.bottomViewPager);

        tapText(page, "Music");
        // The tap must start Music and record the slide-right-enter and slide-left-exit pair as
        // the pending transition.
        assertEquals(MUSIC, shadow.getNextStartedActivity().getComponent().getPackageName());
        assertEquals(R.anim.slide_right_enter, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_left_exit, shadow.getPendingTransitionExitAnimationResourceId());
        launcher.pause().resume();
        // Coming back through pause and resume records the reverse pair.
        assertEquals(R.anim.slide_left_enter, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_exit, shadow.getPendingTransitionExitAnimationResourceId());

        // style 0: the launch adds no transition, the last one stays the return from the settings
        changeSettings(launcher, () -> prefs().edit().putString("app_anims", "0").apply());
        tapText(page, "Music");
        assertEquals(R.anim.slide_left_enter, shadow.getPendingTransitionEnterAnimationResourceId());
    }

    private static Bitmap iconOf(View root, String label) {
        // The icon ImageView is a sibling of the label under the same parent, and its drawable is
        // assumed to be a BitmapDrawable, so any other drawable fails the cast.
        ImageView icon = (ImageView) ((View) findText(root, label).getParent()).findViewById(R.id.icon_image);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @Test
    @Config(qualifiers = "+xxxhdpi")
    public void storedBadgeCountsAreDrawnAfterABadgeUpdate() {
        ActivityController<LauncherActivity> launcher = startLauncher();
        View page = launcher.get().findViewById(R.id.bottomViewPager);
        // The icon is taken before any badge exists, to compare against later.
        Bitmap plain = iconOf(page, "Music");

        // Stores a count of 7 for Music's component and announces it with the badge_updated
        // broadcast. The icon is then polled until its bitmap differs from the plain one.
        new Badge.BadgeStore(context()).setBadgeCount(new ComponentName(MUSIC, MUSIC + ".Main"), 7).save();
        context().sendBroadcast(new Intent("badge_updated"));
        waitUntil(() -> !iconOf(page, "Music").sameAs(plain));
        // on a dense screen too, the white count stays inside its circle in the lower left corner
        Bitmap badged = iconOf(page, "Music");
        // For a 100 px icon the circle centre is (20, 80) with radius 18, so only pixels more than
        // 19 px from that centre are checked.
        float cx = badged.getWidth() * 0.2f, cy = badged.getHeight() * 0.8f, radius = cx - 2;
        for (int x = 0; x < badged.getWidth(); x++)
            for (int y = 0; y < badged.getHeight(); y++)
                if (Math.hypot(x - cx, y - cy) > radius + 1 && badged.getPixel(x, y) != plain.getPixel(x, y))
                    assertTrue(x + " " + y, badged.getPixel(x, y) != Color.WHITE);
    }

    private static List<Intent> sent() {
        // Every broadcast the application has sent during this test, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void mediaListenerBindsAndBroadcastsStateAndArtworkOfNewSessions() {
        RemoteControlService service = Robolectric.buildService(RemoteControlService.class).create().get();
        // Binding with the notification listener action must return a binder.
        assertNotNull(service.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE)));

        MediaController player = new MediaController(context(), new MediaSession(context(), "player").getSessionToken());
        // A controller for a new session is added to the shadow MediaSessionManager, so it is
        // among the sessions the service can see.
        shadowOf(context().getSystemService(MediaSessionManager.class)).addController(player);
        // Fires the controller's playback callback with a playing state, then its metadata
        // callback with a 4 by 4 artwork bitmap.
        shadowOf(player).executeOnPlaybackStateChanged(
                new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build());
        // Waits for a broadcast marked as carrying new artwork; the state is then looked for in
        // any broadcast sent.
        waitUntil(() -> sent().stream().anyMatch(i -> i.getBooleanExtra("com.dalredor.intent.extra.media_art_updated", false)));
        assertTrue(sent().stream().anyMatch(i -> "PLAYING".equals(
                String.valueOf(i.getSerializableExtra("com.dalredor.intent.extra.media_state")))));
        // The artwork must have been written, non-empty, under controller_service in the service's
        // files directory.
        assertTrue(new File(service.getFilesDir(), "controller_service/artwork.png").length() > 0);
    }
}
