package com.dalredor.launcher.data;

import android.content.Context;

import com.dalredor.launcher.LauncherApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads launcher items of one type from the application's item database.
 */
public class LauncherItemLoader extends ItemLoader<LauncherItem> {

    private ItemDatabase repository;
    private int itemType;

    public LauncherItemLoader(Context context, int itemType) {
        super(context);
        repository = ((LauncherApplication)context.getApplicationContext()).getItemDatabase();
        this.itemType = itemType;
    }

    /**
     * loadPage fills the passed list in place; an empty list is returned if it adds nothing.
     */
    public List<LauncherItem> loadItems() {
        List<LauncherItem> items = new ArrayList<>();
        repository.loadPage(this, items, itemType);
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
