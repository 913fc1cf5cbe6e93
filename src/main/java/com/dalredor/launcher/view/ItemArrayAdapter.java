/*
 * Adapts a fixed array of items to an Android list view, leaving subclasses to build a row view
 * and fill it from one item.
 */
package com.dalredor.launcher.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collection;

public abstract class ItemArrayAdapter<K> extends BaseAdapter {

    private K[] items;

    public ItemArrayAdapter(Collection<K> items) {
        this((K[]) items.toArray());
    }
    public ItemArrayAdapter(K[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public K getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the item's hashCode, so equal items share an id.
        return getItem(i).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused; createView runs only when none is offered, bindView
        // every time.
        if (convertView == null) convertView = createView(parent);
        bindView(convertView, getItem(position));
        return convertView;
    }

    protected abstract View createView(ViewGroup parent);

    protected abstract void bindView(View view, K item);
}
