/*
 * Checks what the launcher stores and shows on its first launch, that a version 1 item database is
 * upgraded and its items still show, and two view details: the top padding of PagedView and the
 * checked colour of ColorStateIndicatorDrawable. Tests install apps with intent filters for a
 * browser, camera, music player or contacts app, then build LauncherActivity and wait until its
 * views or stored rows appear. storedPackages reads the launcher's SQLite file directly, so the
 * stored rows can be compared with what the views show.
 */
package com.dalredor.launcher;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.provider.MediaStore;
import android.view.View;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.ColorStateIndicatorDrawable;
import com.dalredor.launcher.view.DraggablePagedView;
import com.dalredor.launcher.view.PagedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalredor.launcher.TestSupport.context;
import static com.dalredor.launcher.TestSupport.installApp;
import static com.dalredor.launcher.TestSupport.texts;
import static com.dalredor.launcher.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** The packages stored on a page, in grid order. */
    static List<String> storedPackages(int page) {
        List<String> out = new ArrayList<>();
        // Opens FeedReader.db read-only. The cursor closes through try-with-resources and the
        // database in finally, even when the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("FeedReader.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Rows of one page_index come back sorted by index_in_grid, so the list order matches the
        // grid order.
        try (Cursor c = db.rawQuery("SELECT package FROM items WHERE page_index = ? ORDER BY index_in_grid",
                new String[]{String.valueOf(page)})) {
            while (c.moveToNext())
                out.add(c.getString(0));
        } finally {
            db.close();
        }
        return out;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void firstLaunchStoresAndShowsDefaultItemsAndListsApps() {
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        installApp("org.example.browser", "Browser", browser);
        installApp("org.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        installApp("org.example.music", "Music", new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
        // The zebra package is labelled "Abacus", so its place in the drawer shows sorting by
        // label rather than by package.
        installApp("org.example.zebra", "Abacus");

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View page = activity.findViewById(R.id.bottomViewPager);
        View drawer = activity.findViewById(R.id.drawer_content);
        waitUntil(() -> texts(drawer).contains("Music") && texts(page).contains("Music"));

        // The drawer lists a letter header before each group of labels starting with that letter,
        // in alphabetical order.
        assertEquals(Arrays.asList("A", "Abacus", "B", "Browser", "C", "Camera", "M", "Music"), texts(drawer));
        assertEquals(Arrays.asList("org.example.music"), storedPackages(0));
        // The tests expect the dock apps under page index 50: camera first, then browser.
        assertEquals(Arrays.asList("org.example.camera", "org.example.browser"), storedPackages(50));
        // The pager holds as many pages as the home grid count setting.
        assertEquals(LauncherPreferences.getHomeGridCount(), ((DraggablePagedView) page).getPageCount());
    }

    @Test
    public void firstLaunchDropsTheDockAppsThatTheHotseatColumnsCannotHold() {
        IntentFilter contacts = new IntentFilter(Intent.ACTION_MAIN);
        contacts.addCategory(Intent.CATEGORY_APP_CONTACTS);
        installApp("org.example.contacts", "Contacts", contacts);
        installApp("org.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        installApp("org.example.browser", "Browser", browser);
        // commit writes the 1x1 hotseat size synchronously, before the launcher starts and reads
        // it.
        LauncherPreferences.getPreferences().edit().putString("hotseat_size", "1x1").commit();

        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitUntil(() -> !storedPackages(50).isEmpty());
        // Of contacts, camera and browser, only contacts is kept once the hotseat has room for
        // one.
        assertEquals(Arrays.asList("org.example.contacts"), storedPackages(50));
    }

    @Test
    public void aVersion1DatabaseGetsTheLaterColumnsAndItsItemsShow() {
        installApp("org.example.music", "Music");
        // Flags 0 opens the existing database file for reading and writing.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("FeedReader.db").getPath(), null, 0);
        // Recreates items with only the version 1 columns and one Music row, then marks the file
        // as version 1.
        db.execSQL("DROP TABLE items");
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, class TEXT, package TEXT,"
                + " index_in_grid INTEGER, page_index INTEGER, uri TEXT, default_icon BLOB, label TEXT,"
                + " f_widget_id INTEGER, parent_folder INTEGER)");
        db.execSQL("INSERT INTO items (type, class, package, index_in_grid, page_index)"
                + " VALUES (0, 'org.example.music.Main', 'org.example.music', 0, 0)");
        db.setVersion(1);
        db.close();
        // With both first-launch flags off, no default items are added, so Music can only show
        // through the upgraded row.
        LauncherPreferences.getPreferences().edit().putBoolean("first_launch_grid", false)
                .putBoolean("first_launch_hotseat", false).commit();

        // the app's next start opens the database
        ((LauncherApplication) context()).onCreate();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(() -> texts(TestSupport.grid(activity, 0)).contains("Music"));
    }

    @Test
    public void pagesOfAPagerWithTopPaddingStartAtTheTopOfTheirContainer() {
        PagedView pager = new PagedView(context());
        // Pager 200 by 100 px with 30 px top padding and a single page.
        pager.setPadding(0, 30, 0, 0);
        View page = new View(context());
        pager.getInnerView().addView(page);
        pager.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 200, 100);
        // The page must span 0 to 100, neither moved down by the padding nor shortened by it.
        assertEquals("0 100", page.getTop() + " " + page.getBottom());
    }

    @Test
    public void aCheckedIndicatorIsDrawnInTheCheckedColour() {
        // Gray base colours with the value 8; setColors then sets red and blue.
        ColorStateIndicatorDrawable indicator = new ColorStateIndicatorDrawable(ColorStateList.valueOf(Color.GRAY), 8);
        indicator.setColors(Color.RED, Color.BLUE);
        indicator.setBounds(0, 0, 40, 40);
        indicator.check();
        int[] drawn = new int[1];
        // The Canvas subclass keeps the paint colour of each drawPath call, so after draw the
        // array holds the colour of the last path drawn.
        indicator.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                drawn[0] = paint.getColor();
            }
        });
        assertEquals(Color.RED, drawn[0]);
    }
}
