/*
 * Colour helpers: picks a representative colour from a bitmap with the support Palette, judges
 * darkness by weighted luminance, and darkens or contrasts colours.
 */
package com.dalredor.launcher.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;

import java.util.List;

public class ColorUtils {

    /**
     * Returns 0, fully transparent, for a null or recycled bitmap or when no swatches are found.
     * Otherwise it tries the vibrant, light vibrant and dark vibrant swatches in that order, then
     * the first swatch.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return Color.TRANSPARENT;
        Palette palette = Palette.from(bitmap).generate();
        List<Palette.Swatch> swatches = palette.getSwatches();
        if (swatches.size() == 0)
            return Color.TRANSPARENT;
        Palette.Swatch swatch = palette.getVibrantSwatch();
        if (swatch == null)
            swatch = palette.getLightVibrantSwatch();
        if (swatch == null)
            swatch = palette.getDarkVibrantSwatch();
        if (swatch == null)
            swatch = swatches.get(0);
        return swatch.getRgb();
    }

    public static boolean isDarkOrWhite(int color) {
        return color == Color.WHITE || isDark(color);
    }

    public static boolean isDark(int color) {
        // Weights 0.299, 0.587, 0.114 scaled to 0..1: pure red gives 0.299 and counts as dark,
        // yellow 0.886 does not. White gives 1.0, hence the separate white checks.
        float luminance = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
        return luminance <= 0.75f;
    }

    public static int getContrastColor(int color) {
        // White or dark colours get white text; yellow gets dark grey.
        if (color == Color.WHITE || isDark(color))
            return Color.WHITE;
        else
            return Color.DKGRAY;
    }

    private static int scaleColor(int color, float scale) {
        // Each channel is scaled, capped at 255 and truncated; the result is opaque. 200,100,50 at
        // 0.85 gives 170,85,42.
        return Color.rgb((int) (Math.min(255, Color.red(color) * scale)),
                (int) (Math.min(255, Color.green(color) * scale)),
                (int) (Math.min(255, Color.blue(color) * scale)));
    }

    public static int darkenColor(int color) {
        return scaleColor(color, 0.85f);
    }

}
