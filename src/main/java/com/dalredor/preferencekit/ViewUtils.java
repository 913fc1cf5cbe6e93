package com.dalredor.preferencekit;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions, theme lookups and geometry for the kit's views.
 */
class ViewUtils {

    /**
     * Colour of a theme attribute, such as colorAccent, in the context's theme.
     */
    static int getAttrColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Angle of the vector (dx, dy) in radians, in [0, 2π). With y growing downwards, as on screen,
     * the angle grows clockwise, matching points drawn at (cos a, sin a).
     */
    static double angleOf(double dx, double dy) {
        double angle = Math.atan2(dy, dx);
        return angle < 0 ? angle + 2 * Math.PI : angle;
    }
}
