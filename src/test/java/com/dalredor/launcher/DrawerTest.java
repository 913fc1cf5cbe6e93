package com.dalredor.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.DrawerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DrawerTest {

    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Before
    public void installApps() {
        prefs().edit().putBoolean("start_tutorial", false).commit();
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
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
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
        return drawer().getActivePage() == 0 && drawer().getScrollX() == 0;
    }

    private boolean lightStatusBar() {
        return (drawer().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /** Runs the looper and draws frames, as a device would, until scrolls and animations end. */
    private void settle() {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The drawer row that shows the label. */
    private View row(String label) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View child = list().getChildAt(i);
            TextView text = child.findViewById(R.id.icon_text);
            if (text != null && text.getText().toString().equals(label))
                return child;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void swipeOpensDrawerAndBackHomeAndCloseCloseIt() {
        // A light drawer behind the status bar while the dock above the pages is dark.
        prefs().edit().putInt("color_drawer", 0xFFEEEEEE).commit();
        start("Music");
        assertFalse(drawerOpen());
        assertFalse(lightStatusBar());

        // A rightward fling on the workspace, whose first page cannot scroll further left.
        long t = SystemClock.uptimeMillis();
        float y = drawer().getHeight() / 2f;
        drawer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int i = 1; i <= 5; i++)
            drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 60, y, 0));
        drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 340, y, 0));
        settle();
        assertTrue(drawerOpen());
        assertTrue(lightStatusBar());

        activity.onBackPressed();
        settle();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        assertFalse(lightStatusBar());

        activity.openDrawer();
        settle();
        assertTrue(drawerOpen());
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
        assertFalse(drawerOpen());

        activity.openDrawer();
        settle();
        activity.closeDrawer();
        settle();
        assertFalse(drawerOpen());
    }
}
