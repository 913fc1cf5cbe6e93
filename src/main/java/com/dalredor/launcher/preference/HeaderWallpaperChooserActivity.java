/*
 * Presents the hotseat header choices and saves the one the user picks. onCreate checks once for
 * the extras package. If it is found, its city name and id arrays feed the list; otherwise an info
 * footer with a store link is added. One shared preferences editor is written by the click
 * handlers and by the gallery result, and each completed choice applies its edits and finishes.
 * The package broadcast receiver is registered only between onStart and onStop.
 */
package com.dalredor.launcher.preference;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalredor.launcher.R;
import com.dalredor.launcher.ToolbarActivity;

/**
 * Lets the user choose the hotseat header background: none, the default, a gallery image, or a
 * city header from the extras package when it is installed. Each choice writes to LauncherPreferences
 * and then finishes the activity.
 */
public class HeaderWallpaperChooserActivity extends ToolbarActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Request code given to the gallery picker; onActivityResult matches it to recognize that
     * picker's result.
     */
    private final int REQUEST_PICK_IMAGE = 897;

    /**
     * Obtained in onCreate, before any handler can run. Every choice writes through it and calls
     * apply itself.
     */
    private SharedPreferences.Editor editor;

    /**
     * Registered in onStart and unregistered in onStop. The two calls must stay paired, since
     * unregistering a receiver that is not registered throws.
     */
    private BroadcastReceiver packageReceiver;

    /**
     * Set once in onCreate and not updated here. It decides between city rows and the store
     * footer, and whether the uninstall menu item shows.
     */
    private boolean extrasInstalled;

    /**
     * Set only by hasExtrasPackage, and only when the package exists; otherwise it stays null.
     */
    Context extrasContext;

    /**
     * Parallel arrays read from the extras resources. The row at list position p maps to cityIds[p
     * - 1], so position 3 stores cityIds[2].
     */
    String[] cityNames;
    String[] cityIds;

    private BaseAdapter headerAdapter;

    static final String[] PREFIXES = new String[]{"dawn_", "day_", "dusk_", "night_"};

    static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /**
     * Both objects are built before onCreate and are handed this activity before its context is
     * set up.
     */
    public HeaderWallpaperChooserActivity() {
        packageReceiver = new PackageChangeReceiver(this);
        headerAdapter = new HeaderAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header_wallpaper_chooser);
        editor = LauncherPreferences.getPreferences().edit();

        setTitle(R.string.hotseat_background_title);

        ListView listView = (ListView) findViewById(R.id.header_listView);
        listView.setVisibility(View.VISIBLE);
        // The controls header is added before setAdapter, which older platform versions require.
        // It takes list position 0, so city rows start at position 1. Like the footer below, it
        // is no city and not selectable, so only city rows reach onItemClick.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.header_chooser_controls, listView, false), null, false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(headerAdapter);

        extrasInstalled = hasExtrasPackage();
        if (extrasInstalled) {
            Resources res = extrasContext.getResources();
            // Resources are looked up by name in the extras package, because its resource ids are
            // not known when this code is compiled.
            cityNames = res.getStringArray(res.getIdentifier("cities", "array",  "com.dalredor.launcherextras"));
            cityIds = res.getStringArray(res.getIdentifier("cities_id", "array",  "com.dalredor.launcherextras"));
            // The adapter was attached above, before these arrays existed, so it is told to
            // refresh.
            headerAdapter.notifyDataSetChanged();
        } else {
            View footer = getLayoutInflater().inflate(R.layout.header_chooser_info_frame, listView, false);
            footer.findViewById(R.id.header_chooser_playstore).setOnClickListener(this);
            // The footer is not selectable, so taps reach only its store button, which is handled
            // in onClick.
            listView.addFooterView(footer, null, false);
        }

        findViewById(R.id.header_chooser_none).setOnClickListener(this);
        findViewById(R.id.header_chooser_default).setOnClickListener(this);
        findViewById(R.id.header_chooser_gallery).setOnClickListener(this);
    }

    /**
     * createPackageContext throws NameNotFoundException when the package is absent, which leaves
     * result false. On success, extrasContext keeps the context for later resource reads.
     */
    private boolean hasExtrasPackage() {
        boolean result = false;
        try {
            extrasContext = createPackageContext("com.dalredor.launcherextras", Context.CONTEXT_IGNORE_SECURITY);
            result = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(packageReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.get_headers, menu);
        MenuItem uninstallItem = menu.findItem(R.id.action_uninstall_extra);
        uninstallItem.setVisible(extrasInstalled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.action_uninstall_extra) {
            // ACTION_DELETE with a package: URI asks the system to uninstall that package.
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
            uninstallIntent.setData(Uri.parse("package:com.dalredor.launcherextras"));
            startActivity(uninstallIntent);
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Position 0 is the controls header
        editor.putString("custom_header_id", cityIds[position - 1]);
        // A city choice turns off the gallery image source.
        editor.putBoolean("custom_header_enabled", true);
        editor.putBoolean("custom_drawable_enabled", false);
        editor.putBoolean("no_header_bg", true);
        editor.apply();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_chooser_gallery:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
                break;
            case R.id.header_chooser_default:
                // Default clears both custom sources, and no_header_bg stays true as it does for
                // the other background choices.
                editor.putBoolean("custom_header_enabled", false);
                editor.putBoolean("custom_drawable_enabled", false);
                editor.putBoolean("no_header_bg", true);
                editor.apply();
                finish();
                break;
            case R.id.header_chooser_none:
                // Only this flag changes, so any stored city id or image uri keeps its value and
                // enabled flag.
                editor.putBoolean("no_header_bg", false);
                editor.apply();
                finish();
                break;
            case R.id.header_chooser_playstore:
                Uri marketUri = Uri.parse("market://details?id=com.dalredor.launcherextras");
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                // The market scheme needs a store app to handle it; without one,
                // ActivityNotFoundException is caught and the web page opens instead.
                try {
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dalredor.launcherextras")));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code falls through to super and changes no
        // preference.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            // The image choice disables the city header.
            editor.putString("pref_user_drawable_uri", uri.toString());
            editor.putBoolean("custom_drawable_enabled", true);
            editor.putBoolean("custom_header_enabled", false);
            editor.putBoolean("no_header_bg", true);
            editor.apply();
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
