/*
 * Applies a user-chosen icon pack, whose package name is read from launcher preferences. The
 * pack's appfilter XML is parsed into a table of component-to-drawable pairs, lists of background,
 * mask and overlay images, and a scale factor. Icons are then either looked up in that table or
 * composed by layering a pack background, the scaled source icon cut by a mask, and an overlay.
 * load runs in the constructor and again from setPackage, and any failure while parsing clears the
 * stored choice and marks the pack not loaded. The nested scanner finds installed packs by an
 * intent category and a boolean resource each pack declares.
 */
package com.dalredor.launcher.data;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.dalredor.common.ArrayUtils;
import com.dalredor.launcher.R;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.BitmapUtils;
import com.dalredor.launcher.util.RotationMatrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconPack {

    private static final String TAG = IconPack.class.getSimpleName();

    private Application app;
    private boolean loaded;
    private Resources packResources;
    private String packageName;
    /**
     * componentNames and drawableNames are parallel lists: the drawable for the component at index
     * i sits at index i of the other list.
     */
    private List<ComponentName> componentNames = new ArrayList<>();
    private List<String> drawableNames = new ArrayList<>();
    /**
     * Each of these three lists holds up to five names, one per img1 to img5 attribute of the
     * matching tag.
     */
    private List<String> backNames = new ArrayList<>(5);
    private List<String> maskNames = new ArrayList<>(5);
    private List<String> uponNames = new ArrayList<>(5);
    /**
     * These flags are set from the list sizes after parsing. The multiple flags make composeIcon
     * pick one image at random for each icon.
     */
    private boolean hasBack, hasMask, hasUpon;
    private boolean multipleBacks, multipleMasks, multipleUpons;
    /**
     * This is the fraction of the icon size the source image is drawn at; 1 means full size.
     */
    private float scale = 1f;
    private static final String[] imageKeys = {"img1", "img2", "img3", "img4", "img5"};
    private Paint paint;
    private Random random = new Random();
    private int iconSize;
    /**
     * One matrix is shared by all instances. scaleAndTranslate resets and returns it, so each
     * result must be used before the next call overwrites it.
     */
    private static final RotationMatrix matrix = new RotationMatrix();

    public IconPack(Application app) {
        this.app = app;
        // Every composed icon and every decoration layer is decoded and drawn at this pixel size.
        iconSize = app.getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        load();
    }

    /**
     * Rescans all installed packs on each call, which costs a package query plus a resource lookup
     * per candidate.
     */
    public boolean isInstalled(String packageName) {
        List<IconPackScanner.IconPackInfo> infos = IconPackScanner.of(app).findIconPacks();
        for (IconPackScanner.IconPackInfo info : infos) {
            if (TextUtils.equals(info.packageName, packageName))
                return true;
        }
        return false;
    }

    /**
     * Returns null when the package has no drawable of that name, since getIdentifier returns 0
     * for a missing resource.
     */
    public Bitmap loadFromResources(Resources res, String pkg, String iconName) {
        int drawableResId = res.getIdentifier(iconName, "drawable", pkg);
        if (drawableResId != 0) {
            return BitmapFactory.decodeResource(res, drawableResId,
                    BitmapUtils.createDecodeOptions(res, drawableResId, iconSize));
        }
        return null;
    }

    public Bitmap loadFromPackage(String pkg, String iconName) {
        Resources res;
        try {
            // CONTEXT_IGNORE_SECURITY lets the launcher read another package's resources. A
            // package that isn't installed gives null here instead of an exception.
            res = app.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        Bitmap bitmap = null;
        int drawableResId = res.getIdentifier(iconName, "drawable", pkg);
        if (drawableResId != 0) {
            bitmap = BitmapFactory.decodeResource(res, drawableResId,
                    BitmapUtils.createDecodeOptions(res, drawableResId, iconSize));
        }
        return bitmap;
    }

    public String getSelectedPackage() {
        return LauncherPreferences.getPreferences().getString("icon_pack", null);
    }

    /**
     * The preference is written before load reads it back. If the new pack fails to parse, load
     * removes the preference again, so a choice that can't load doesn't stay stored.
     */
    public void setPackage(String packageName) {
        if (packageName == null)
            LauncherPreferences.getPreferences().edit().remove("icon_pack").apply();
        else LauncherPreferences.getPreferences().edit().putString("icon_pack", packageName).apply();
        load();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Any exception from parsing lands here, including a missing package, a missing appfilter
     * resource or a malformed scale.
     */
    private void load() {
        try {
            parseAppFilter();
            loaded = true;
        } catch (Exception e) {
            LauncherPreferences.getPreferences().edit().remove("icon_pack").apply();
            loaded = false;
        }
    }

    private void parseAppFilter() throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        // Clearing first keeps a reload from adding to entries from the previous pack; a pack
        // without a scale tag draws at full size.
        componentNames.clear();
        drawableNames.clear();
        backNames.clear();
        maskNames.clear();
        uponNames.clear();
        scale = 1f;
        // Having no selection is treated as a failure, so load reports the pack as not loaded.
        packageName = getSelectedPackage();
        if (packageName == null)
            throw new NullPointerException("Icon pack packageName is null");
        packResources = app.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
        // If the pack has no appfilter resource, the id is 0 and getXml throws, which load
        // catches.
        int appFilterId = packResources.getIdentifier("appfilter", "xml", packageName);
        XmlResourceParser xpp = packResources.getXml(appFilterId);
        // The parser holds an asset of the pack, so it is closed whether parsing works or not.
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Unknown tags are ignored; only these five names change the pack state.
                    switch (xpp.getName()) {
                        case "iconback":
                            // img1 to img5 are read in order and absent attributes are skipped, so
                            // a tag carrying only img2 still yields one name.
                            for (String imageKey : imageKeys) {
                                String backName = xpp.getAttributeValue(null, imageKey);
                                if (backName != null) {
                                    backNames.add(backName);
                                } else continue;
                            }
                            break;
                        case "iconmask":
                            for (String imageKey : imageKeys) {
                                String maskName = xpp.getAttributeValue(null, imageKey);
                                if (maskName != null) {
                                    maskNames.add(maskName);
                                } else continue;
                            }
                            break;
                        case "iconupon":
                            for (String imageKey : imageKeys) {
                                String uponName = xpp.getAttributeValue(null, imageKey);
                                if (uponName != null) {
                                    uponNames.add(uponName);
                                } else continue;
                            }
                            break;
                        case "scale":
                            String factor = xpp.getAttributeValue(null, "factor");
                            // A value that isn't a number throws NumberFormatException, which
                            // aborts the whole parse.
                            if (factor != null)
                                scale = Float.parseFloat(factor);
                            break;
                        case "item":
                            String component = xpp.getAttributeValue(null, "component");
                            String drawable = xpp.getAttributeValue(null, "drawable");
                            // Items lacking either attribute are skipped. Both lists grow
                            // together, so their indexes stay aligned.
                            if (component != null && drawable != null) {
                                try {
                                    ComponentName cn = parseComponent(component);
                                    componentNames.add(cn);
                                    drawableNames.add(drawable);
                                } catch (StringIndexOutOfBoundsException e) {
                                    Log.w(TAG, "Invalid flatten ComponentName: " + component);
                                }
                            }
                            break;
                    }
                }
                eventType = xpp.next();
            }
        } finally {
            xpp.close();
        }
        // The flags are computed once here, so composeIcon need not inspect list sizes for each
        // icon.
        hasBack = backNames.size() > 0;
        hasMask = maskNames.size() > 0;
        hasUpon = uponNames.size() > 0;
        multipleBacks = backNames.size() > 1;
        multipleMasks = maskNames.size() > 1;
        multipleUpons = uponNames.size() > 1;
        initPaint();
    }

    private ComponentName parseComponent(String string) {
        // Drops the first 14 characters and the last one, then unflattens the rest. A string
        // shorter than 15 characters makes substring throw StringIndexOutOfBoundsException, which
        // the item case catches.
        String cn = string.substring(14, string.length() - 1);
        return ComponentName.unflattenFromString(cn);
    }

    private void initPaint() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * Matching relies on ComponentName.equals, which compares both package and class names.
     */
    private boolean hasComponent(ComponentName componentName) {
        return componentNames.contains(componentName);
    }

    /**
     * Returns null both when the component isn't in the table and when its drawable name doesn't
     * resolve. Decoding uses the given size, not iconSize. The contains check and indexOf each
     * scan the list, so a lookup is linear in the number of pack items.
     */
    public Bitmap loadIcon(ComponentName componentName, int size) {
        Bitmap bitmap = null;
        if (hasComponent(componentName)) {
            int index = componentNames.indexOf(componentName);
            int resId = packResources.getIdentifier(drawableNames.get(index), "drawable", packageName);
            if (resId != 0) {
                bitmap = BitmapFactory.decodeResource(packResources, resId,
                        BitmapUtils.createDecodeOptions(packResources, resId, size));
            }
            return bitmap;
        }
        return null;
    }

    public Bitmap decorateIcon(Bitmap icon) {
        return composeIcon(icon);
    }

    public Bitmap decorateBitmap(Bitmap source) {
        return composeIcon(source);
    }

    /**
     * Layers are drawn in the order back, source, overlay, on a fresh iconSize square ARGB_8888
     * bitmap. A layer whose name doesn't resolve is simply left out. Each layer bitmap is decoded
     * anew on every call and recycled after it is drawn.
     */
    private Bitmap composeIcon(Bitmap source) {
        Bitmap back = null, upon = null, mask = null, result;
        String backName, uponName, maskName;
        int backId, uponId, maskId;
        if (hasBack) {
            backName = multipleBacks ? randomElement(backNames) : backNames.get(0);
            backId = packResources.getIdentifier(backName, "drawable", packageName);
            if (backId != 0) {
                back = BitmapFactory.decodeResource(packResources, backId,
                        BitmapUtils.createDecodeOptions(packResources, backId, iconSize));
            }
        }
        if (hasUpon) {
            uponName = multipleUpons ? randomElement(uponNames) : uponNames.get(0);
            uponId = packResources.getIdentifier(uponName, "drawable", packageName);
            if (uponId != 0) {
                upon = BitmapFactory.decodeResource(packResources, uponId,
                        BitmapUtils.createDecodeOptions(packResources, uponId, iconSize));
            }
        }
        if (hasMask) {
            maskName = multipleMasks ? randomElement(maskNames) : maskNames.get(0);
            maskId = packResources.getIdentifier(maskName, "drawable", packageName);
            if (maskId != 0) {
                mask = BitmapFactory.decodeResource(packResources, maskId,
                        BitmapUtils.createDecodeOptions(packResources, maskId, iconSize));
            }
        }
        result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (back != null) {
            canvas.drawBitmap(back, scaleMatrix(back, iconSize, iconSize), paint);
            back.recycle();
        }
        // The source is drawn centred at scale times iconSize. With iconSize 96 and scale 0.8 it
        // is 76 pixels wide (76.8 truncated) and offset by 48 - 38 = 10 on each axis.
        int scaledSourceWidth = (int) (iconSize * scale);
        int scaledSourceHeight = (int) (iconSize * scale);
        int scaledTranslateX = iconSize / 2 - scaledSourceWidth / 2;
        int scaledTranslateY = iconSize / 2 - scaledSourceHeight / 2;
        // The source goes into its own bitmap first, so the mask erases only source pixels and not
        // the background already on the main canvas.
        if (mask != null) {
            Bitmap icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(icon);
            maskCanvas.drawBitmap(source, scaleAndTranslate(source,
                    scaledSourceWidth, scaledSourceHeight, scaledTranslateX, scaledTranslateY), paint);
            // DST_OUT keeps source pixels only where the mask is transparent; opaque mask pixels
            // cut them away.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            maskCanvas.drawBitmap(mask, scaleMatrix(mask, iconSize, iconSize), paint);
            // The shared paint is reset so that later draws, here and in other calls, use normal
            // blending.
            paint.setXfermode(null);
            mask.recycle();
            canvas.drawBitmap(icon, 0, 0, paint);
            icon.recycle();
        } else {
            canvas.drawBitmap(source, scaleAndTranslate(source,
                    scaledSourceWidth, scaledSourceWidth, scaledTranslateX, scaledTranslateY), paint);
        }
        if (upon != null) {
            canvas.drawBitmap(upon, scaleMatrix(upon, iconSize, iconSize), paint);
            upon.recycle();
        }
        return result;
    }

    /**
     * Picks a uniform index from 0 to size - 1. Callers reach this only when a list holds more
     * than one name.
     */
    private <T> T randomElement(List<T> list) {
        return list.get(random.nextInt(list.size()));
    }

    private RotationMatrix scaleMatrix(Bitmap bitmap, int newWidth, int newHeight) {
        return scaleAndTranslate(bitmap, newWidth, newHeight, 0, 0);
    }

    private RotationMatrix scaleAndTranslate(Bitmap bitmap,
                                             int newWidth, int newHeight, float dx, float dy) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // The scale is applied before the translation, so dx and dy are in destination pixels. For
        // example, a 192 pixel back scaled to 96 gets a factor of 0.5 on both axes.
        matrix.reset();
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postTranslate(dx, dy);
        return matrix;
    }

    /**
     * Scanner instances are created per use through of, and they hold only the context and its
     * package manager.
     */
    public static class IconPackScanner {

        private PackageManager packageManager;
        private Context context;

        public static IconPackScanner of(Context context) {
            return new IconPackScanner(context);
        }

        private IconPackScanner(Context context) {
            this.context = context;
            packageManager = context.getPackageManager();
        }

        /**
         * A pack must both answer the theme category intent and declare a true config_iconpack
         * boolean. Each match becomes one info carrying its package name, icon and label.
         */
        public List<IconPackInfo> findIconPacks() {
            final Intent iconPackIntent = new Intent(Intent.ACTION_MAIN, null);
            iconPackIntent.addCategory("com.anddoes.launcher.THEME");
            final List<ResolveInfo> rinfos = packageManager.queryIntentActivities(iconPackIntent, 0);

            List<IconPackInfo> iconPackInfos = new LinkedList<>();
            for (ResolveInfo rinfo : rinfos) {
                if (isIconPack(rinfo)) {
                    IconPackInfo iconPackInfo = new IconPackInfo();
                    iconPackInfo.packageName = rinfo.activityInfo.packageName;
                    iconPackInfo.icon = rinfo.activityInfo.loadIcon(packageManager);
                    iconPackInfo.label = rinfo.activityInfo.loadLabel(packageManager)
                            .toString();
                    iconPackInfos.add(iconPackInfo);
                }
            }
            return iconPackInfos;
        }

        private boolean isIconPack(ResolveInfo rInfo) {
            Resources res;
            try {
                res = context.createPackageContext(rInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            // A package that lacks this resource counts as not being an icon pack.
            int resId = res.getIdentifier("config_iconpack", "bool", rInfo.activityInfo.packageName);
            boolean isIconPack = false;
            if (resId != 0)
                isIconPack = res.getBoolean(resId);
            return isIconPack;
        }

        /**
         * Returns the pack's icon_pack string array reduced to names that exist as drawables. It
         * returns null when the package or the array is missing.
         */
        public String[] getIconPackNames(String packageName) {
            Resources resources;
            String[] iconNames = null;
            try {
                resources = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
            } catch (PackageManager.NameNotFoundException e) {
                return iconNames;
            }
            int arrId = resources.getIdentifier("icon_pack", "array", packageName);
            if (arrId != 0) {
                iconNames = filterExisting(packageName, resources.getStringArray(arrId));
            }
            return iconNames;
        }

        private String[] filterExisting(String packageName, String[] candidates) {
            Resources resources;
            try {
                resources = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            List<String> existing = ArrayUtils.toList(candidates);
            for (Iterator<String> iterator = existing.iterator(); iterator.hasNext();) {
                String candidate = iterator.next();
                // Names with no drawable resource are removed in place through the iterator.
                if (resources.getIdentifier(candidate, "drawable", packageName) == 0)
                    iterator.remove();
            }
            String[] array = new String[existing.size()];
            return existing.toArray(array);
        }

        public static class IconPackInfo {
            public String packageName;
            public String label;
            public Drawable icon;
        }
    }
}
