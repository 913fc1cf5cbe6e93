/*
 * Keeps decoded icon bitmaps in memory, keyed by each component's short flattened name. Every
 * read, write, clear and bulk removal locks the one map, so calls from several threads don't
 * interleave on it.
 */
package com.dalredor.launcher.data;

import android.content.ComponentName;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IconCache {

    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public Bitmap getBitmap(ComponentName componentName) {
        synchronized (bitmaps) {
            return bitmaps.get(componentName.flattenToShortString());
        }
    }

    public void putBitmap(ComponentName componentName, Bitmap bitmap) {
        synchronized (bitmaps) {
            bitmaps.put(componentName.flattenToShortString(), bitmap);
        }
    }

    public void clear() {
        synchronized (bitmaps) {
            bitmaps.clear();
        }
    }

    /**
     * Removes every entry whose key contains query anywhere. Passing a package name drops all of
     * that package's components, and also any other key that happens to contain the same text.
     */
    public void removeMatching(String query) {
        synchronized (bitmaps) {
            Iterator<Map.Entry<String, Bitmap>> iterator = bitmaps.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Bitmap> entry = iterator.next();
                if (entry.getKey().contains(query))
                    iterator.remove();
            }
        }
    }

}
