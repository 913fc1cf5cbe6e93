/*
 * Tests the header wallpaper chooser when the extras package is installed while the screen is
 * open. The added-package broadcast recreates the activity, after which the list shows a controls
 * row and then one row per city, each with four preview pictures. Clicking a city stores it as the
 * custom header and finishes the screen. A theme screen opened afterwards takes its colour from
 * the chosen city's second picture.
 */
package com.dalredor.launcher;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalredor.launcher.preference.ColorThemeActivity;
import com.dalredor.launcher.preference.HeaderWallpaperChooserActivity;
import com.dalredor.launcher.preference.LauncherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The city headers of the extras package: target/extras.apk, packed by the build from src/test/extras
 * (cities Oslo and Lima, each picture a 4x4 square of its own colour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HeaderChooserTest {

    /**
     * This package is installed and pointed at the packed APK, so its city resources can be loaded
     * from that file.
     */
    private static final String EXTRAS = "com.dalredor.launcherextras";

    @Test
    public void extrasInstalledWhileOpenShowsItsCitiesWhoseDayPictureCanColourTheTheme() throws Exception {
        // Nothing routes to the screen, so it is started by its own intent.
        ActivityController<HeaderWallpaperChooserActivity> controller = Robolectric.buildActivity(
                HeaderWallpaperChooserActivity.class, new Intent(context(), HeaderWallpaperChooserActivity.class)).setup();
        HeaderWallpaperChooserActivity before = controller.get();
        // Adapter count minus header and footer views gives the number of city rows, which is zero
        // before the package exists.
        assertEquals(0, list(before).getAdapter().getCount() - list(before).getHeaderViewsCount() - list(before).getFooterViewsCount());
        // the controls row and the store row are no cities: the list gives no item click on them
        assertFalse(list(before).getAdapter().isEnabled(0));
        assertFalse(list(before).getAdapter().isEnabled(1));

        installApp(EXTRAS, "Extras");
        // Setting the source paths makes the package manager load the extras package's resources
        // from the built APK file.
        ApplicationInfo app = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(EXTRAS).applicationInfo;
        app.sourceDir = app.publicSourceDir = new File("target/extras.apk").getAbsolutePath();
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + EXTRAS)));
        // Idling runs the receiver, and the receiver recreates the activity.
        shadowOf(Looper.getMainLooper()).idle();

        // After recreation the controller returns the new activity instance, which is why it must
        // differ from the one captured before.
        HeaderWallpaperChooserActivity screen = controller.get();
        assertNotSame(before, screen);
        ListView list = list(screen);
        // With the package present there is no footer, so the adapter's three positions are the
        // controls row and the two cities.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(3, list.getAdapter().getCount()); // the controls, then a row per city
        assertTrue(texts(list).containsAll(Arrays.asList("Oslo", "Lima")));
        View lima = list.getAdapter().getView(2, null, list);
        assertEquals(Arrays.asList("Lima"), texts(lima));
        // The row's second child holds the four previews; pixel (1,1) lies inside each 4x4 picture
        // and so gives that picture's single colour.
        ViewGroup previews = (ViewGroup) ((ViewGroup) lima).getChildAt(1);
        int[] limaColours = {Color.rgb(0xF0, 0x20, 0x60), Color.rgb(0x20, 0xC0, 0x40), Color.rgb(0xC0, 0x20, 0xF0), Color.rgb(0x60, 0x20, 0x20)};
        for (int i = 0; i < 4; i++)
            assertEquals(limaColours[i], ((BitmapDrawable) ((ImageView) previews.getChildAt(i)).getDrawable()).getBitmap().getPixel(1, 1));

        // Clicking position 2 selects Lima, which must store its lowercase id and finish the
        // screen.
        list.performItemClick(lima, 2, 1);
        assertTrue(screen.isFinishing());
        SharedPreferences prefs = LauncherPreferences.getPreferences();
        assertEquals("lima", prefs.getString("custom_header_id", null));
        assertTrue(prefs.getBoolean("custom_header_enabled", false));
        assertFalse(prefs.getBoolean("custom_drawable_enabled", true));
        assertTrue(prefs.getBoolean("no_header_bg", false));

        ColorThemeActivity theme = Robolectric.buildActivity(ColorThemeActivity.class).setup().get();
        theme.findViewById(R.id.header_dominant_color_button).performClick();
        // The dominant colour is expected to be Lima's second colour, the day picture according to
        // the test name.
        assertEquals(limaColours[1], LauncherPreferences.getThemeColor());
    }

    private static ListView list(HeaderWallpaperChooserActivity screen) {
        return (ListView) screen.findViewById(R.id.header_listView);
    }
}
