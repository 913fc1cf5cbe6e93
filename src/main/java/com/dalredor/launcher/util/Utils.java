/*
 * Static helpers for the launcher. They cover API-level checks, status and navigation bar sizes,
 * unit conversions, reading text from streams, restyling HTML quotes, and parsing preferences.
 * Nested classes generate view ids, pack two small non-negative ints into one int, map a style
 * index to a typeface, and draw the stripe used for quotes.
 */
package com.dalredor.launcher.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.QuoteSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalredor.launcher.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {

    /**
     * A locale-sensitive string comparator for the default locale, created once when the class
     * loads.
     */
    public static final Collator collator = Collator.getInstance();

    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightStatusBar(View view, boolean lightStatusBar) {
        if (isMarshmallowOrLater()) {
            // Passing 0 clears every system UI visibility flag on the view, not only the
            // light-status-bar flag.
            view.setSystemUiVisibility(lightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name. The result stays 0 before KitKat or when the
        // resource is not found.
        int result = 0;
        if (isKitKatOrLater()) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        // Returns 0 when there is no soft navigation bar or before KitKat. When the platform
        // dimension is missing it falls back to 96dp converted to pixels.
        if (hasSoftNavigationBar(context) && isKitKatOrLater()) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId != 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            } else {
                result = dpToPx(context, 96);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean hasSoftNavigationBar(Context context) {
        boolean hasSoftwareKeys;
        // Compares the full display size with the area available to the app, and counts any
        // shortfall in width or height as on-screen keys; for example, a real height of 1920
        // against 1794 gives true.
        if (isJellyBeanMr1OrLater()) {
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            // On older releases, soft keys are assumed only when the device has neither a hardware
            // back key nor a hardware home key.
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            hasSoftwareKeys = !hasBackKey && !hasHomeKey;
        }
        return hasSoftwareKeys;
    }

    public static boolean isMobileNetworkUnsupported(Context c) {
        boolean unsupported = false;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Calls ConnectivityManager.isNetworkSupported through reflection. Any of the three
            // caught reflection failures is logged and leaves the result false, which means
            // supported.
            Method isNetworkSupported = ConnectivityManager.class.getMethod("isNetworkSupported", int.class);
            boolean supported = (Boolean) isNetworkSupported.invoke(cm, ConnectivityManager.TYPE_MOBILE);
            unsupported = !supported;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return unsupported;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * KitKat proper, API 19 and 20; Lollipop and later are not included.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Adds 30 to size, divides by the default item size in pixels and rounds up; with an item size
     * of 65, size 100 gives ceil(130/65) = 2 and size 101 gives 3.
     */
    public static int getCellSpan(Context c, int size) {
        return (int) Math.ceil((size + 30) / c.getResources()
                .getDimension(R.dimen.workspace_default_item_size));
    }

    /**
     * The cast truncates toward zero, so 1.9 pixels becomes 1.
     */
    public static int dpToPx(Context c, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics());
    }

    public static float pxToDp(Context c, int px) {
        // Divides by densityDpi / 160; at 480 dpi that factor is 3.0, so 30 px becomes 10 dp.
        return (float) px / ((float) c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float spToPx(Context c, float sp) {
        // scaledDensity includes the user's font scale, unlike plain density.
        return sp * c.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Each delta adds to the current padding and may be negative to shrink it.
     */
    public static void addPadding(View v, int deltaLeft, int deltaTop, int deltaRight, int deltaBottom) {
        v.setPadding(v.getPaddingLeft() + deltaLeft, v.getPaddingTop() + deltaTop,
                v.getPaddingRight() + deltaRight, v.getPaddingBottom() + deltaBottom);
    }

    /**
     * Returns null if reading fails with an IOException.
     */
    public static String readRawResource(Resources res, int resId) {
        String out = null;
        try {
            out = readStream(res.openRawResource(resId));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Reads with an 8 KiB buffer and the platform default charset, then joins the lines with "\n".
     * Original line endings become "\n" and a trailing newline is dropped. The finally block
     * closes the reader, which also closes is.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader br = null;
        List<String> lines;
        try {
            br = new BufferedReader(new InputStreamReader(is), 8 * 1024);
            lines = new LinkedList<>();
            for (String line = br.readLine(); line != null; line = br.readLine())
                lines.add(line);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TextUtils.join("\n", lines);
    }

    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Converts each QuoteSpan from Html.fromHtml into a QuoteMarginSpan: a 2dp stripe in the
     * primary color, an 8dp gap and a transparent background. The original range and flags are
     * kept.
     */
    public static Spanned fromHtmlStyled(Context c, String source) {
        Spannable spannable = new SpannableString(Html.fromHtml(source));
        float margin = dpToPx(c, 8);
        float stripeWidth = dpToPx(c, 2);
        int color = c.getResources().getColor(R.color.primaryColor);
        final QuoteSpan[] quoteSpans = spannable.getSpans(0, spannable.length(),
                QuoteSpan.class);
        for (QuoteSpan quoteSpan : quoteSpans) {
            int start = spannable.getSpanStart(quoteSpan);
            int end = spannable.getSpanEnd(quoteSpan);
            int flags = spannable.getSpanFlags(quoteSpan);
            // The old span is removed before the replacement is set on the same start, end and
            // flags.
            spannable.removeSpan(quoteSpan);
            spannable.setSpan(new QuoteMarginSpan(Color.TRANSPARENT, color, stripeWidth, margin),
                    start, end, flags);
        }
        return spannable;
    }

    /**
     * Compares sizes and checks containment both ways, but does not count copies, so [a, a, b] and
     * [a, b, b] compare as true.
     */
    public static boolean sameElements(Collection<?> a, Collection<?> b) {
        return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
    }

    public static boolean inRange(float f, float min, float max) {
        return Utils.inRangeWithTolerance(f, min, max, 0f);
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive, both widened by tolerance; f =
     * 10 in [0, 10) is false with tolerance 0 and true with 0.5.
     */
    public static boolean inRangeWithTolerance(float f, float min, float max, float tolerance) {
        return f >= min - tolerance && f < max + tolerance;
    }

    /**
     * Returns -1, 0 or 1, the same as Integer.compare.
     */
    public static int compareInts(int a, int b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /**
     * Expects the int to be stored as a string. A non-numeric value throws NumberFormatException,
     * and a value stored under another type makes getString throw ClassCastException.
     */
    public static int getIntPref(SharedPreferences prefs, String key, int defaultValue) {
        return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
    }

    /**
     * An uninstalled package also yields false.
     */
    public static boolean isSystemApp(Context c, String packageName) {
        boolean isSystemApp = false;
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(packageName, 0);
            isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // Package not installed: not a system app
        }
        return isSystemApp;
    }

    /**
     * Resolves the attribute against the context's theme and recycles the TypedArray after reading
     * index 0. Returns null if the attribute is not set.
     */
    public static Drawable getThemeDrawable(Context context, int attr) {
        final int[] attrs = new int[]{attr};
        final TypedArray ta = context.obtainStyledAttributes(attrs);
        final Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    /**
     * Puts ":" before each object; log(1, "a") writes ":1:a" at warn level under tag QuickLog.
     */
    public static void log(Object... objects) {
        final StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(":").append(o);
        }
        Log.w("QuickLog", sb.toString());
    }

    public static class IdGenerator {

        private static final AtomicInteger viewIds = new AtomicInteger(1);
        private static int fallbackId = 1;

        /**
         * From JELLY_BEAN_MR1 on, this delegates to View.generateViewId. On older releases a
         * compare-and-set loop hands out values from 1 up to 0x00FFFFFF and then wraps back to 1,
         * retrying whenever another thread changed the counter first.
         */
        public static int generateId() {
            int result;
            if (isJellyBeanMr1OrLater()) {
                result = View.generateViewId();
            } else {
                for (; ; ) {
                    result = viewIds.get();
                    int newValue = result + 1;
                    if (newValue > 0x00FFFFFF) newValue = 1;
                    if (viewIds.compareAndSet(result, newValue)) break;
                }
            }
            return result;
        }

        /**
         * A separate plain counter, unrelated to generateId, that returns 1, 2, 3 and so on.
         */
        public static int nextFallbackId() {
            return fallbackId++;
        }
    }

    public static class PairPacker {

        /**
         * Puts a in the upper 16 bits and b in the lower 16; pack(3, 5) = 196613. b must be below
         * 65536 to stay out of a's bits.
         */
        public static int pack(int a, int b) {
            if (a < 0 || b < 0)
                throw new IllegalArgumentException("Negative integers cannot be boxed");
            return a << 16 | b;
        }

        public static int[] unpack(int packed) {
            // The mask after the right shift recovers a even when a large a made the packed value
            // negative.
            return new int[]{(packed >> 16) & 0x0000FFFF, packed & 0x0000FFFF};
        }
    }

    public static class FontUtils {

        /**
         * Indexes 0 to 13 choose a sans-serif family and style; any other index returns early and
         * leaves the current typeface unchanged.
         */
        public static void setFontStyle(TextView tv, final int fontStyle) {
            final Typeface tf;
            switch (fontStyle) {
                case 0:
                    tf = Typeface.create("sans-serif", Typeface.NORMAL);
                    break;
                case 1:
                    tf = Typeface.create("sans-serif", Typeface.ITALIC);
                    break;
                case 2:
                    tf = Typeface.create("sans-serif", Typeface.BOLD);
                    break;
                case 3:
                    tf = Typeface.create("sans-serif", Typeface.BOLD_ITALIC);
                    break;
                case 4:
                    tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
                case 5:
                    tf = Typeface.create("sans-serif-light", Typeface.ITALIC);
                    break;
                case 6:
                    tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
                    break;
                case 7:
                    tf = Typeface.create("sans-serif-condensed", Typeface.ITALIC);
                    break;
                case 8:
                    tf = Typeface.create("sans-serif-condensed", Typeface.BOLD);
                    break;
                case 9:
                    tf = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
                    break;
                case 10:
                    tf = Typeface.create("sans-serif-thin", Typeface.NORMAL);
                    break;
                case 11:
                    tf = Typeface.create("sans-serif-thin", Typeface.ITALIC);
                    break;
                case 12:
                    tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    break;
                case 13:
                    tf = Typeface.create("sans-serif-medium", Typeface.ITALIC);
                    break;
                default:
                    return;
            }
            tv.setTypeface(tf);
        }
    }

    /**
     * Draws a filled stripe at the start edge of each quoted line and fills the line background
     * with one color.
     */
    private static class QuoteMarginSpan implements LeadingMarginSpan, LineBackgroundSpan {

        private final int bgColor;
        private final int stripeColor;
        private final float stripeWidth;
        private final float gap;

        public QuoteMarginSpan(int bgColor, int stripeColor, float stripeWidth, float gap) {
            this.bgColor = bgColor;
            this.stripeColor = stripeColor;
            this.stripeWidth = stripeWidth;
            this.gap = gap;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // The text is indented by the stripe width plus the gap; at density 2 that is 4 + 16 =
            // 20 px.
            return (int) (stripeWidth + gap);
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // The paint's style and color are saved here and restored after drawing, because the
            // same paint is used for drawing text.
            Paint.Style style = p.getStyle();
            int color = p.getColor();

            p.setStyle(Paint.Style.FILL);
            p.setColor(stripeColor);

            // dir is -1 for right-to-left paragraphs, so in that case the stripe extends leftward
            // from x.
            c.drawRect(x, top, x + dir * stripeWidth, bottom, p);

            p.setStyle(style);
            p.setColor(color);
        }

        @Override
        public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
            int color = p.getColor();
            p.setColor(bgColor);
            // Fills the full line width. With the transparent color that fromHtmlStyled passes,
            // nothing visible is drawn.
            c.drawRect(left, top, right, bottom, p);
            p.setColor(color);
        }
    }
}
