/*
 * Lets the user pick an installed icon pack, or the default icons, and uninstall packs. The list
 * shows a leading default row followed by one row per scanned pack, so adapter positions are one
 * ahead of indices in packs. Picking a row sets the application's icon pack package, with null for
 * the default row, then returns RESULT_OK and finishes. Each pack row's button opens the system
 * uninstall screen. On return the packs are rescanned and the list redrawn.
 */
package com.dalredor.launcher.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.IconPack;

import java.util.List;

public class ChooseIconPackActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Pack i appears at adapter position i + 1; the list is replaced after each uninstall attempt.
     */
    private List<IconPack.IconPackScanner.IconPackInfo> packs;
    private IconPackAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.icon_pack_title);

        IconPack.IconPackScanner scanner = IconPack.IconPackScanner.of(this);
        packs = scanner.findIconPacks();

        ListView listView = new ListView(this);
        adapter = new ChooseIconPackActivity.IconPackAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Works with the unfocusable row buttons so that tapping a row and tapping its button both
        // register.
        listView.setItemsCanFocus(true);

        setContentView(listView);
        // Leaving without a selection keeps this cancelled result.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LauncherApplication application = (LauncherApplication) getApplication();
        // For example, position 3 selects packs.get(2), and position 0 selects the default icons
        // through a null package.
        String selectedPackage = position > 0 ? packs.get(position - 1).packageName : null;
        application.getIconPack().setPackage(selectedPackage);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The tag holds the pack index set in getView, not the adapter position.
        int packIndex = (Integer) view.getTag();
        final String packageName = packs.get(packIndex).packageName;
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        uninstallIntent.setData(Uri.parse("package:" + packageName));
        startActivityForResult(uninstallIntent, 0);
    }

    /**
     * The list is rescanned whatever the request and result codes, so a pack removed during
     * uninstall disappears from the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IconPack.IconPackScanner scanner = IconPack.IconPackScanner.of(this);
        packs = scanner.findIconPacks();
        adapter.notifyDataSetChanged();
    }

    private class IconPackAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        IconPackAdapter() {
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Adds one for the default row, so with no packs installed the count is 1.
            return packs.size() + 1;
        }

        @Override
        public Object getItem(int pos) {
            // Returns null for the default row.
            return pos > 0 ? packs.get(pos - 1) : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_list_item_button, parent, false);
                vh = new ViewHolder();
                vh.label = (TextView) convertView.findViewById(R.id.text1);
                vh.icon = (ImageView) convertView.findViewById(R.id.image1);
                vh.actionButton = (ImageButton) convertView.findViewById(R.id.imagebutton1);
                convertView.setTag(vh);
            } else
                vh = (ViewHolder) convertView.getTag();
            // A focusable button inside a row would take focus and block the row's item clicks.
            vh.actionButton.setFocusable(false);
            if (position != 0) {
                IconPack.IconPackScanner.IconPackInfo pack = packs.get(position - 1);
                vh.label.setText(pack.label);
                vh.icon.setImageDrawable(pack.icon);
                vh.actionButton.setOnClickListener(ChooseIconPackActivity.this);
                vh.actionButton.setTag(position - 1);
                // A recycled default row had them hidden.
                vh.actionButton.setVisibility(View.VISIBLE);
                vh.icon.setVisibility(View.VISIBLE);
            } else {
                vh.label.setText(R.string.str_default);
                vh.actionButton.setVisibility(View.GONE);
                // INVISIBLE keeps the icon's space, so the default label lines up with the pack
                // labels.
                vh.icon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView label;
            ImageView icon;
            ImageButton actionButton;
        }
    }
}
