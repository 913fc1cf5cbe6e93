/*
 * Animates a view's vertical position through one of two backends, chosen once from the API level.
 * On KitKat and later it uses the view's ViewPropertyAnimator and animates the y property; on
 * older releases it uses an ObjectAnimator on translationY. Each setter forwards to whichever
 * backend exists and returns this, so calls can be chained before start().
 */
package com.dalredor.launcher.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CompatAnimator {

    /**
     * Set once at construction; it decides which of the two animator fields is non-null for the
     * life of the object.
     */
    private final boolean useViewPropertyAnimator = Utils.isKitKatOrLater();

    private ViewPropertyAnimator viewAnimator;
    private ObjectAnimator objectAnimator;

    /**
     * The fallback animator targets TRANSLATION_Y, and setTargetY later replaces its end value.
     */
    public CompatAnimator(View v) {
        if (useViewPropertyAnimator)
            viewAnimator = v.animate();
        else
            objectAnimator = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0);
    }

    public CompatAnimator setDuration(long duration) {
        if (useViewPropertyAnimator)
            viewAnimator.setDuration(duration);
        else
            objectAnimator.setDuration(duration);
        return this;
    }

    public CompatAnimator setStartDelay(long startDelay) {
        if (useViewPropertyAnimator)
            viewAnimator.setStartDelay(startDelay);
        else
            objectAnimator.setStartDelay(startDelay);
        return this;
    }

    public CompatAnimator setTargetY(float targetY) {
        if (useViewPropertyAnimator)
            viewAnimator.y(targetY);
        else
            objectAnimator.setFloatValues(targetY);
        return this;
    }

    public CompatAnimator addUpdateListener(ValueAnimator.AnimatorUpdateListener updateListener) {
        if (useViewPropertyAnimator)
            viewAnimator.setUpdateListener(updateListener);
        else
            objectAnimator.addUpdateListener(updateListener);
        return this;
    }

    /**
     * A ViewPropertyAnimator starts by itself once its properties are set, so only the
     * ObjectAnimator path needs an explicit start.
     */
    public void start() {
        if (!useViewPropertyAnimator)
            objectAnimator.start();
    }
}
