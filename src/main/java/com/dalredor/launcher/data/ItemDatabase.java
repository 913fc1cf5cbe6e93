/*
 * Saves and restores the launcher layout in SQLite. loadPage rebuilds the top-level items of one
 * page, filling each by its type with help from an IconProvider and attaching folder children by
 * folder id. The insert methods and saveChild write rows built from an item and record the new _ID
 * on it. Updates, folder saves and deletes run on the AsyncTask thread pool, and row updates are
 * serialized by dbLock. toJson exports the table as JSON, and importBackup wipes it, releasing
 * stored widget ids, then reinserts rows, remapping folder children to the folders' new ids.
 */
package com.dalredor.launcher.data;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists launcher items as rows of one "items" table. A row's _ID is kept on the item as its row
 * id, and folder children are rows whose parent_folder holds their folder's _ID.
 */
public class ItemDatabase {

    /**
     * Held by updateItemRow and updateFolderChild around each row update. The load, insert and
     * delete methods do not take it.
     */
    private final Object dbLock = new Object();

    private Application application;
    /**
     * One writable handle is shared by all methods, including the pool threads of the async ones,
     * until close() is called.
     */
    private SQLiteDatabase database;

    public ItemDatabase(Application application) {
        this.application = application;
        // getWritableDatabase creates the table or runs DatabaseHelper's upgrade before the handle
        // is returned.
        this.database = new DatabaseHelper(application).getWritableDatabase();
    }

    public void close() {
        database.close();
    }

    /**
     * Appends to itemStore without clearing it, visiting top-level rows in ascending grid index. A
     * row of a type not listed below is still added, but only with its row id, key, coordinates
     * and page.
     */
    public void loadPage(final IconProvider iconProvider, List<LauncherItem> itemStore, int page) {
        CursorReader cr = new CursorReader(database.query(Contract.DesktopItem.TABLE_NAME, null,
                Contract.DesktopItem.COLUMN_NAME_PAGE + " = ?", new String[]{String.valueOf(page)},
                null, null, Contract.DesktopItem.COLUMN_NAME_GRID_INDEX));
        // Top-level rows are written without parent_folder, and the check inside this loop treats
        // them as top level only when that column reads as 0. Any nonzero value marks a folder
        // child.
        while (cr.moveToNext()) {
            // Folder children are loaded together with their folder
            if (cr.getLong(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF) != 0L)
                continue;
            LauncherItem item = new LauncherItem();
            // Updates and deletes later match _ID against getRowId(), so the row id must be
            // kept on the item here.
            long ref = cr.getLong(Contract.DesktopItem._ID);
            item.setRowId(ref);
            int type = cr.getInt(Contract.DesktopItem.COLUMN_NAME_TYPE);
            // A stored key names a custom icon. If loadCustomIcon gives null, the item falls back
            // to the default icon of its type below.
            String key = cr.getString(Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY);
            boolean hasKey = key != null;
            if (hasKey) {
                item.setKey(key);
                // The lookup uses the package key and icon name the item exposes after setKey, so
                // setKey must come first.
                Bitmap pinnedIcon = iconProvider.loadCustomIcon(item.getPackageKey(), item.getIconName());
                if (pinnedIcon != null) {
                    item.setIcon(pinnedIcon);
                    item.setPinned(true);
                } else {
                    // Clearing hasKey makes the type branches below load the default icon instead.
                    hasKey = false;
                    item.setPinned(false);
                }
            }
            // These type numbers match the ones toContentValues writes, so both lists must change
            // together.
            if (type == 0) {
                item.setType(0);
                ComponentName componentName = new ComponentName(
                        cr.getString(Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME),
                        cr.getString(Contract.DesktopItem.COLUMN_NAME_CLASS_NAME));
                if (!hasKey) {
                    item.setIcon(iconProvider.loadAppIcon(componentName));
                }
                item.setTitle(iconProvider.getAppLabel(componentName));
                // Only type 0 items take an icon color, and only after the icon, custom or default,
                // has been chosen.
                item.setIconColor(iconProvider.getIconColor(item.getIcon()));
                item.setComponentName(componentName);
                // An app's widget id is kept in the widget-id column; toContentValues writes it back
                // there.
                item.setAppWidgetId(cr.getInt(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID));
            } else if (type == 1) {
                item.setType(1);
                item.setTitle(cr.getString(Contract.DesktopItem.COLUMN_NAME_TITLE));
                // Children are found by this row's _ID, which was read into ref before the type
                // branch.
                loadFolderChildren(iconProvider, item, ref, page);
            } else if (type == 2) {
                item.setType(2);
                item.setTitle(cr.getString(Contract.DesktopItem.COLUMN_NAME_TITLE));
                try {
                    // If the URI fails to parse, the intent is left unset, and the item is still
                    // added.
                    Intent intent = Intent.parseUri(cr.getString(Contract.DesktopItem.COLUMN_NAME_INTENT_URI),
                            Intent.URI_INTENT_SCHEME);
                    item.setIntent(intent);
                } catch (URISyntaxException ignore) {}
                if (!hasKey) {
                    // The bitmap comes from the bytes that insertShortcut stored, decoded and then
                    // passed to scaleIcon.
                    item.setIcon(iconProvider.scaleIcon(BitmapUtils.toBitmap(
                            cr.getBlob(Contract.DesktopItem.COLUMN_NAME_ICON_BYTES))));
                }
            } else if (type == 3) {
                item.setType(3);
                int appWidgetId = cr.getInt(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID);
                item.setAppWidgetId(appWidgetId);
                // The label and, unless a custom icon was found, the icon both come from the
                // widget id.
                item.setTitle(iconProvider.getWidgetLabel(appWidgetId));
                if (!hasKey)
                    item.setIcon(iconProvider.loadIcon(appWidgetId));
            } else if (type == 5) {
                item.setType(5);
                int appWidgetId = cr.getInt(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID);
                item.setAppWidgetId(appWidgetId);
                item.setTitle(iconProvider.getWidgetLabel(appWidgetId));
                // The size column packs two numbers into one. unpack gives height first and width
                // second, matching pack(height, width) in toContentValues. Type 5 rows get no
                // icon.
                int[] sizes = Utils.PairPacker.unpack(
                        cr.getInt(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE));
                item.setHeight(sizes[0]);
                item.setWidth(sizes[1]);
            }
            // The grid index is the single-number form written by toIndex, and setFromIndex turns
            // it back into coordinates.
            item.getCoordinates().setFromIndex(cr.getInt(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX));
            item.setPage(page);
            itemStore.add(item);
        }
        // The cursor is closed only after every row has been read, including the nested child
        // queries.
        cr.close();
    }

    /**
     * Children get the folder's page and come back in ascending grid index, their order in the
     * folder. Only types 0 and 2 are filled in. A child's custom icon key is not read, so children
     * always show their default icon.
     */
    private void loadFolderChildren(final IconProvider iconProvider, LauncherItem folder, long folderRef, int page) {
        CursorReader cr = new CursorReader(database.query(Contract.DesktopItem.TABLE_NAME, null,
                Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF + " = ?", new String[]{String.valueOf(folderRef)},
                null, null, Contract.DesktopItem.COLUMN_NAME_GRID_INDEX));
        while (cr.moveToNext()) {
            int itemType = cr.getInt(Contract.DesktopItem.COLUMN_NAME_TYPE);
            LauncherItem item = new LauncherItem();
            // Grid index, row id and page are set before the type check. A child of a type other
            // than 0 or 2 is still added to the folder with only these three set.
            item.getCoordinates().setFromIndex(cr.getInt(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX));
            item.setRowId(cr.getLong(Contract.DesktopItem._ID));
            item.setPage(page);
            if (itemType == 0) {
                item.setType(0);
                ComponentName componentName = new ComponentName(
                        cr.getString(Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME),
                        cr.getString(Contract.DesktopItem.COLUMN_NAME_CLASS_NAME));
                item.setIcon(iconProvider.loadAppIcon(componentName));
                item.setTitle(iconProvider.getAppLabel(componentName));
                item.setComponentName(componentName);
            } else if (itemType == 2) {
                item.setType(2);
                item.setRowId(cr.getLong(Contract.DesktopItem._ID));
                item.setTitle(cr.getString(Contract.DesktopItem.COLUMN_NAME_TITLE));
                try {
                    Intent intent = Intent.parseUri(cr.getString(Contract.DesktopItem.COLUMN_NAME_INTENT_URI),
                            Intent.URI_INTENT_SCHEME);
                    item.setIntent(intent);
                } catch (URISyntaxException ignore) {}
                item.setIcon(iconProvider.scaleIcon(BitmapUtils.toBitmap(
                        cr.getBlob(Contract.DesktopItem.COLUMN_NAME_ICON_BYTES))));
            }
            folder.addChild(item);
        }
        cr.close();
    }

    /**
     * Maps an item to the columns of its type. parent_folder and the icon bytes are never written
     * here, so an update built from it keeps a row's folder link and its stored shortcut icon.
     */
    private ContentValues toContentValues(LauncherItem item, int page) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, page);
        // Only pinned items write the key. On update, an unpinned item leaves any stored key in
        // place; on insert, the column stays NULL.
        if (item.isPinned())
            cv.put(Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY, item.getKey());
        int itemType = item.getType();
        if (itemType == 0) {
            cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 0);
            cv.put(Contract.DesktopItem.COLUMN_NAME_CLASS_NAME, item.getClassName());
            cv.put(Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME, item.getPackageName());
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
            // Type 0 rows carry a widget id too, and clearAll later releases it.
            cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID, item.getAppWidgetId());
        } else if (itemType == 1) {
            cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 1);
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
            cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, page);
            cv.put(Contract.DesktopItem.COLUMN_NAME_TITLE, item.getTitle());
        } else if (itemType == 2) {
            cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 2);
            cv.put(Contract.DesktopItem.COLUMN_NAME_INTENT_URI, item.getIntentUri());
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
            cv.put(Contract.DesktopItem.COLUMN_NAME_TITLE, item.getTitle());
        } else if (itemType == 3) {
            cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 3);
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
            cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID, item.getAppWidgetId());
        } else if (itemType == 5) {
            cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 5);
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
            cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID, item.getAppWidgetId());
            cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE, Utils.PairPacker.pack(item.getHeight(), item.getWidth()));
        }
        return cv;
    }

    /**
     * Inserts a new row and stores its id on the item as its row id. SQLiteDatabase.insert
     * returns -1 on failure, and that value is stored too.
     */
    public long insertItem(LauncherItem item, int page) {
        // A type 2 item inserted here gets no icon bytes, since toContentValues writes none;
        // insertShortcut is the path that stores them.
        long newRowId = database.insert(Contract.DesktopItem.TABLE_NAME, null,
                toContentValues(item, page));
        item.setRowId(newRowId);
        return newRowId;
    }

    /**
     * Runs synchronously on the caller's thread without dbLock. The folder's row id must already
     * be its _ID, since that is what loadFolderChildren and deleteItem match. With updateChild
     * true, only the link, grid index and page of the existing row change.
     */
    public void saveChild(LauncherItem folder, LauncherItem child, boolean updateChild) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF, folder.getRowId());
        cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, child.getCoordinates().toIndex());
        cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, folder.getPage());
        if (!updateChild) {
            // putAll adds the child's type columns. Its page and grid index repeat the values
            // already set, and parent_folder, which toContentValues never writes, is kept.
            cv.putAll(toContentValues(child, folder.getPage()));
            long newRowId = database.insert(Contract.DesktopItem.TABLE_NAME, null, cv);
            child.setRowId(newRowId);
        } else {
            String selection = Contract.DesktopItem._ID + " = ?";
            String[] selectionArgs = {String.valueOf(child.getRowId())};
            database.update(Contract.DesktopItem.TABLE_NAME, cv, selection, selectionArgs);
        }
    }

    /**
     * Writes a type 2 row with the icon stored as bytes, which loadPage decodes. No custom icon
     * key or parent folder is set, so the row loads as a top-level item.
     */
    public long insertShortcut(LauncherItem item, int page, Bitmap icon) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, page);
        cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, 2);
        cv.put(Contract.DesktopItem.COLUMN_NAME_INTENT_URI, item.getIntentUri());
        cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, item.getCoordinates().toIndex());
        cv.put(Contract.DesktopItem.COLUMN_NAME_TITLE, item.getTitle());
        cv.put(Contract.DesktopItem.COLUMN_NAME_ICON_BYTES, BitmapUtils.toBytes(icon));
        long newRowId = database.insert(Contract.DesktopItem.TABLE_NAME, null, cv);
        item.setRowId(newRowId);
        return newRowId;
    }

    // Update a single row
    public void updateItemAsync(final LauncherItem item, final int pageIndex) {
        // Returns at once, and the row is written on the pool. Several pending updates can
        // therefore run in parallel and finish in any order.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                updateItemRow(item, pageIndex);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void updateItemRow(final LauncherItem item, final int pageIndex) {
        // Each row write holds dbLock, but the lock is released before the children are written,
        // and each child takes it again.
        synchronized (dbLock) {
            String selection = Contract.DesktopItem._ID + " = ?";
            String[] selectionArgs = { String.valueOf(item.getRowId()) };
            ContentValues cv = toContentValues(item, pageIndex);
            database.update(Contract.DesktopItem.TABLE_NAME, cv, selection, selectionArgs);
        }
        // Consider also every item that is a child
        if (item.getType() == 1) {
            for (LauncherItem child : item.getChildren()){
                updateFolderChild(item, child);
            }
        }
    }

    /**
     * On the pool, rewrites each child's folder link, grid index and page, and then the folder's
     * own row. Every child needs an existing row, because updateFolderChild only updates.
     */
    public void saveFolder(final LauncherItem folder) {
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                for (LauncherItem child : folder.getChildren()){
                    updateFolderChild(folder, child);
                }
                updateItemRow(folder, folder.getPage());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    // Update a single row describing a single folder's child
    private void updateFolderChild(final LauncherItem folder, final LauncherItem child) {
        // The child must already have a row. If its row id matches no _ID, the update
        // changes nothing.
        synchronized (dbLock) {
            // Only these three columns change; the child's type, title and other stored columns
            // stay as they are.
            ContentValues cv = new ContentValues();
            cv.put(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF, folder.getRowId());
            cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, child.getCoordinates().toIndex());
            cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, folder.getPage());

            String selection = Contract.DesktopItem._ID + " = ?";
            String[] selectionArgs = { String.valueOf(child.getRowId()) };
            database.update(Contract.DesktopItem.TABLE_NAME, cv, selection, selectionArgs);
        }
    }

    /**
     * Runs on the thread pool. A folder's children are found by the folder's _ID, so the item's
     * row id must still hold that id when this runs.
     */
    public void deleteItem(final LauncherItem item){
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                String whereClause = Contract.DesktopItem._ID + " = ?";
                String[] whereArgs = { String.valueOf(item.getRowId()) };
                database.delete(Contract.DesktopItem.TABLE_NAME, whereClause, whereArgs);
                // If this item is a folder, also delete all the children related to it
                if (item.getType() == 1) {
                    String whereClause1 = Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF + " = ?";
                    String[] whereArgs1 = { String.valueOf(item.getRowId()) };
                    // Children go in a second statement that matches parent_folder, after the
                    // item's own row has been deleted.
                    database.delete(Contract.DesktopItem.TABLE_NAME, whereClause1, whereArgs1);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Exports every row as one JSON object keyed by the stored column names. The first element of
     * the array holds the app's version string, which is why importBackup starts reading at index
     * 1.
     */
    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ver", application.getString(R.string.ver));
            json.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Cursor c = database.query(Contract.DesktopItem.TABLE_NAME, null, null, null, null, null, null);
        while (c.moveToNext()){

            int cCount = c.getColumnCount();
            JSONObject jo = new JSONObject();
            boolean skip = false;
            for (int i = 0; i < cCount; i++) {
                String name = c.getColumnName(i);
                if (name == null)
                    continue;
                try {
                    // NULL and float cells match no case, so their keys are absent from the
                    // object. On import, JsonItemReader returns null for them and the column is
                    // stored as NULL.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integer cells, including _ID and parent_folder, are read as int.
                            int value = c.getInt(i);
                            // Rows of type 5 and 3 are left out of the export
                            if ((TextUtils.equals(Contract.DesktopItem.COLUMN_NAME_TYPE, name))
                                    && (value == 5 || value == 3)) {
                                skip = true;
                                // This break only leaves the switch. The remaining columns are
                                // still read, and the whole row is dropped after the loop.
                                break;
                            }
                            jo.put(name, value);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            jo.put(name, c.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // NO_WRAP here matches the flag JsonItemReader.getBlob decodes with.
                            jo.put(name, Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (skip)
                continue;
            json.put(jo);
        }
        c.close();
        return json;
    }

    /**
     * Releases the widget ids stored on rows of types 5, 3 and 0 through an AppWidgetHost using
     * the host id R.id.appwidgetHost, and then deletes every row. The ids must be read first
     * because the final delete removes them.
     */
    private void clearAll() {
        AppWidgetHost appWidgetHost = new AppWidgetHost(application, R.id.appwidgetHost);
        CursorReader crWidgets = new CursorReader(database.query(
                Contract.DesktopItem.TABLE_NAME,
                new String[]{Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID},
                Contract.DesktopItem.COLUMN_NAME_TYPE + " = ?", new String[]{String.valueOf(5)}, null, null, null));
        deleteWidgetIds(appWidgetHost, crWidgets);
        CursorReader crFWidgets = new CursorReader(database.query(
                Contract.DesktopItem.TABLE_NAME,
                new String[]{Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID},
                Contract.DesktopItem.COLUMN_NAME_TYPE + " = ?", new String[]{String.valueOf(3)}, null, null, null));
        deleteWidgetIds(appWidgetHost, crFWidgets);
        CursorReader crApps = new CursorReader(database.query(
                Contract.DesktopItem.TABLE_NAME,
                new String[]{Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID},
                Contract.DesktopItem.COLUMN_NAME_TYPE + " = ?", new String[]{String.valueOf(0)}, null, null, null));
        deleteWidgetIds(appWidgetHost, crApps);

        database.delete(Contract.DesktopItem.TABLE_NAME, null, null);
    }

    /**
     * Id 0 is skipped. This method closes the cursor, so each reader passed in is used up by one
     * call.
     */
    private void deleteWidgetIds(AppWidgetHost appWidgetHost, CursorReader cr) {
        while (cr.moveToNext()) {
            int id = cr.getInt(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID);
            if (id != 0) {
                Utils.log("Delete for backup", id);
                appWidgetHost.deleteAppWidgetId(id);
            }
        }
        cr.close();
    }

    public void importBackup(JSONArray json) {
        // clearAll runs first, so the existing items and their widget ids are gone even if nothing
        // in json can be read.
        clearAll();
        List<JsonItemReader> jsonItems = new ArrayList<>();
        // Index 0 is skipped as the version object toJson writes first, without checking its
        // contents. Entries that are not JSON objects are dropped.
        for (int i = 1, cCount = json.length(); i < cCount; i++) {
            try {
                jsonItems.add(new JsonItemReader(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (JsonItemReader jo : jsonItems) {
            Integer type = jo.getInteger(Contract.DesktopItem.COLUMN_NAME_TYPE);
            if (type != null && type.equals(1)) {
                // The old _ID from the backup is used only to find this folder's children, because
                // insert gives the folder a new _ID. For example, a folder exported as _ID 7 and
                // inserted as 12 has every entry whose parent_folder is 7 inserted with
                // parent_folder 12.
                Long id = jo.getLong(Contract.DesktopItem._ID);
                long folderRef = database.insert(Contract.DesktopItem.TABLE_NAME, null,
                        jsonToContentValues(jo, null));
                importChildren(jsonItems, id, folderRef);
            } else {
                Long parent = jo.getLong(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF);
                // Entries with a parent_folder are written only through importChildren, so a child
                // whose folder entry is absent from the array is not restored. Entries without a
                // type also end up in this branch.
                if (parent == null) {
                    database.insert(Contract.DesktopItem.TABLE_NAME, null, jsonToContentValues(jo, null));
                }
            }
        }
    }

    /**
     * Scans the whole snapshot for each folder and inserts the matching children in snapshot
     * order.
     */
    private void importChildren(List<JsonItemReader> snapshot, Long folderRef, Long newFolderRef) {
        for (JsonItemReader jo : snapshot) {
            Long parent = jo.getLong(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF);
            if (parent == null || !parent.equals(folderRef))
                continue;
            database.insert(Contract.DesktopItem.TABLE_NAME, null, jsonToContentValues(jo, newFolderRef));
        }
    }

    /**
     * Every column is put even when the backup lacks it, in which case a null is stored as NULL.
     * _ID is not copied, so each inserted row gets a fresh id from AUTOINCREMENT.
     */
    private ContentValues jsonToContentValues(JsonItemReader jo, Long newFolderRef) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.DesktopItem.COLUMN_NAME_PAGE, jo.getInteger(Contract.DesktopItem.COLUMN_NAME_PAGE));
        cv.put(Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY, jo.getString(Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY));

        cv.put(Contract.DesktopItem.COLUMN_NAME_TYPE, jo.getInteger(Contract.DesktopItem.COLUMN_NAME_TYPE));
        cv.put(Contract.DesktopItem.COLUMN_NAME_CLASS_NAME, jo.getString(Contract.DesktopItem.COLUMN_NAME_CLASS_NAME));
        cv.put(Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME, jo.getString(Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME));
        cv.put(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX, jo.getInteger(Contract.DesktopItem.COLUMN_NAME_GRID_INDEX));
        cv.put(Contract.DesktopItem.COLUMN_NAME_TITLE, jo.getString(Contract.DesktopItem.COLUMN_NAME_TITLE));
        cv.put(Contract.DesktopItem.COLUMN_NAME_INTENT_URI, jo.getString(Contract.DesktopItem.COLUMN_NAME_INTENT_URI));
        cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID, jo.getInteger(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID));
        cv.put(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE, jo.getInteger(Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE));
        cv.put(Contract.DesktopItem.COLUMN_NAME_ICON_BYTES, jo.getBlob(Contract.DesktopItem.COLUMN_NAME_ICON_BYTES));

        // A non-null newFolderRef replaces the backup's parent_folder. Otherwise the backup value
        // is kept, which is null for top-level entries.
        Long parent_folder = newFolderRef == null ? jo.getLong(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF) : newFolderRef;
        cv.put(Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF, parent_folder);
        return cv;
    }

    /**
     * Reads columns by name and resolves the index on every call. getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is not in the cursor's projection.
     */
    private static class CursorReader {

        private Cursor cursor;

        CursorReader(Cursor cursor) {
            this.cursor = cursor;
        }

        boolean moveToNext() {
            return cursor.moveToNext();
        }

        int getInt(String columnName) {
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            return cursor.getInt(columnIndex);
        }

        String getString(String columnName) {
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            return cursor.getString(columnIndex);
        }

        long getLong(String columnName) {
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            return cursor.getLong(columnIndex);
        }

        byte[] getBlob(String columnName) {
            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
            return cursor.getBlob(columnIndex);
        }

        void close() {
            cursor.close();
        }

    }

    /**
     * Each getter returns null instead of throwing when the key is missing or its value cannot be
     * converted, and jsonToContentValues turns such nulls into NULL columns.
     */
    private static class JsonItemReader {

        private JSONObject json;

        JsonItemReader(JSONObject json) {
            this.json = json;
        }

        Integer getInteger(String key) {
            Integer v = null;
            try {
                v = json.getInt(key);
            } catch (JSONException ignore) {}
            return v;
        }

        String getString(String key) {
            String v = null;
            try {
                v = json.getString(key);
            } catch (JSONException ignore) {}
            return v;
        }

        byte[] getBlob(String key) {
            byte[] v = null;
            try {
                v = Base64.decode(json.getString(key), Base64.NO_WRAP);
            } catch (JSONException ignore) {}
            return v;
        }

        Long getLong(String key) {
            Long v = null;
            try {
                v = json.getLong(key);
            } catch (JSONException ignore) {}
            return v;
        }

    }

    /**
     * The strings, not the constant names, are the stored column names and also the JSON keys
     * written by toJson. Changing one therefore alters both the schema and the backup format.
     */
    private static class Contract {

        private Contract() {}

        static abstract class DesktopItem implements BaseColumns {

            static final String TABLE_NAME = "items";
            static final String COLUMN_NAME_TYPE = "type";
            static final String COLUMN_NAME_TITLE = "label";
            static final String COLUMN_NAME_PAGE = "page_index";
            static final String COLUMN_NAME_CLASS_NAME = "class";
            static final String COLUMN_NAME_PACKAGE_NAME = "package";
            static final String COLUMN_NAME_INTENT_URI = "uri";
            static final String COLUMN_NAME_GRID_INDEX = "index_in_grid";
            static final String COLUMN_NAME_PARENT_FOLDER_REF = "parent_folder";
            static final String COLUMN_NAME_APPWIDGET_ID = "f_widget_id";
            static final String COLUMN_NAME_APPWIDGET_SIZE = "widget_size";
            static final String COLUMN_NAME_ICON_BYTES = "default_icon";
            static final String COLUMN_NAME_CUSTOM_ICON_KEY = "custom_icon_info";

        }

    }

    /**
     * onCreate builds the full table at the current version, so onUpgrade only runs for database
     * files created at an older version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * onUpgrade adds columns only up to this version, so raising it needs a matching branch
         * there.
         */
        private static final int DATABASE_VERSION = 3;
        private static final String DATABASE_NAME = "FeedReader.db";

        private static final String SQL_CREATE_ITEMS =
                "CREATE TABLE " + Contract.DesktopItem.TABLE_NAME + " ("
                        + Contract.DesktopItem._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + Contract.DesktopItem.COLUMN_NAME_TYPE + " INTEGER,"
                        + Contract.DesktopItem.COLUMN_NAME_CLASS_NAME + " TEXT,"
                        + Contract.DesktopItem.COLUMN_NAME_PACKAGE_NAME + " TEXT,"
                        + Contract.DesktopItem.COLUMN_NAME_GRID_INDEX + " INTEGER,"
                        + Contract.DesktopItem.COLUMN_NAME_PAGE + " INTEGER,"
                        + Contract.DesktopItem.COLUMN_NAME_INTENT_URI + " TEXT,"
                        + Contract.DesktopItem.COLUMN_NAME_ICON_BYTES + " BLOB,"
                        + Contract.DesktopItem.COLUMN_NAME_TITLE + " TEXT,"
                        + Contract.DesktopItem.COLUMN_NAME_APPWIDGET_ID + " INTEGER,"
                        + Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY + " TEXT,"
                        + Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE + " INTEGER,"
                        + Contract.DesktopItem.COLUMN_NAME_PARENT_FOLDER_REF + " INTEGER"
                        + " )";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ITEMS);
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch adds the column of one version step that the old database lacks, so a
            // version 1 database gets both. Version 2 added the custom icon key column, and
            // version 3 added the widget size column.
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE " + Contract.DesktopItem.TABLE_NAME + " ADD COLUMN "
                        + Contract.DesktopItem.COLUMN_NAME_CUSTOM_ICON_KEY + " TEXT");
            }
            if (oldVersion < 3 && newVersion >= 3) {
                db.execSQL("ALTER TABLE " + Contract.DesktopItem.TABLE_NAME + " ADD COLUMN "
                        + Contract.DesktopItem.COLUMN_NAME_APPWIDGET_SIZE + " INTEGER");
            }
        }

        /**
         * Routing a downgrade to onUpgrade replaces SQLiteOpenHelper's default downgrade, which
         * throws. With oldVersion above newVersion, neither branch matches, so the schema is left
         * as it is.
         */
        @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

    }

    /**
     * Supplies icons, labels and icon colors while items are loaded. getIconColor returns the
     * color that is saved with setIconColor.
     */
    public interface IconProvider {
        /**
         * Called only for rows with a stored key. A null result makes loadPage fall back to the
         * default icon for the item's type.
         */
        Bitmap loadCustomIcon(String packageName, String iconName);
        /**
         * Used for type 3 rows that have no custom icon.
         */
        Bitmap loadIcon(int appWidgetId);
        Bitmap loadAppIcon(ComponentName name);
        String getWidgetLabel(int appWidgetId);
        String getAppLabel(ComponentName name);
        int getIconColor(Bitmap icon);
        /**
         * Applied to the shortcut bitmap decoded from the stored bytes.
         */
        Bitmap scaleIcon(Bitmap icon);
    }

}
