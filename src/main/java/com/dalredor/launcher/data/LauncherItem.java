/*
 * Describes one launcher item (an application, folder or shortcut) with its place on a page, its
 * database row, launch intent, icon, title, widget id, size, and an icon key made of a package key
 * and an icon name. Folders own a child list, and a child's position in that list also sets its
 * row. Items travel between components as Parcelables. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and only folders carry a child array, written and
 * read right after the page.
 */
package com.dalredor.launcher.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalredor.common.ArrayUtils;
import com.dalredor.launcher.util.CellPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LauncherItem implements Parcelable {

    public static final Creator<LauncherItem> CREATOR = new Creator<LauncherItem>() {
        @Override
        public LauncherItem createFromParcel(Parcel source) {
            return new LauncherItem(source);
        }

        @Override
        public LauncherItem[] newArray(int size) {
            return new LauncherItem[size];
        }
    };

    // 0 = application, 1 = folder, 2 = shortcut
    private int type;
    private ComponentName componentName;
    private List<LauncherItem> children; // Only used for folders type
    private boolean pinned = false;
    private CellPosition coordinates = new CellPosition(0, 0);
    /**
     * isOnHotseat treats page 50 as the hotseat; a new item starts at -1.
     */
    private int page = -1;
    private long rowId = -1;
    private Intent intent;
    private Bitmap icon;
    private String title;
    private int appWidgetId = 0;
    private int width = 150;
    private int height = 150;
    private int iconColor;
    private String packageKey;
    private String iconName;

    public LauncherItem() {
    }

    public LauncherItem(int type) {
        setType(type);
    }

    private LauncherItem(Parcel source) {
        type = source.readInt();
        componentName = source.readParcelable(ComponentName.class.getClassLoader());
        coordinates = source.readParcelable(CellPosition.class.getClassLoader());
        page = source.readInt();
        // readParcelableArray returns Parcelable[], so Arrays.copyOf rebuilds it as LauncherItem[]
        // before it becomes the child list.
        if (type == 1) {
            Parcelable[] parcelables = source.readParcelableArray(LauncherItem.class.getClassLoader());
            children = ArrayUtils.toList(parcelables != null
                    ? Arrays.copyOf(parcelables, parcelables.length, LauncherItem[].class) : null);
        }
        rowId = source.readLong();
        intent = source.readParcelable(Intent.class.getClassLoader());
        icon = source.readParcelable(Bitmap.class.getClassLoader());
        title = source.readString();
        appWidgetId = source.readInt();
        pinned = source.readByte() == 1;
        packageKey = source.readString();
        // width, height and iconColor are not parcelled, so an unparcelled item has 150, 150 and 0.
        iconName = source.readString();
    }

    public int getType() {
        return type;
    }

    /**
     * Setting type 1 replaces any existing children with a fresh empty list. Other types leave the
     * list as it was, which is null for a new item.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 1)
            children = new ArrayList<>();
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Splits on "€" and uses the first two tokens, so "pkg€icon" gives packageKey "pkg" and
     * iconName "icon". A key without the separator throws ArrayIndexOutOfBoundsException.
     */
    public void setKey(String key) {
        String[] tokens = key.split("€");
        setKeys(tokens[0], tokens[1]);
    }

    public void setKeys(String packageKey, String iconName) {
        this.packageKey = packageKey;
        this.iconName = iconName;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * Reverses setKey; an unset part appears as the text null.
     */
    public String getKey() {
        return packageKey + "€" + iconName;
    }

    public boolean isOnHotseat() {
        return page == 50;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    /**
     * This getter and the next one both need a component name to be set first.
     */
    public String getPackageName() {
        return componentName.getPackageName();
    }

    public String getClassName() {
        return componentName.getClassName();
    }

    public CellPosition getCoordinates() {
        return coordinates;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    /**
     * Appends the child and records its index as its row, so the third child gets row 2. It works
     * only after the item has become a folder, since setType(1) is what creates the children list.
     */
    public int addChild(LauncherItem child) {
        children.add(child);
        int id = children.size() - 1;
        child.coordinates.setRow(id);
        return id;
    }

    public List<LauncherItem> getChildren() {
        return children;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Needs an intent to be set; the URI uses the intent: scheme form.
     */
    public String getIntentUri() {
        return getIntent().toUri(Intent.URI_INTENT_SCHEME);
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    @Override
    public String toString() {
        return "LauncherItem{" +
                typeName(type) +
                ", page: " + page +
                ", coord: " + coordinates +
                '}';
    }

    private String typeName(int type) {
        switch (type) {
            case 0:
                return "APPLICATION";
            case 2:
                return "SHORTCUT";
            case 1:
                return "FOLDER";
            default:
                return "none";
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their cell positions are equal, whatever their type, page or
        // content.
        if(!(o instanceof LauncherItem))
            return false;
        LauncherItem item = (LauncherItem) o;
        return coordinates.equals(item.getCoordinates());
    }

    @Override
    public int describeContents() {
        return type == 1 ? 13 : 12;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the parcel constructor field by field. A new field has to be
        // added at the same spot in both.
        dest.writeInt(type);
        dest.writeParcelable(componentName, flags);
        dest.writeParcelable(coordinates, flags);
        dest.writeInt(page);
        // The child array is written only for folders, mirroring the type check when reading.
        if (type == 1) {
            Parcelable[] array = new Parcelable[children.size()];
            children.toArray(array);
            dest.writeParcelableArray(array, flags);
        }
        dest.writeLong(rowId);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(icon, flags);
        dest.writeString(title);
        dest.writeInt(appWidgetId);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeString(packageKey);
        dest.writeString(iconName);
    }
}
