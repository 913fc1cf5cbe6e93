package com.dalredor.launcher;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.dalredor.launcher.data.IconCache;
import com.dalredor.launcher.data.IconPack;
import com.dalredor.launcher.data.ItemDatabase;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.view.LongPressWidgetHostView;

/**
 * Owns the process-wide singletons. The preferences are set up first, because the icon pack
 * reads them in its constructor.
 */
public class LauncherApplication extends Application {

    private IconPack iconPack;
    private IconCache iconCache;
    private ItemDatabase itemDatabase;
    private AppWidgetHost appWidgetHost;

    @Override
    public void onCreate() {
        super.onCreate();
        LauncherPreferences.init(this);
        iconPack = new IconPack(this);
        iconCache = new IconCache();
        itemDatabase = new ItemDatabase(this);
        appWidgetHost = new LauncherAppWidgetHost(this);
    }

    public IconPack getIconPack() {
        return iconPack;
    }

    public IconCache getIconCache() {
        return iconCache;
    }

    public ItemDatabase getItemDatabase() {
        return itemDatabase;
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    /**
     * Widget updates are received only while the launcher activity exists.
     */
    public void attachActivity(LauncherActivity activity) {
        appWidgetHost.startListening();
    }

    public void detachActivity(LauncherActivity activity) {
        appWidgetHost.stopListening();
    }

    /**
     * Gives every widget view the long press the workspace drags it with.
     */
    private static class LauncherAppWidgetHost extends AppWidgetHost {

        LauncherAppWidgetHost(Context context) {
            super(context, R.id.appwidgetHost);
        }

        @Override
        protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
            return new LongPressWidgetHostView(context);
        }
    }
}
