/*
 * Loads one screen's items by handing the item database this loader, an empty list and the screen
 * id. loadPage fills the list, and loadInBackground then returns it.
 */
package com.dalredor.launcher.data;

import android.content.Context;

import com.dalredor.launcher.LauncherApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the launcher items of one screen from the application's item database.
 */
public class LauncherItemLoader extends ItemLoader<LauncherItem> {

    private ItemDatabase repository;
    private int screenId;

    public LauncherItemLoader(Context context, int screenId) {
        super(context);
        repository = ((LauncherApplication)context.getApplicationContext()).getItemDatabase();
        this.screenId = screenId;
    }

    public List<LauncherItem> loadItems() {
        List<LauncherItem> items = new ArrayList<>();
        // loadPage fills items in place, so the returned list holds exactly what it added.
        repository.loadPage(this, items, screenId);
        return items;
    }

    @Override
    protected void releaseData(List<LauncherItem> data) {
        super.releaseData(data);
    }

    @Override
    public List<LauncherItem> loadInBackground() {
        return loadItems();
    }
}
