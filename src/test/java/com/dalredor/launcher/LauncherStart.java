/*
 * Installs three example apps with their own intent filters and starts the launcher activity under
 * Robolectric. It waits until Music shows in both the drawer and the home page, then draws the
 * whole window into a PNG and prints what the home page, hotseat and drawer hold. The hotseat goes
 * through labels instead of texts, because labels collects every icon_text view under the hotseat,
 * shown or hidden.
 */
package com.dalredor.launcher;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;

/** The README's start: a first launch on three example apps, drawn into target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // Only the browser filter carries a data scheme; the camera and music filters match on
        // their action alone.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        installApp("org.example.browser", "Browser", browser);
        installApp("org.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        installApp("org.example.music", "Music", new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));

        // setup runs the activity through create, start, resume and visible, so its views exist
        // and are attached to a window before they are looked up.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View page = activity.findViewById(R.id.bottomViewPager);
        View hotseat = activity.findViewById(R.id.hotseatContainer);
        View drawer = activity.findViewById(R.id.drawer_content);
        // The items are not in place right after setup, so the test polls until Music appears in
        // both containers; drawing earlier could capture a page or drawer that is not yet filled.
        waitUntil(() -> texts(drawer).contains("Music") && texts(page).contains("Music"));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the w411dp-h891dp
        // qualifiers at the screen density; the NATIVE graphics mode is what lets draw put real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not already exist.
        File out = new File("target/launcher.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Home page: " + texts(page));
        System.out.println("Hotseat:   " + labels(hotseat) + " (icons; its labels are hidden by default)");
        System.out.println("Drawer:    " + texts(drawer));
        System.out.println("Drawn into " + out.getAbsolutePath());
    }

    /** The labels of the item views under root, shown or not. */
    private static List<String> labels(View root) {
        // Walks depth first, so children's labels come before the root's own; any view with the
        // icon_text id is cast to TextView, so that id must only be used on TextViews.
        List<String> out = new ArrayList<>();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(labels(((ViewGroup) root).getChildAt(i)));
        if (root.getId() == R.id.icon_text)
            out.add(((TextView) root).getText().toString());
        return out;
    }
}
