/*
 * Lists every icon named in an icon pack as a grid and reports the picked one to
 * ProviderIconActivity. The pack's package name and icon names come from the arguments; onCreate
 * resolves the pack's Resources and decodes a placeholder and an error bitmap. Each cell starts
 * its own IconLoadTask, kept as the cell's tag, which shows the placeholder, loads the icon off
 * the UI thread and then shows either it or the error bitmap. A recycled cell cancels its old
 * task, and a click is passed on only when that cell's task found the icon.
 */
package com.dalredor.launcher.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.ProviderIconActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.IconPack;
import com.dalredor.launcher.util.Utils;

public class IconPackFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GridView gridView;

    private IconPack iconPack;

    private String iconPackPackage;
    private Resources packResources;
    private String[] iconNames;
    private Bitmap placeholderBitmap;
    private Bitmap errorBitmap;

    public static IconPackFragment newInstance(String iconPackPackage, String[] iconNames) {
        IconPackFragment fragment = new IconPackFragment();
        Bundle bundle = new Bundle();
        bundle.putString("icon_pack_pkg", iconPackPackage);
        bundle.putStringArray("icon_names", iconNames);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icons are loaded through the application's IconPack.
        iconPack = ((LauncherApplication) getActivity().getApplication()).getIconPack();
        iconPackPackage = getArguments().getString("icon_pack_pkg");
        try {
            // If the package is missing, the error is only printed and packResources stays null;
            // it is still passed to loadFromResources.
            packResources = getActivity().createPackageContext(iconPackPackage, Context.CONTEXT_IGNORE_SECURITY).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        iconNames = getArguments().getStringArray("icon_names");
        // Both bitmaps are decoded once here and reused by every cell.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_clock);
        errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_block_helper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(getActivity());
        gridView.setNumColumns(getResources().getInteger(R.integer.icon_provider_column_count));
        gridView.setGravity(Gravity.CENTER);
        gridView.setClipToPadding(false);
        gridView.setSelector(android.R.color.transparent);
        gridView.setOnItemClickListener(this);
        int verticalSpacing = Utils.dpToPx(getActivity(), 20.0f);
        gridView.setVerticalSpacing(verticalSpacing);
        // When hasSoftNavigationBar and isKitKatOrLater both hold, the navigation bar height is
        // added below, on top of the spacing used as both top and bottom padding.
        int bottomPadding = Utils.hasSoftNavigationBar(getActivity()) && Utils.isKitKatOrLater() ?
                Utils.getNavigationBarHeight(getActivity()) : 0;
        gridView.setPadding(0, verticalSpacing, 0, bottomPadding + verticalSpacing);
        // adapter is a field initialised with the fragment, so it exists by now; its count reads
        // iconNames, set in onCreate.
        gridView.setAdapter(adapter);
        return gridView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cell's tag is its current load task; clicks on cells still loading or showing the
        // error bitmap are ignored.
        IconLoadTask task = (IconLoadTask) view.getTag();
        if (task != null && task.isFound()) {
            ((ProviderIconActivity) getActivity()).onIconSelected(iconPackPackage, iconNames[position]);
        }
    }

    /**
     * Items are addressed only by position into iconNames; getItem returns null and every id is 0.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return iconNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View iconView;
            if (convertView == null)
                iconView = getActivity().getLayoutInflater()
                        .inflate(R.layout.provider_icon, parent, false);
            else {
                ((IconLoadTask) convertView.getTag()).cancel(true);
                iconView = convertView;
            }

            IconLoadTask task = new IconLoadTask((ImageView) iconView, iconNames[position]);
            // The tag is set before execute, so onItemClick finds a task for every bound cell.
            iconView.setTag(task);
            task.execute();

            return iconView;
        }
    };

    private class IconLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView;
        private String iconName;

        /**
         * Set in the background step; stays false if the task is cancelled before loading.
         */
        private boolean found;

        public boolean isFound() {
            return found;
        }

        IconLoadTask(ImageView iconImageView, String iconName) {
            this.imageView = iconImageView;
            this.iconName = iconName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the placeholder shows until the load ends.
            imageView.setImageBitmap(placeholderBitmap);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A task cancelled before it starts skips the load; a cancelled task never reaches
            // onPostExecute, so its result is not shown.
            if (isCancelled()) return null;
            Bitmap bitmap = iconPack.loadFromResources(packResources, iconPackPackage, iconName);
            found = bitmap != null;
            // A missing icon shows the error bitmap, and found stays false so the cell cannot be
            // picked.
            if (bitmap == null)
                bitmap = errorBitmap;
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }

}
