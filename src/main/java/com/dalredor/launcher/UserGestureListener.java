/*
 * Turns double taps and flings on a cell layout into user-configured actions. Each gesture is
 * keyed by an area ("dock" or "grid") and a name ("double", "up", "down", "left" or "right").
 * performGesture reads from launcher preferences whether that pair is enabled and which of three
 * kinds it is: a built-in action chosen by index, a stored component to start, or a stored intent.
 * Fling thresholds come from the platform view configuration, and the fullscreen toggle keeps its
 * own state in this object.
 */
package com.dalredor.launcher;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.receivers.LauncherAdminReceiver;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.dalredor.launcher.view.celllayout.GestureListener;

import java.lang.reflect.Method;

public class UserGestureListener implements GestureListener {
    private final String tag = "UserGestureListener";
    private LauncherActivity activity;

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private boolean fullscreen = true;

    public UserGestureListener(Activity activity) {
        // Callers must pass a LauncherActivity; any other activity fails this cast.
        this.activity = ((LauncherActivity) activity);
        devicePolicyManager =
                (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(activity, LauncherAdminReceiver.class);
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        // These values are already scaled for screen density, so the thresholds mean the same
        // physical distance and speed on every screen.
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onDoubleTap(CellLayout cellLayout, MotionEvent motionEvent) {
        // Screen id 50 (the hotseat) counts as the dock; any other screen counts as the grid.
        String area = cellLayout.getAdapter().getScreenId()
                == 50 ? "dock" : "grid";
        performGesture(area, "double");
        // A double tap is always consumed, even when no action is configured for it.
        return true;
    }

    @Override
    public boolean onFling(CellLayout cellLayout, MotionEvent motionEvent1,
                           MotionEvent motionEvent2, float velocityX, float velocityY) {
        String area = cellLayout.getAdapter().getScreenId()
                == 50 ? "dock" : "grid";
        // Signs are dropped here; direction is taken from the two event positions instead.
        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        // Vertical is checked first, so a fling that qualifies both ways reports up or down.
        // Example with a slop of 16: a start y of 500 and an end y of 300 give 500 - 300 = 200 >
        // 16, which is "up".
        if (velocityY < maxFlingVelocity && velocityY > minFlingVelocity) {
            // Screen y grows downward, so start minus end being positive means the finger moved
            // up.
            if (motionEvent1.getY() - motionEvent2.getY() > touchSlop) {
                performGesture(area, "up");
                return true;
            }
            if (motionEvent2.getY() - motionEvent1.getY() > touchSlop) {
                performGesture(area, "down");
                return true;
            }
        }
        // Reached only if no vertical gesture fired; a decreasing x means "left".
        if (velocityX < maxFlingVelocity && velocityX > minFlingVelocity) {
            if (motionEvent1.getX() - motionEvent2.getX() > touchSlop) {
                performGesture(area, "left");
                return true;
            }
            if (motionEvent2.getX() - motionEvent1.getX() > touchSlop) {
                performGesture(area, "right");
                return true;
            }
        }
        // Returning false leaves an unmatched fling to the caller.
        return false;
    }

    private void performGesture(String area, String gesture) {
        SharedPreferences prefs = LauncherPreferences.getPreferences();
        if (com.dalredor.launcher.util.GestureUtils.isEnabled(prefs, area, gesture)) {
            // Type 0 reads an action index, type 1 a component and type 2 an intent; any other
            // value does nothing.
            switch (com.dalredor.launcher.util.GestureUtils.getType(prefs, area, gesture)) {
                case 0:
                    int index = com.dalredor.launcher.util.GestureUtils.GestureActionReader.readActionIndex(prefs, area, gesture);
                    // Indexes outside 0 to 5 do nothing.
                    switch (index) {
                        case 0:
                            activity.openDrawer();
                            break;
                        case 1:
                            lockScreen();
                            break;
                        case 2:
                            expandStatusBar(false);
                            break;
                        case 3:
                            expandStatusBar(true);
                            break;
                        case 4:
                            openRecents();
                            break;
                        case 5:
                            toggleFullscreen();
                            break;
                    }
                    break;
                case 1:
                    ComponentName component = com.dalredor.launcher.util.GestureUtils.GestureComponentReader.readComponent(prefs, area, gesture);
                    // A missing component, or one with an empty package or class name, is skipped.
                    if (isValidComponent(component)) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(component);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            Log.e(tag, ex.toString());
                        }
                    }
                    break;
                case 2:
                    try {
                        Intent intent = com.dalredor.launcher.util.GestureUtils.GestureIntentReader.readIntent(prefs, area, gesture);
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private boolean isValidComponent(ComponentName component) {
        return component != null && !component.getPackageName().equals("")
                && !component.getClassName().equals("");
    }

    private void lockScreen() {
        // lockNow runs only while this app's admin receiver is active; otherwise the gesture does
        // nothing.
        if (devicePolicyManager.isAdminActive(adminComponent))
            devicePolicyManager.lockNow();
    }

    private void expandStatusBar(boolean settingsPanel) {
        // The status bar service is reached by reflection on StatusBarManager. Any failure, such
        // as a missing class or method or a denied call, is logged and ignored.
        Object statusBarService = activity.getSystemService("statusbar");
        try {
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method statusBarMethod;
            // From API 17 the argument picks the panel; earlier versions only have "expand", so
            // settingsPanel is ignored there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                statusBarMethod = statusBarManager.getMethod(settingsPanel ? "expandSettingsPanel"
                        : "expandNotificationsPanel");
            } else
                statusBarMethod = statusBarManager.getMethod("expand");
            statusBarMethod.invoke(statusBarService);
        } catch (Exception ex) {
            Log.e(tag, ex.toString());
        }
    }

    private void openRecents() {
        Intent intent = new Intent();
        // Tries one SystemUI recents class and then a second class name; if both fail, nothing
        // more happens.
        intent.setClassName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!tryStartActivity(intent)) {
            Log.i(tag, "Failed to launch RecentsActivity, use default recents");
            intent.setClassName("com.android.systemui", "com.android" +
                    ".systemui.recent.RecentsActivity");
            tryStartActivity(intent);
        }
    }

    /**
     * A missing activity returns false quietly, while a SecurityException also prints its trace.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void toggleFullscreen() {
        // The field starts true, so the first call adds FLAG_FULLSCREEN and the next clears it.
        // The state is kept here rather than read from the window.
        if (!fullscreen)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullscreen = !fullscreen;
    }

}
