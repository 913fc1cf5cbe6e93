/*
 * Hosts the launcher's home screen: a drawer view that wraps a paged grid of home pages, a hotseat
 * and an app drawer, each filled by a fragment that is found or created by tag. Package, storage,
 * locale and badge broadcasts lead to icon-cache clearing, app-list reloads and fragment loader
 * restarts. Layout, status bar, indicator and transition settings are applied again whenever the
 * settings observers are notified, which onPostResume does after a screen opened through
 * ActivityCommunicator leaves results. Placing a widget or shortcut is a chain of activity
 * results: pickAppWidget or pickShortcut store the target cell in pendingPlacement, and
 * onActivityResult routes each request code to the next step until an item lands in the cell
 * layout and the item database. bindWidget runs a separate bind and configure chain that reports
 * to a WidgetBindCallback, and a handler advances registered widget views every 15 seconds while
 * the activity is started.
 */
package com.dalredor.launcher;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Advanceable;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalredor.showcase.ShowcaseTargetView;
import com.dalredor.showcase.ShowcaseView;
import com.dalredor.showcase.builder.ShowcaseBuilder;
import com.dalredor.util.ArrayUtils;
import com.dalredor.launcher.data.IconPack;
import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.fragment.DrawerFragment;
import com.dalredor.launcher.fragment.GridFragment;
import com.dalredor.launcher.fragment.HotseatFragment;
import com.dalredor.launcher.indicator.BarIndicator;
import com.dalredor.launcher.indicator.BaseIndicator;
import com.dalredor.launcher.indicator.CircleIndicator;
import com.dalredor.launcher.indicator.RectIndicator;
import com.dalredor.launcher.preference.LauncherPreferenceActivity;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ActivityCommunicator;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.CellItemInfo;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.SettingsObservers;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;
import com.dalredor.launcher.view.DraggablePagedView;
import com.dalredor.launcher.view.DrawerView;
import com.dalredor.launcher.view.FolderIconRenderer;
import com.dalredor.launcher.view.WorkspaceItemBinder;
import com.dalredor.launcher.view.WorkspaceLayout;
import com.dalredor.launcher.view.celllayout.CellLayout;
import com.dalredor.launcher.view.popup.FolderPopup;
import com.dalredor.launcher.view.popup.WidgetPopup;
import com.dalredor.launcher.widget.WorkspaceExtrasView;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Animation resource ids: indexes 0 and 1 are the pair applied on resume, and 2 and 3 are the
     * pair applied after starting another activity. A zero at index 0 turns both off.
     */
    private int[] transitionAnimations = new int[4];
    private SharedPreferences preferences;
    private SettingsObservers settingsObservers;
    /**
     * Created in onCreate on the main thread; it runs the widget advance ticks and their staggered
     * steps.
     */
    private Handler handler;
    /**
     * Advanceable widget views keyed by app widget id. A second registration for the same id is
     * ignored, and the advance loop stops rescheduling once this is empty.
     */
    public SparseArray<Advanceable> advanceableViews = new SparseArray<>();
    private AppWidgetManager appWidgetManager;
    private AppWidgetHost appWidgetHost;
    private UserGestureListener gestureListener;
    private DraggablePagedView pagedView;

    private WidgetPopup widgetPopup;
    private FolderPopup folderPopup;

    private ShowcaseView showcase;

    private WorkspaceItemBinder itemBinder;
    private DrawerView drawer;

    /**
     * Target cell shared between a pick request and its activity results; the add methods read it
     * and set it back to null once the item is stored.
     */
    private CellItemInfo pendingPlacement;
    /**
     * Non-null while a bindWidget chain is in flight; onPause keeps the widget popup open during
     * that time, and the results for request codes 4 and 5 report to it.
     */
    private WidgetBindCallback pendingWidgetListener;
    /**
     * True between onStart and onStop; onNewIntent acts only while it is set.
     */
    private boolean started;
    /**
     * Registered under two filters in onCreate. Package events reload the app list for the
     * affected package, and storage and locale events, which have no data string, reload it
     * directly.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with a "package:" data URI get past this check. The storage and locale
            // broadcasts registered below carry none: for them the app list is reloaded here.
            if (intent == null || intent.getDataString() == null || !intent.getDataString().startsWith("package:")) {
                if (intent != null && intent.getDataString() == null)
                    refreshAppList();
                return;
            }
            String action = intent.getAction();
            // Strips the scheme, so "package:foo" leaves just "foo".
            String packageName = intent.getDataString().substring("package:".length());
            IconPack iconPack = ((LauncherApplication) getApplication()).getIconPack();
            // Uninstalling the selected icon pack resets to no pack and empties the icon cache, so
            // no icon from that pack stays cached.
            if (TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)
                    && TextUtils.equals(packageName, iconPack.getSelectedPackage())) {
                iconPack.setPackage(null);
                ((LauncherApplication) getApplication()).getIconCache().clear();
            }
            // Only packages that still have a launcher entry refresh; removals refresh regardless.
            boolean hasLauncherEntry = getPackageManager().getLaunchIntentForPackage(packageName) != null;
            if (hasLauncherEntry || TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)) {
                LauncherApplication app = (LauncherApplication) getApplication();
                // Drops the cached icons of that package before reloading, so a changed or removed
                // app doesn't keep its old icons.
                app.getIconCache().removeMatching(packageName);
                refreshAppList();
            }
        }
    };
    /**
     * Registered for the "badge_updated" action; it reloads badge data in the item binder and then
     * restarts the loaders of the fragments that show the items.
     */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            itemBinder.reloadBadges();
            // hotseat, then pages
            refreshFragments(1, 0);
        }
    };
    /**
     * Registered first in onCreate and run on every notifySettingsChanged. It repeats the layout
     * setup that onCreate does, so a return from the preferences screen takes effect without
     * recreating the activity.
     */
    private final Task settingsListener = new Task() {
        @Override
        public void run() {
            WorkspaceLayout workspace = (WorkspaceLayout) findViewById(R.id.workspace);
            workspace.setGravity(LauncherPreferences.getHotseatGravity());
            workspace.setDrawShadow(LauncherPreferences.getHotseatColor() != -1);
            pagedView.setHintColor(ColorUtils.getContrastColor(LauncherPreferences.getGridsColor()));
            updateStatusBarIcons();
            updateIndicator();
            applyAnimationPrefs();
        }
    };
    /**
     * Each tick advances every registered view, staggered 250 ms apart: with three views they
     * advance 250, 500 and 750 ms after the tick.
     */
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < advanceableViews.size(); i++) {
                final Advanceable advanceable = advanceableViews.valueAt(i);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceable.advance();
                    }
                }, 250 * (i + 1));
            }
            // Reschedules itself 15 seconds later only while views remain, so removing the last
            // view ends the loop at its next tick.
            if (advanceableViews.size() > 0)
                handler.postDelayed(this, 15000);
        }
    };

    /**
     * Picks the item type in addWidgetItem: true builds a type 3 item with an icon, and false
     * builds a type 5 item. pickAppWidget resets it to false.
     */
    public boolean pendingShortcutFlag = false;

    /**
     * Builds the screen in a fixed order: settings observers and the handler first, then widget
     * host access and the item binder, then views, fragments and appearance settings. The
     * broadcast receivers that call back into all of these are registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = LauncherPreferences.getPreferences();
        settingsObservers = new SettingsObservers();
        settingsObservers.registerObserver(settingsListener);
        handler = new Handler();

        appWidgetManager = AppWidgetManager.getInstance(this);
        LauncherApplication app = (LauncherApplication) getApplication();
        appWidgetHost = app.getAppWidgetHost();
        // Paired with detachActivity in onDestroy.
        app.attachActivity(this);

        FolderIconRenderer folderIconRenderer = new FolderIconRenderer(this, preferences);
        itemBinder = new WorkspaceItemBinder(this, folderIconRenderer);

        // The window flag is set before super.onCreate and before any content exists, letting the
        // layout extend past the screen limits under the system bars on Lollipop and later.
        if (Utils.isLollipopOrLater())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        // The drawer view is the content root and activity_main goes inside its inner view, so
        // every findViewById below searches through it.
        drawer = new DrawerView(this);
        drawer.setId(Utils.IdGenerator.generateId());
        getLayoutInflater().inflate(R.layout.activity_main, drawer.getInnerView(), true);
        setContentView(drawer);
        gestureListener = new UserGestureListener(this);
        folderPopup = new FolderPopup(this);
        widgetPopup = new WidgetPopup(this);

        WorkspaceLayout workspace = (WorkspaceLayout) findViewById(R.id.workspace);
        workspace.setGravity(LauncherPreferences.getHotseatGravity());
        workspace.setDrawShadow(LauncherPreferences.getHotseatColor() != -1);

        WorkspaceExtrasView homeExtraView = (WorkspaceExtrasView) findViewById(R.id.home_extras_frame);
        homeExtraView.setCallbacks(new WorkspaceActionListener(this));

        pagedView = (DraggablePagedView) findViewById(R.id.bottomViewPager);
        pagedView.setHintColor(ColorUtils.getContrastColor(LauncherPreferences.getGridsColor()));
        pagedView.addPageListener(new WallpaperScroller(this, pagedView));

        // Fragments that the framework restores after recreation already exist under their tags.
        // Each one is added only when its tag lookup finds nothing, which avoids duplicates.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (findHotseatFragment() == null)
            transaction.add(R.id.hotseatContainer, new HotseatFragment(), "hotseat_fragment");
        if (findDrawerFragment() == null)
            transaction.add(R.id.drawer_content, new DrawerFragment(), "drawer_fragment");
        int pages = LauncherPreferences.getHomeGridCount();
        for (int i = 0; i < pages; i++)
            if (findPageFragment(i) == null)
                transaction.add(R.id.paged_view_inner, GridFragment.newInstance(i), GridFragment.tagFor(i));
        transaction.commit();
        // Runs the transaction now so the fragments can be found by tag straight away, for example
        // by refreshFragments when a broadcast arrives.
        fm.executePendingTransactions();

        // These run after the fragments exist; updateIndicator attaches to pagedView and selects
        // the default page.
        updateStatusBarIcons();
        updateIndicator();
        applyAnimationPrefs();

        // Package add, remove and change broadcasts carry a package: data URI, so this filter
        // needs the data scheme to match them.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        // A second filter, without a data scheme, for storage and locale broadcasts, which carry
        // no data URI; packageReceiver handles both filters.
        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        storageFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        storageFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(packageReceiver, storageFilter);

        registerReceiver(badgeReceiver, new IntentFilter("badge_updated"));
    }

    private HotseatFragment findHotseatFragment() {
        return (HotseatFragment) getFragmentManager().findFragmentByTag("hotseat_fragment");
    }

    /**
     * Page fragments are tagged per index through GridFragment.tagFor, so the index is the only
     * key.
     */
    private GridFragment findPageFragment(int index) {
        return (GridFragment) getFragmentManager().findFragmentByTag(GridFragment.tagFor(index));
    }

    private DrawerFragment findDrawerFragment() {
        return (DrawerFragment) getFragmentManager().findFragmentByTag("drawer_fragment");
    }

    // 0 = pages, 1 = hotseat, 2 = drawer
    public void refreshFragments(int... which) {
        // Codes run in the order given and unknown codes are skipped. The page case expects a
        // fragment for every index below the grid count, which syncPageFragments keeps in step.
        for (int id : which) {
            switch (id) {
                case 0:
                    int n = LauncherPreferences.getHomeGridCount();
                    for (int i = 0; i < n; i++)
                        findPageFragment(i).restartLoader();
                    break;
                case 1:
                    findHotseatFragment().restartLoader();
                    break;
                case 2:
                    findDrawerFragment().restartLoader();
                    break;
            }
        }
    }

    /**
     * Reloading the app list here only asks the item binder to reload widget provider packages; no
     * fragment loader is restarted.
     */
    public void refreshAppList() {
        itemBinder.loadWidgetProviderPackages();
    }

    /**
     * Lets the drawer fragment update itself whenever the options menu closes, also when the user
     * closes it.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        DrawerFragment fragment = findDrawerFragment();
        if (fragment != null)
            fragment.onUpdate();
    }

    public void closeDrawer() {
        drawer.closeDrawer();
    }

    public void openDrawer() {
        drawer.openDrawer();
    }

    public UserGestureListener getGestureListener() {
        return gestureListener;
    }

    public WorkspaceItemBinder getItemBinder() {
        return itemBinder;
    }

    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    public WidgetPopup getWidgetPopup() {
        return widgetPopup;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only the settings item is handled. It opens the preferences screen through
     * ActivityCommunicator, whose recorded results onPostResume later consumes, and it closes the
     * drawer. Other items return false without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, LauncherPreferenceActivity.class);
            ActivityCommunicator.launchTargetActivity(this, intent);
            closeDrawer();
            handled = true;
        }
        return handled;
    }

    /**
     * Every launch from this activity gets the chosen exit animation pair right after the start
     * call, which is when overridePendingTransition has to run to take effect.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        applyExitTransition();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        applyExitTransition();
    }

    /**
     * Applies indexes 0 and 1; it is skipped when index 0 is zero, which the no-animation setting
     * leaves.
     */
    private void applyEnterTransition() {
        if (transitionAnimations[0] != 0)
            overridePendingTransition(transitionAnimations[0], transitionAnimations[1]);
    }

    /**
     * Applies indexes 2 and 3, under the same zero check on index 0.
     */
    private void applyExitTransition() {
        if (transitionAnimations[0] != 0)
            overridePendingTransition(transitionAnimations[2], transitionAnimations[3]);
    }

    /**
     * Marks the activity started and resumes the widget advance loop that onStop stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
        startAdvancing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyEnterTransition();

        // The showcase field stays set while the tutorial runs, so resuming mid-tutorial doesn't
        // build a second one; it is cleared only after the last step.
        if (showcase == null && LauncherPreferences.isStartTutorial()) {
            showcase = new ShowcaseView(this);
            showcase.addStep(new ShowcaseBuilder(this)
                    .setTitle(R.string.showcase_0_title)
                    .setContent(R.string.showcase_0_content)
                    .setColor(getResources().getColor(R.color.teal_dark))
                    .build());
            showcase.addStep(new ShowcaseBuilder(this)
                    .setTitle(R.string.showcase_1_title)
                    .setContent(R.string.showcase_1_content)
                    .setTarget(new ShowcaseTargetView(this, R.id.hotseatContainer))
                    .setColor(getResources().getColor(R.color.grey_darker))
                    .build());
            showcase.addStep(new ShowcaseBuilder(this)
                    .setTitle(R.string.showcase_2_title)
                    .setContent(R.string.showcase_2_content)
                    .setTarget(new ShowcaseTargetView(this, R.id.drawer_content))
                    .setColor(getResources().getColor(R.color.deep_orange_dark))
                    .build());
            showcase.setShowcaseListener(new ShowcaseView.ShowcaseListener() {
                @Override
                public boolean onStepShown(int step) {
                    // The drawer is opened when step 2 is shown and closed when step 2 is
                    // dismissed.
                    if (step == 2)
                        openDrawer();
                    return false;
                }

                @Override
                public void onStepDismissed(int step) {
                    if (step == 2) {
                        closeDrawer();
                        // Clearing the preference keeps the tutorial from running on later
                        // resumes.
                        LauncherPreferences.setStartTutorial(false);
                        showcase = null;
                    }
                }
            });
            showcase.show();
        }
    }

    /**
     * Lets other components add tasks that run alongside settingsListener whenever settings
     * change. They stay registered until they are removed or onDestroy calls unregisterAll.
     */
    public void registerSettingsListener(Task listener) {
        settingsObservers.registerObserver(listener);
    }

    public void unregisterSettingsListener(Task listener) {
        settingsObservers.unregisterObserver(listener);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Consumes refresh codes left by screens opened through ActivityCommunicator, in the 0, 1
        // and 2 codes of refreshFragments; null means there is nothing to do.
        int[] whichToRefresh = ActivityCommunicator.consumeTargetResults(this);
        if (whichToRefresh != null) {
            // Page fragments are synced first, so the count matches before refreshFragments
            // restarts one loader per page.
            if (ArrayUtils.contains(whichToRefresh, 0)) syncPageFragments();
            // Notifying the observers reruns settingsListener before any loader restarts.
            settingsObservers.notifySettingsChanged();
            refreshFragments(whichToRefresh);
        }
    }

    /**
     * Brings the page fragments in line with the preferred page count by adding or removing at the
     * high end. With 3 fragments and a count of 5, pages 3 and 4 are added; with 5 fragments and a
     * count of 2, pages 4, 3 and 2 are removed. It assumes the existing fragments are numbered
     * from 0 without gaps.
     */
    void syncPageFragments() {
        int actualSize = LauncherPreferences.getHomeGridCount();
        int fragmentCount = countPageFragments();
        if (fragmentCount != actualSize) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            if (fragmentCount < actualSize) {
                for (int i = fragmentCount; i < actualSize; i++)
                    tr.add(pagedView.getInnerViewId(), GridFragment.newInstance(i), GridFragment.tagFor(i));
            } else if (fragmentCount > actualSize) {
                for (int i = fragmentCount - 1; i >= actualSize; i--)
                    tr.remove(findPageFragment(i));
            }
            // Executed right away so the new pages exist when the default page is selected.
            tr.commit();
            fm.executePendingTransactions();
            setActivePageFromPrefs();
        }
    }

    /**
     * Probes tags for indexes 0 through 9 only, so it never counts more than ten pages.
     */
    int countPageFragments() {
        int count = 0;
        for (int i = 0; i < 10; i++)
            if (findPageFragment(i) != null) count++;
        return count;
    }

    /**
     * The folder popup always closes. The widget popup stays open while a bind chain is pending,
     * because the bind and configure screens that bindWidget starts pause this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        folderPopup.dismiss();
        if (pendingWidgetListener == null) {
            widgetPopup.dismiss();
        }
    }

    /**
     * Stops the advance ticks while the screen isn't visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        started = false;
        stopAdvancing();
    }

    /**
     * Teardown in reverse of onCreate: observers and the application link first, then both
     * receivers, then views, and finally the widget fields.
     */
    @Override
    protected void onDestroy() {
        settingsObservers.unregisterAll();
        ((LauncherApplication) getApplication()).detachActivity(this);
        unregisterReceiver(badgeReceiver);
        // A single unregister removes every filter this receiver was registered with, which covers
        // both registrations from onCreate.
        unregisterReceiver(packageReceiver);
        releaseViews(findViewById(android.R.id.content));
        appWidgetHost = null;
        appWidgetManager = null;
        super.onDestroy();
    }

    /**
     * Walks the tree depth first, clearing each background drawable's callback so the drawables no
     * longer point back at views, then removes the children. AdapterView is skipped because its
     * removeAllViews throws UnsupportedOperationException, so its children are left as they are.
     */
    private void releaseViews(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                releaseViews(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Back only closes the drawer. super is never called, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        closeDrawer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent while started returns to the default page and closes the drawer; otherwise
        // it is ignored.
        if (started) {
            setActivePageFromPrefs();
            closeDrawer();
        }
    }

    private void setActivePageFromPrefs() {
        pagedView.setActivePage(LauncherPreferences.getDefaultPage());
    }

    /**
     * Registers the widget's auto-advance child, named by the provider's autoAdvanceViewId, if
     * that child implements Advanceable. A provider whose id is 0 is skipped, and so is a widget
     * id that is already registered. Adding the first entry starts the loop, because the loop ends
     * itself whenever the map is empty.
     */
    public void registerAdvanceable(View container, AppWidgetProviderInfo info, int widgetId) {
        if (info.autoAdvanceViewId == 0)
            return;
        View v = container.findViewById(info.autoAdvanceViewId);
        if (v != null && v instanceof Advanceable && advanceableViews.get(widgetId) == null) {
            advanceableViews.put(widgetId, (Advanceable) v);
            ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
            if (advanceableViews.size() == 1)
                startAdvancing();
        }
    }

    /**
     * The loop isn't stopped here; it ends at its next tick if no views remain.
     */
    public void unregisterAdvanceable(int widgetId) {
        advanceableViews.remove(widgetId);
    }

    /**
     * Removing pending ticks first keeps a single loop running; the first tick comes 15 seconds
     * after the call.
     */
    private void startAdvancing() {
        handler.removeCallbacks(advanceRunnable);
        if (advanceableViews.size() > 0)
            handler.postDelayed(advanceRunnable, 15000);
    }

    private void stopAdvancing() {
        handler.removeCallbacks(advanceRunnable);
    }

    /**
     * Starts the widget picker with a freshly allocated id. Its OK result under request code 6
     * goes to placeWidget with the target cell in pendingPlacement, and a cancel that carries the
     * id frees the id in onActivityResult.
     */
    public void pickAppWidget(CellItemInfo info) {
        pendingPlacement = info;
        int newAppWidgetId = appWidgetHost.allocateAppWidgetId();
        Intent intent = new Intent(this, ProviderAppWidgetActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
        pendingShortcutFlag = false;
        startActivityForResult(intent, 6);
    }

    /**
     * Request code 2 returns an intent from the shortcut picker. startShortcutActivity launches
     * that intent again under code 3, and addShortcutFromIntent turns its result into an item at
     * pendingPlacement.
     */
    public void pickShortcut(CellItemInfo info) {
        pendingPlacement = info;
        Intent intent = new Intent(this, ProviderShortcutActivity.class);
        startActivityForResult(intent, 2);
    }

    public ItemDatabase getItemDatabase() {
        return ((LauncherApplication) getApplication()).getItemDatabase();
    }

    /**
     * Returns true when the item was opened or shown. Types 0 and 2 start an activity, types 1 and
     * 3 show a popup anchored to cellLayout, and any other type returns false.
     */
    public boolean launchItem(CellLayout cellLayout, LauncherItem item) {
        boolean handled = true;
        switch (item.getType()) {
            case 0: // application
            case 2: // shortcut
                // Shortcuts carry a stored intent; apps get one built from their component.
                Intent i = item.getType() == 2
                        ? item.getIntent() : createLaunchIntent(item.getComponentName());
                try {
                    startActivity(i);
                    // The break inside try skips the failure path; a caught exception shows a
                    // toast and falls through to set handled to false.
                    break;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
                } catch (NullPointerException e) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                handled = false;
                break;
            case 1: // folder
                folderPopup.show(cellLayout, item);
                break;
            case 3: // F-widget
                widgetPopup.show(cellLayout, item);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * MAIN with the LAUNCHER category, as a home screen starts apps. The flags run the app in its
     * own task and, when that task already exists, bring it forward with RESET_TASK_IF_NEEDED
     * applied.
     */
    public Intent createLaunchIntent(ComponentName componentName) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Allocates an id and tries a silent bind. If that isn't allowed, the system bind screen
     * starts under request code 5. Both paths continue in configureWidget, and the listener gets
     * exactly one result for each chain.
     */
    public void bindWidget(AppWidgetProviderInfo info, WidgetBindCallback listener) {
        pendingWidgetListener = listener;
        int newAppWidgetId = appWidgetHost.allocateAppWidgetId();
        if (appWidgetManager.bindAppWidgetIdIfAllowed(newAppWidgetId, info.provider)) {
            configureWidget(newAppWidgetId);
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Ends the pending chain; until this runs, onPause keeps the widget popup open.
     */
    public void clearWidgetListener() {
        pendingWidgetListener = null;
    }

    /**
     * Starts the provider's configuration screen under request code 4 when the provider declares
     * one; otherwise the bind is already complete and reports success at once with this id.
     */
    private void configureWidget(int appWidgetId) {
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (info.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(info.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(intent, 4);
        } else {
            pendingWidgetListener.onWidgetBindResult(true, appWidgetId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 4 and 5 belong to bindWidget and are handled whatever the result code. Codes 2, 3,
        // 6 and 7 continue the placement chains only on RESULT_OK. Any other cancel that returns a
        // widget id frees it, which covers cancelling the widget picker or its configuration
        // screen.
        if (requestCode == 5) { // widget bind permission
            if (resultCode == RESULT_OK && data != null) {
                // The bind screen returns the id it was given; a missing id counts as a failure.
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    configureWidget(appWidgetId);
                    return;
                }
            }
            pendingWidgetListener.onWidgetBindResult(false, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A declined bind gives back the id that bindWidget allocated.
            int appWidgetId = data == null ? AppWidgetManager.INVALID_APPWIDGET_ID
                    : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                deleteWidgetId(appWidgetId);
        } else if (requestCode == 4) { // widget configuration for a bind request
            Utils.log("create result:", data, "listener", pendingWidgetListener);
            // Without result data there is no id to read, so only the failure is reported.
            if (data != null) {
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (resultCode == RESULT_OK) {
                    pendingWidgetListener.onWidgetBindResult(true, appWidgetId);
                } else {
                    pendingWidgetListener.onWidgetBindResult(false, AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                        deleteWidgetId(appWidgetId);
                }
            } else {
                pendingWidgetListener.onWidgetBindResult(false, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    startShortcutActivity(data);
                    break;
                case 3:
                    addShortcutFromIntent(data);
                    break;
                case 6:
                    placeWidget(data);
                    break;
                case 7:
                    addWidgetItem(data);
                    break;
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                deleteWidgetId(appWidgetId);
            }
        }
    }

    /**
     * Frees the id through the widget host on a pool thread rather than the main thread; the host
     * field is read when the task runs.
     */
    public void deleteWidgetId(final int widgetId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                appWidgetHost.deleteAppWidgetId(widgetId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Tries the provider's minimum size in cells at the target position first, then its minimum
     * resize size. Example: if the minimum spans 2 by 2 cells, only 1 by 2 is free and the resize
     * minimum spans 1 by 2, the second check passes and occupied is set, so addWidgetItem sizes
     * the item to the resize minimum. If neither size fits, the id is freed and nothing is added.
     */
    private void placeWidget(Intent data) {
        int widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
        int minHeight = Utils.getCellSpan(this, info.minHeight);
        int minWidth = Utils.getCellSpan(this, info.minWidth);
        if (!pendingPlacement.layout.isAreaFree(pendingPlacement.position, minHeight, minWidth)) {
            minHeight = Utils.getCellSpan(this, info.minResizeHeight);
            minWidth = Utils.getCellSpan(this, info.minResizeWidth);
            if (!pendingPlacement.layout.isAreaFree(pendingPlacement.position, minHeight, minWidth)) {
                Toast.makeText(this, R.string.not_enough_space_on_page, Toast.LENGTH_LONG).show();
                deleteWidgetId(widgetId);
                return;
            }
            pendingPlacement.occupied = true;
        }
        // With a configuration screen, the item is added when that screen returns OK under code 7.
        // On either path the data intent carries the widget id extra that addWidgetItem reads.
        if (info.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(info.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            startActivityForResult(intent, 7);
        } else {
            addWidgetItem(data);
        }
    }

    /**
     * Builds an item from the id in the result extras and the target cell, adds it to the cell
     * layout's adapter, stores it under the target page and then clears pendingPlacement. A
     * missing id extra reads as 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void addWidgetItem(Intent data) {
        int widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (pendingShortcutFlag) {
            LauncherItem launcherItem = new LauncherItem(3);
            launcherItem.getCoordinates().setPosition(pendingPlacement.position);
            launcherItem.setPage(pendingPlacement.page);
            launcherItem.setAppWidgetId(widgetId);

            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            Drawable icon;
            // The icon comes from the provider's receiver entry; a provider package that can't be
            // found falls back to the bundled ic_android_package drawable.
            try {
                icon = getPackageManager().getReceiverInfo(info.provider, 0).loadIcon(getPackageManager());
            } catch (PackageManager.NameNotFoundException notFoundException) {
                icon = getResources().getDrawable(R.drawable.ic_android_package);
            }
            launcherItem.setIcon(BitmapUtils.drawableToBitmap(icon));
            // loadLabel exists from Lollipop on, which the TargetApi annotation marks; older
            // versions read the label field.
            launcherItem.setTitle(Utils.isLollipopOrLater() ? info.loadLabel(getPackageManager()) : info.label);

            pendingPlacement.layout.getAdapter().addItem(launcherItem);
            getItemDatabase().insertItem(launcherItem, pendingPlacement.page);
            pendingPlacement = null;
        } else {
            LauncherItem launcherItem = new LauncherItem(5);
            launcherItem.getCoordinates().setPosition(pendingPlacement.position);
            launcherItem.setPage(pendingPlacement.page);
            launcherItem.setAppWidgetId(widgetId);

            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            // placeWidget sets this when only the resize minimum fit; otherwise no size is set
            // here.
            if (pendingPlacement.occupied) {
                int minHeight = Utils.getCellSpan(this, info.minResizeHeight);
                int minWidth = Utils.getCellSpan(this, info.minResizeWidth);
                launcherItem.setHeight(minHeight);
                launcherItem.setWidth(minWidth);
            }
            launcherItem.setTitle(Utils.isLollipopOrLater() ? info.loadLabel(getPackageManager()) : info.label);

            pendingPlacement.layout.getAdapter().addItem(launcherItem);
            getItemDatabase().insertItem(launcherItem, pendingPlacement.page);
            pendingPlacement = null;
        }
    }

    /**
     * Reads the shortcut extras from a picker result. A bitmap icon is used as it is; otherwise
     * the icon resource is resolved inside its owning package. Nothing is added, and
     * pendingPlacement is kept, unless name, intent and icon are all present.
     */
    private void addShortcutFromIntent(Intent data) {
        Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (icon == null && iconResource != null) {
            Resources resources = null;
            try {
                resources = getPackageManager().getResourcesForApplication(iconResource.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (resources != null) {
                int id = resources.getIdentifier(iconResource.resourceName, null, null);
                // A name the owner's package doesn't have gives id 0 and no icon.
                Drawable drawable = id != 0 ? resources.getDrawable(id) : null;
                // For a state list, the drawable of its current state is rendered.
                if (drawable instanceof StateListDrawable && drawable.getCurrent() != null)
                    icon = BitmapUtils.drawableToBitmap(drawable.getCurrent());
                else if (drawable != null)
                    icon = BitmapUtils.drawableToBitmap(drawable);
            }
        }
        if (name != null && intent != null && icon != null) {
            LauncherItem launcherItem = new LauncherItem(2);
            launcherItem.getCoordinates().setPosition(pendingPlacement.position);
            launcherItem.setPage(pendingPlacement.page);
            launcherItem.setIntent(intent);
            launcherItem.setTitle(name);
            // The database gets the plain icon. Only the item shown in the layout gets the icon
            // pack decoration, and only when a pack is loaded.
            getItemDatabase().insertShortcut(launcherItem, pendingPlacement.page, icon);

            IconPack iconPack = ((LauncherApplication) getApplication()).getIconPack();
            launcherItem.setIcon(iconPack.isLoaded() ? iconPack.decorateIcon(icon) : icon);
            pendingPlacement.layout.getAdapter().addItem(launcherItem);
            pendingPlacement = null;
        }
    }

    private void startShortcutActivity(Intent data) {
        startActivityForResult(data, 3);
    }

    /**
     * Fills the four slots from the animation setting. Setting 0 and unknown values reset the
     * array to zeros, which turns transitions off; the other settings overwrite all four slots in
     * place.
     */
    private void applyAnimationPrefs() {
        switch (LauncherPreferences.getAppAnimation()) {
            default:
            case 0:
                transitionAnimations = new int[4];
                break;
            case 1:
                transitionAnimations[0] = R.anim.ics_close_enter;
                transitionAnimations[1] = R.anim.ics_close_exit;
                transitionAnimations[2] = R.anim.ics_open_enter;
                transitionAnimations[3] = R.anim.ics_open_exit;
                break;
            case 2:
                transitionAnimations[0] = R.anim.jb_close_enter;
                transitionAnimations[1] = R.anim.jb_close_exit;
                transitionAnimations[2] = R.anim.jb_open_enter;
                transitionAnimations[3] = R.anim.jb_open_exit;
                break;
            case 3:
                transitionAnimations[0] = -1;
                transitionAnimations[1] = R.anim.l_close_exit;
                transitionAnimations[2] = R.anim.l_open_enter;
                transitionAnimations[3] = R.anim.l_open_exit;
                break;
            case 4:
                transitionAnimations[0] = R.anim.slide_down_enter;
                transitionAnimations[1] = R.anim.slide_up_exit;
                transitionAnimations[2] = R.anim.slide_up_enter;
                transitionAnimations[3] = R.anim.slide_down_exit;
                break;
            case 5:
                transitionAnimations[0] = R.anim.slide_up_enter;
                transitionAnimations[1] = R.anim.slide_down_exit;
                transitionAnimations[2] = R.anim.slide_down_enter;
                transitionAnimations[3] = R.anim.slide_up_exit;
                break;
            case 6:
                transitionAnimations[0] = R.anim.slide_left_enter;
                transitionAnimations[1] = R.anim.slide_right_exit;
                transitionAnimations[2] = R.anim.slide_right_enter;
                transitionAnimations[3] = R.anim.slide_left_exit;
                break;
            case 7:
                transitionAnimations[0] = R.anim.slide_right_enter;
                transitionAnimations[1] = R.anim.slide_left_exit;
                transitionAnimations[2] = R.anim.slide_left_enter;
                transitionAnimations[3] = R.anim.slide_right_exit;
                break;
        }
    }

    /**
     * Uses the hotseat color when the hotseat is at the top and the grid color otherwise, and
     * turns on light status bar mode when that color isn't dark. The drawer listener set here
     * replaces any earlier one and switches to the drawer color while the drawer is open.
     */
    private void updateStatusBarIcons() {
        int gravity = LauncherPreferences.getHotseatGravity();
        int color = gravity == Gravity.TOP ? LauncherPreferences.getHotseatColor() : LauncherPreferences.getGridsColor();
        Utils.setLightStatusBar(drawer, !ColorUtils.isDark(color));
        drawer.setOnDrawerOpenListener(new DrawerView.DrawerOpenListener() {
            @Override
            public void onDrawerToggled(boolean opened) {
                if (opened) {
                    int color = LauncherPreferences.getDrawerColor(LauncherActivity.this);
                    Utils.setLightStatusBar(drawer, !ColorUtils.isDark(color));
                } else {
                    int color = LauncherPreferences.getHotseatGravity() == Gravity.TOP
                            ? LauncherPreferences.getHotseatColor() : LauncherPreferences.getGridsColor();
                    Utils.setLightStatusBar(drawer, !ColorUtils.isDark(color));
                    DrawerFragment fragment = findDrawerFragment();
                    // Closing the drawer clears its search.
                    if (fragment != null) fragment.resetSearch();
                }
            }
        });
    }

    /**
     * Replaces the indicator in the home_pager_indicator frame. The old indicator is detached from
     * the pager before it is removed, and a new one, if the setting asks for one, is attached to
     * pagedView. The default page is selected afterwards.
     */
    private void updateIndicator() {
        BaseIndicator indicator = createIndicator();
        FrameLayout parent = (FrameLayout) findViewById(R.id.home_pager_indicator);
        if (parent.getChildCount() != 0) {
            View child = parent.getChildAt(0);
            if (child instanceof BaseIndicator)
                ((BaseIndicator) child).detach();
            parent.removeAllViews();
        }
        if (indicator != null) {
            indicator.attach(pagedView);
            parent.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        setActivePageFromPrefs();
    }

    /**
     * Setting 1, which is also the default, gives a bar, 2 gives circles, 3 gives rectangles, and
     * any other value gives no indicator. The color comes from "indicators_color", with
     * LauncherPreferences' default as the fallback.
     */
    private BaseIndicator createIndicator() {
        BaseIndicator indicator;
        switch (Utils.getIntPref(preferences, "indicators_type", 1)) {
            case 1:
                indicator = new BarIndicator(this);
                break;
            case 2:
                indicator = new CircleIndicator(this);
                break;
            case 3:
                indicator = new RectIndicator(this);
                break;
            default:
                return null;
        }
        int defColor = LauncherPreferences.getDefaultIndicatorColor();
        int color = preferences.getInt("indicators_color", defColor);

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        indicator.setColor(color);
        indicator.setLayoutParams(lp);

        return indicator;
    }

    /**
     * Receives the outcome of one bindWidget chain. On failure the id is always
     * INVALID_APPWIDGET_ID; on success it is the bound id or the id the configuration screen
     * returned.
     */
    public interface WidgetBindCallback {

        void onWidgetBindResult(boolean resultOk, int widgetId);
    }
}
