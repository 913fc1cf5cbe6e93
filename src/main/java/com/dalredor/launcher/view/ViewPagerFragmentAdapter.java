/*
 * Supplies fragments as ViewPager pages through the platform fragment manager. Each page is
 * created once with createFragment, then detached and re-attached rather than destroyed. Every
 * instantiateItem and destroyItem in an update pass adds to one shared transaction, which
 * finishUpdate commits and runs at once. Fragments are found again by a tag built from the
 * container id and position, and only the primary page shows its options menu. No adapter state is
 * saved or restored.
 */
package com.dalredor.launcher.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;

public abstract class ViewPagerFragmentAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Opened by the first add, attach or detach in an update pass and cleared by finishUpdate.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * The page last set by setPrimaryItem; every other page has its menu hidden.
     */
    private Fragment currentFragment = null;

    public ViewPagerFragmentAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Called only when the manager holds no fragment with this page's tag, so a detached page is
     * reused rather than recreated.
     */
    public abstract Fragment createFragment(int position);

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Do we already have this fragment?
        String name = makeFragmentTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // A detached fragment kept from earlier is re-attached, which rebuilds its view but keeps
        // the same instance.
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = createFragment(position);
            currentTransaction.add(container.getId(), fragment,
                    makeFragmentTag(container.getId(), position));
        }
        // New and re-attached pages start with their menu hidden until setPrimaryItem picks them.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detach, not remove: the fragment stays in the manager under its tag, so instantiateItem
        // can reuse it.
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(View container) {
        // commitAllowingStateLoss lets this run after the host saved its state.
        // executePendingTransactions then creates the views right away, so isViewFromObject can
        // match them in the same pass.
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches only once the fragment's view exists, which finishUpdate's immediate execution
        // provides.
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Example: container id 5 and position 2 give android:switcher:5:2, so pagers with different
     * ids keep separate fragments.
     */
    private static String makeFragmentTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

}
