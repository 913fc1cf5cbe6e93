/*
 * Base for an AsyncTaskLoader that produces a list of items and also supplies icons and labels for
 * apps and widgets to the item database. onStartLoading redelivers cached data and forces a load
 * when there is no data or the content changed. setResult swaps in new data and passes the old
 * list to the releaseData hook. onReset drops the data and unregisters the package receiver. Icons
 * come from the shared IconCache when present, otherwise from the icon pack, the app's own
 * resources, or a bundled placeholder. PackageChangeReceiver calls onContentChanged on package and
 * locale events, which reloads now if started or else on the next start.
 */
package com.dalredor.launcher.data;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.dalredor.launcher.LauncherApplication;
import com.dalredor.launcher.R;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Utils;

import java.util.List;

/**
 * Extends the raw AsyncTaskLoader, so deliverResult and onCanceled receive Object and cast it to
 * List<K>.
 */
public abstract class ItemLoader<K> extends AsyncTaskLoader implements ItemDatabase.IconProvider {

    private IconPack iconPack;
    private List<K> data;
    private PackageChangeReceiver receiver;
    private AppWidgetManager widgetManager;

    /**
     * Pixel size read on every start; it is used for icon-pack lookups and for drawing non-bitmap
     * drawables, and it is 0 until onStartLoading runs.
     */
    private int iconSize;
    private IconCache iconCache;
    private PackageManager packageManager;

    public ItemLoader(Context context) {
        super(context);
        iconPack = ((LauncherApplication) context.getApplicationContext()).getIconPack();
        iconCache = ((LauncherApplication) context.getApplicationContext()).getIconCache();
        widgetManager = AppWidgetManager.getInstance(getContext());
        packageManager = getContext().getPackageManager();
    }

    public void setResult(List<K> data) {
        if (isReset()) {
            if (data != null) releaseData(data);
        }
        List<K> oldData = this.data;
        this.data = data;
        // Only a started loader hands data to its listener, and the old list is released only
        // after the new one has been delivered.
        if (isStarted()) super.deliverResult(data);
        if (oldData != null) releaseData(oldData);
    }

    protected void releaseData(List<K> data) {}

    @Override
    protected void onStartLoading() {
        iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        if (data != null) setResult(data);
        // The receiver registers itself in its constructor, so creating it here starts listening;
        // onReset unregisters it and sets the field back to null.
        if (receiver == null) receiver = new PackageChangeReceiver(this);
        // takeContentChanged also clears the pending-change flag that the receiver set.
        if (takeContentChanged() || data == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Object data) {
        setResult((List<K>) data);
    }

    @Override
    public void onCanceled(Object data) {
        finishCanceled((List<K>) data);
    }

    public void finishCanceled(List<K> data) {
        super.onCanceled(data);
        releaseData(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (data != null) {
            releaseData(data);
            data = null;
        }

        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }


    @Override
    public int getIconColor(Bitmap icon) {
        // The dominant colour of the icon.
        return ColorUtils.getDominantColor(icon);
    }

    //Load cached icon
    @Override
    public Bitmap loadAppIcon(ComponentName component) {
        return getCachedIcon(component);
    }

    @Override
    public String getAppLabel(ComponentName component) {
        String label;
        try {
            ActivityInfo info = packageManager.getActivityInfo(component, 0);
            label = info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the package manager cannot find gets its package name as its label.
            label = component.getPackageName();
        }
        return label;
    }

    @Override
    public Bitmap scaleIcon(Bitmap icon) {
        if (iconPack.isLoaded()) return iconPack.decorateBitmap(icon);
        return icon;
    }

    @Override
    public Bitmap loadIcon(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo != null) return getCachedIcon(providerInfo.provider);
        // A widget id with no provider info gets the bundled placeholder, decoded again on every
        // call and never cached.
        return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_android_package);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getWidgetLabel(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo == null) return getContext().getString(R.string.error);
        // When Utils.isLollipopOrLater is true, the label is loaded through the package manager;
        // otherwise the label field is read directly.
        return Utils.isLollipopOrLater() ? providerInfo.loadLabel(packageManager) : providerInfo.label;
    }

    @Override
    public Bitmap loadCustomIcon(String packageName, String iconName) {
        return iconPack.loadFromPackage(packageName, iconName);
    }



    protected Bitmap getCachedIcon(ComponentName component) {
        Bitmap icon = iconCache.getBitmap(component);
        if (icon == null) {
            icon = loadIconWithPack(component);
            // A missing icon is loaded once and then cached, so later calls for the same component
            // skip the icon-pack and package lookups.
            iconCache.putBitmap(component, icon);
        }
        return icon;
    }

    private Bitmap loadIconWithPack(ComponentName componentName) {
        Bitmap result;
        if (iconPack.isLoaded()) {
            result = iconPack.loadIcon(componentName, iconSize);
            // Icon pack can not provide requested by component icon, use fallback system icon instead
            if (result == null) {
                Bitmap icon = loadSystemIcon(componentName);
                // When the pack has no icon for this component, the app's own icon is decorated to
                // match the pack, and the undecorated source is recycled.
                result = iconPack.decorateIcon(icon);
                icon.recycle();
            }
        } else {
            result = loadSystemIcon(componentName);
        }
        return result;
    }

    private Bitmap loadSystemIcon(ComponentName componentName) {
        Resources appResources;
        int iconRid;
        ActivityInfo info;
        Bitmap icon;
        try {
            // A package context is needed to read resources from the other app. The activity's
            // icon is preferred, then the application's icon.
            Context context = getContext().createPackageContext(componentName.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
            info = packageManager.getActivityInfo(componentName, 0);
            appResources = context.getResources();
            iconRid = info.icon;
            if(iconRid == 0)
                iconRid = info.applicationInfo.icon;

            // Throwing here reuses the catch below, which falls back to the bundled placeholder.
            if(iconRid == 0)
                throw new PackageManager.NameNotFoundException("No icon available for this app");

            icon = BitmapFactory.decodeResource(appResources, iconRid);
            if(icon == null) {
                // decodeResource returns null for XML drawables, so the resource is loaded as a
                // Drawable and drawn instead.
                icon = drawableToBitmap(appResources.getDrawable(iconRid));
            }
        }catch(PackageManager.NameNotFoundException|IllegalArgumentException e)
        {
            e.printStackTrace();
            icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_android_package);
        }
        return icon;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A BitmapDrawable gives its own bitmap at its own size; any other drawable is drawn
            // onto a square ARGB bitmap that is iconSize pixels on each side.
            result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, iconSize, iconSize);
            drawable.draw(canvas);
        }
        return result;
    }


    public static class PackageChangeReceiver extends BroadcastReceiver {

        final ItemLoader loader;

        public PackageChangeReceiver(ItemLoader loader) {
            this.loader = loader;

            IntentFilter packageIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageIntentFilter.addDataScheme("package");
            // Package add, remove and change broadcasts carry a "package:" data URI, hence the
            // data scheme. The external-storage and locale actions carry no data, and a filter
            // with a scheme would not match them, so they get a second filter.
            loader.getContext().registerReceiver(this, packageIntentFilter);

            IntentFilter externalFilter = new IntentFilter();
            externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            externalFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            loader.getContext().registerReceiver(this, externalFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            // A locale change reloads labels, and apps on external storage coming or going reload
            // the list. These then return at the data check below, since they have no package URI.
            if (intent.getDataString() == null)
                loader.onContentChanged();

            String packageName;
            if (intent.getDataString() == null || !intent.getDataString().startsWith("package:")) {
                return;
            }
            String action = intent.getAction();
            packageName = intent.getDataString().substring("package:".length());
            IconPack iconPack = ((LauncherApplication) context.getApplicationContext()).getIconPack();
            boolean resetIconPack = false;

            // Removing the package of the selected icon pack clears the selection and forces a
            // reload, even if that package has no launch intent.
            if (TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED) && TextUtils.equals(packageName, iconPack.getSelectedPackage())) {
                iconPack.setPackage(null);
                resetIconPack = true;
            }

            // A removed package no longer resolves to a launch intent, so removal is matched by
            // its action in the test below.
            boolean isRelevantPackage = context.getPackageManager().getLaunchIntentForPackage(packageName) != null;

            if (resetIconPack || isRelevantPackage || TextUtils.equals(action, Intent.ACTION_PACKAGE_REMOVED)) {
                loader.onContentChanged();
            }
        }

    }
}
