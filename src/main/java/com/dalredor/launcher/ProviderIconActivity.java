/*
 * Lets the user pick an icon from an installed icon pack for one launcher item. onCreate reports
 * the launch to ActivityCommunicator, reads the item and scans for icon packs. It then builds a
 * ViewPager with a tab strip, with one IconPackFragment page per pack in the order the scanner
 * returns them. onIconSelected writes the chosen pack and icon name into the item, pins it, saves
 * it asynchronously and records the result code before finishing.
 */
package com.dalredor.launcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;

import com.dalredor.launcher.data.IconPack;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.fragment.IconPackFragment;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ActivityCommunicator;

import java.util.List;

/**
 * Pages through the installed icon packs, one IconPackFragment each, and pins the picked icon on
 * the item passed in the "launcher_item" extra. The launcher then reloads the hotseat (page 50)
 * or the grids.
 */
public class ProviderIconActivity extends android.support.v7.app.AppCompatActivity {

    private LauncherItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCommunicator.notifyTargetActivityLaunched(this, getIntent());
        item = getIntent().getParcelableExtra("launcher_item");
        setTitle(R.string.icon_pack_title);

        // Both are final because the adapter's methods read them later, each time a page is
        // requested.
        final IconPack.IconPackScanner scanner = IconPack.IconPackScanner.of(this);
        final List<IconPack.IconPackScanner.IconPackInfo> packs = scanner.findIconPacks();

        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter uses the container's id in its fragment tags, so the pager needs an
        // id for its fragments to be found again after recreation.
        pager.setId(R.id.viewPager);
        PagerTabStrip tabStrip = new PagerTabStrip(this);
        tabStrip.setTabIndicatorColor(LauncherPreferences.getThemeColor());
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        // Added as a child with TOP gravity, the tab strip becomes a decor view of the pager and
        // stays above the pages.
        pager.addView(tabStrip, params);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String pkg = packs.get(position).packageName;
                // Each fragment gets its pack's package and the icon names the scanner reads from
                // that pack.
                return IconPackFragment.newInstance(pkg, scanner.getIconPackNames(pkg));
            }

            @Override
            public int getCount() {
                return packs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return packs.get(position).label;
            }
        });
        setContentView(pager);
    }

    public void onIconSelected(String iconPackPackage, String iconName) {
        // The pack and icon name, and the pinned flag set next, are both on the item before the
        // single asynchronous update saves it.
        item.setKeys(iconPackPackage, iconName);
        item.setPinned(true);
        ((LauncherApplication) getApplication()).getItemDatabase().updateItemAsync(item, item.getPage());
        ActivityCommunicator.addTargetResults(this, item.getPage() == 50 ? 1 : 0);
        finish();
    }
}
