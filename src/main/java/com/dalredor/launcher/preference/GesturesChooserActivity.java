/*
 * Lets the user set what one gesture does. onCreate reads the gesture's parent and type from the
 * intent and lists the choices. A row click disables the gesture, opens a dialog of actions or of
 * apps, or starts a two-step shortcut flow through ProviderShortcutActivity. Every path that picks
 * something ends in save, which marks the gesture enabled, writes its type and data under keys
 * built from parent and type, and finishes.
 */
package com.dalredor.launcher.preference;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalredor.launcher.ProviderShortcutActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.util.GestureUtils;

import java.util.Collections;
import java.util.List;

/**
 * Chooses what one gesture does: nothing, a built-in action, an app or a shortcut. The gesture is
 * named by the extra.gesture.parent and extra.gesture.type extras, and the choice is stored under
 * the GestureUtils keys: type 0 keeps the action index, 1 the flattened component, 2 the intent URI.
 */
public class GesturesChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The launcher's shared preferences, where every gesture setting is stored.
     */
    private SharedPreferences prefs;
    /**
     * Together with type, names the gesture; every key written here is built from both.
     */
    private String parent;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = LauncherPreferences.getPreferences();
        parent = GestureUtils.getParentFromBundle(getIntent().getExtras());
        type = GestureUtils.getTypeFromBundle(getIntent().getExtras());
        setTitle(GestureUtils.getTitleRes(type));

        // Row 0 disables the gesture; row n is gesture type n-1.
        String[] titles = getResources().getStringArray(R.array.gesture_titles);
        // Three titles give four rows: disabled, then action, app and shortcut, matching switch
        // cases 0 to 3.
        String[] choices = new String[titles.length + 1];
        choices[0] = getString(R.string.disabled);
        System.arraycopy(titles, 0, choices, 1, titles.length);

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position) {
            case 0:
                // Only the enabled flag is cleared; the type and data keys keep their previous
                // values.
                prefs.edit().putBoolean(GestureUtils.enabledKey(parent, type), false).apply();
                finish();
                break;
            case 1:
                chooseAction();
                break;
            case 2:
                chooseApp();
                break;
            case 3:
                // Request 2: the user first picks a shortcut provider; onActivityResult continues
                // from there.
                startActivityForResult(new Intent(this, ProviderShortcutActivity.class), 2);
                break;
        }
    }

    private void chooseAction() {
        new MaterialDialog.Builder(this)
                .title(R.string.gesture_choose_action)
                .items(R.array.gesture_actions)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the position in gesture_actions, stored as text with type 0.
                        save(0, String.valueOf(which));
                    }
                })
                .show();
    }

    private void chooseApp() {
        final PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
        // Sorting in place reorders apps itself, so the labels built next and the dialog's which
        // index line up with the same entries.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = apps.get(i).loadLabel(pm);

        new MaterialDialog.Builder(this)
                .title(R.string.gesture_choose_app)
                .items(labels)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        ResolveInfo app = apps.get(which);
                        // Stored as the flattened "package/class" form of the launcher activity.
                        save(1, new ComponentName(app.activityInfo.packageName, app.activityInfo.name).flattenToString());
                    }
                })
                .show();
    }

    /**
     * Request 2 returns the shortcut provider the user picked, which is then started (request 3)
     * to create the shortcut itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled step leaves the chooser open with nothing saved.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 2) {
            // The intent returned by the provider picker is started as it is, to create the
            // shortcut.
            startActivityForResult(data, 3);
        } else if (requestCode == 3) {
            Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // URI_INTENT_SCHEME gives an "intent:" URI, which Intent.parseUri can turn back into
            // the intent.
            save(2, shortcut.toUri(Intent.URI_INTENT_SCHEME));
        }
    }

    private void save(int gestureType, String data) {
        // All three keys go in one edit, so they are committed together; apply writes to disk
        // asynchronously.
        prefs.edit()
                .putBoolean(GestureUtils.enabledKey(parent, type), true)
                .putInt(GestureUtils.typeKey(parent, type), gestureType)
                .putString(GestureUtils.dataKey(parent, type), data)
                .apply();
        finish();
    }
}
