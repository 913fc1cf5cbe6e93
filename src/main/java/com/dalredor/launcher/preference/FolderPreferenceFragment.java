/*
 * Sets up the folder settings screen and shows a preview icon beside each folder draw type.
 * loadPreviews runs DrawTypePreviewTask in the background. The task renders four copies of the
 * launcher icon once for each entry in folder_draw_types and passes the resulting drawables to the
 * radio group. Previews are built when the screen is created and rebuilt whenever
 * folder_bg_enabled changes.
 */
package com.dalredor.launcher.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;

import com.dalredor.common.Callback;
import com.dalredor.launcher.R;
import com.dalredor.launcher.view.FolderIconRenderer;
import com.dalredor.preferencekit.BasePreferenceFragment;
import com.dalredor.preferencekit.RadioPreferenceGroup;

public class FolderPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.folders_preferences);

        final RadioPreferenceGroup drawTypeGroup = (RadioPreferenceGroup) findPreference("folder_draw_type");

        // Returning true keeps the new value; previews are rebuilt so they reflect the background
        // setting.
        findPreference("folder_bg_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                loadPreviews(drawTypeGroup);
                return true;
            }
        });

        loadPreviews(drawTypeGroup);
    }

    /**
     * Each call starts a new task; its result replaces every entry icon in the group.
     */
    private void loadPreviews(final RadioPreferenceGroup group) {
        new DrawTypePreviewTask(getActivity(), new Callback<Drawable[]>() {
            @Override
            public void onResult(Drawable[] drawables) {
                group.setEntryIcons(drawables);
            }
        }).execute();
    }

    static class DrawTypePreviewTask extends AsyncTask<Void, Void, Drawable[]> {

        /**
         * The activity context is held until the task object itself is released.
         */
        private Context context;
        private Callback<Drawable[]> callback;

        DrawTypePreviewTask(Context context, Callback<Drawable[]> callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Entry i's preview is rendered with draw type i, so the array's order has to follow the
         * renderer's draw type numbering. For example, four entries produce four drawables for
         * types 0 to 3.
         */
        protected Drawable[] buildPreviews(Void... voids) {
            Bitmap[] demoBitmaps = new Bitmap[4];
            for (int i = 0; i < demoBitmaps.length; i++)
                demoBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            FolderIconRenderer renderer = new FolderIconRenderer(context, LauncherPreferences.getPreferences());
            int count = context.getResources().getStringArray(R.array.folder_draw_types).length;
            Drawable[] drawables = new Drawable[count];
            for (int i = 0; i < count; i++) {
                renderer.setDrawType(i);
                drawables[i] = new BitmapDrawable(renderer.composeIcon(demoBitmaps));
            }
            // Recycled only after the last preview is composed, because every pass reuses the same
            // four bitmaps.
            for (Bitmap bitmap : demoBitmaps)
                bitmap.recycle();
            return drawables;
        }

        @Override
        protected Drawable[] doInBackground(Void... params) {
            return buildPreviews(params);
        }

        @Override
        protected void onPostExecute(Drawable[] result) {
            // onPostExecute runs on the main thread, so the radio group's icons are set there.
            onResult(result);
        }

        /**
         * A separate protected hook that subclasses can override to handle the previews
         * differently.
         */
        protected void onResult(Drawable[] drawables) {
            callback.onResult(drawables);
        }
    }
}
