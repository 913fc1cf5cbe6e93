/*
 * Shared helpers for the launcher's Robolectric tests. installApp registers a fake package with a
 * launcher activity on the shadow package manager, so the launcher's app queries find it once the
 * launcher starts. waitUntil pumps the main looper until a condition holds, letting loader results
 * reach the views. grid and texts then read the launcher's view tree. Tests install apps first,
 * build the launcher activity, wait, and then assert on what is shown.
 */
package com.dalredor.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalredor.launcher.view.PagedView;
import com.dalredor.launcher.view.celllayout.CellLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Installs example apps on Robolectric's package manager and waits for the launcher's loaders. */
public final class TestSupport {

    private TestSupport() {}

    /**
     * The application Robolectric creates for the running test; installApp reaches the package
     * manager through it and tests read resources from it.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** An app with one launcher activity "pkg.Main" labelled label, also answering the given filters. */
    public static ComponentName installApp(String pkg, String label, IntentFilter... filters) {
        // The shadow lets the test register packages, activities and intent filters that the real
        // PackageManager queries then return.
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        // The application and the activity are both flagged enabled, and the activity exported, so
        // package manager queries treat the component as usable.
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        activity.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        // installPackage registers the package; addOrUpdateActivity then adds its single activity,
        // pkg + ".Main".
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        // For example, installApp("org.example.camera", "Camera") returns
        // org.example.camera/org.example.camera.Main.
        ComponentName name = new ComponentName(pkg, activity.name);
        // MAIN with CATEGORY_LAUNCHER is the filter that launchers query to list apps.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(name, main);
        // Each extra filter gets CATEGORY_DEFAULT because implicit intents sent to startActivity
        // or resolveActivity only match filters that include it; the caller's filter objects are
        // changed in place.
        for (IntentFilter filter : filters) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(name, filter);
        }
        return name;
    }

    /** The cell grid of the launcher's home page at index page. */
    public static CellLayout grid(Activity launcher, int page) {
        // Home pages are children of the PagedView's inner view group, one per page index; an
        // index past the last page gives a null child.
        ViewGroup inner = ((PagedView) launcher.findViewById(R.id.bottomViewPager)).getInnerView();
        return inner.getChildAt(page).findViewById(R.id.cellLayout);
    }

    /** Runs the main looper (and so the loaders' results) until the condition holds, for up to 30 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 30 000 ms from the call.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first means each check sees the state after queued main-thread work, such as
            // posted loader results, has run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                // The short sleep lets background threads progress before the next idle; an
                // interrupt becomes a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Depth-first and pre-order, so a parent's text comes before its children's; a view that is
     * not VISIBLE prunes its whole subtree, and empty texts are skipped.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
