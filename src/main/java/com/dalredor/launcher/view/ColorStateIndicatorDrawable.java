/*
 * Draws a filled shape that morphs between a small circle and a larger rounded square with one
 * sharp corner, rotated 45 degrees, as a progress value moves between 0 and 1, and tints it by
 * blending two colors at the same ratio. check() drives progress toward 0 and uncheck() toward 1.
 * Each stores the starting progress and a duration scaled to the distance left, then posts
 * animationRunnable through the drawable's callback at about 16 ms steps. Each frame maps elapsed
 * time through the interpolator, rebuilds the path for the current bounds in updatePath and
 * invalidates. When time runs out, progress lands on its target and the listener hears the final
 * state.
 */
package com.dalredor.launcher.view;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class ColorStateIndicatorDrawable extends Drawable implements Animatable {

    /**
     * Alpha given to setAlpha, 0 to 255; scaleAlpha multiplies each color's own alpha by it.
     */
    private int alphaValue = 255;
    private int currentColor;

    private int pressedColor;
    private int defaultColor;

    private final Paint paint;

    /**
     * 0 is the small circle tinted pressedColor and 1 is the full-size shape tinted defaultColor;
     * check() heads to 0, uncheck() to 1.
     */
    private float progress = 0;
    /**
     * Reused on every updatePath call rather than allocated per frame; the path holds the shape
     * already rotated and moved into place.
     */
    Path path = new Path();
    RectF pathBounds = new RectF();
    Matrix matrix = new Matrix();
    /**
     * Side length of the shape at progress 0, in pixels.
     */
    private float baseSize;
    /**
     * Added to the vertical translation in updatePath, so it only shows once the path is rebuilt
     * by a bounds change or an animation frame.
     */
    private int verticalOffset;

    // state
    private boolean checked = false;
    /**
     * Target side: true means progress heads to 0, false to 1; applyProgress and notifyListener
     * both read it.
     */
    private boolean animating = false;
    /**
     * Progress when the current animation began; applyProgress interpolates from here to the
     * target.
     */
    private float startProgress;
    private long startTime;
    /**
     * check() and uncheck() reset this to a time proportional to the distance left, so a
     * half-finished animation takes about half the time.
     */
    private int animationDuration = 250;
    private Interpolator interpolator;

    private ColorStateList colorStates;
    private OnCheckStateListener listener;

    /**
     * Frame loop run through scheduleSelf, so it only advances while a Drawable.Callback is
     * attached.
     */
    private final Runnable animationRunnable = new Runnable() {
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            // progress is linear from 0 to 1
            long timeElapsed = currentTime - startTime;
            // Example: with duration 250 and 100 ms elapsed, the linear value is 0.4; the
            // accelerate-decelerate curve then reshapes it before applyProgress maps it between
            // startProgress and the target.
            if (timeElapsed < animationDuration) {
                float linearProgress = (float) timeElapsed / (float) animationDuration;
                float interpolatedProgress = interpolator.getInterpolation(linearProgress);
                // Schedule next frames
                scheduleSelf(animationRunnable, currentTime + 16);
                // The next frame is queued 16 ms after now, before this one is applied.
                applyProgress(interpolatedProgress);
            } else {
                // Applying exactly 1 lands progress on the target however far the last frame got,
                // and only then is the listener told.
                unscheduleSelf(animationRunnable);
                animating = false;
                applyProgress(1);
                notifyListener();
            }
        }
    };

    /**
     * colorStates must be non-null: setColorStates, the pressed lookup and isStateful all
     * dereference it.
     */
    public ColorStateIndicatorDrawable(ColorStateList colorStates, int baseSize) {
        setColorStates(colorStates);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        interpolator = new AccelerateDecelerateInterpolator();
        this.baseSize = baseSize;

        // Color for an enabled and pressed state, or the list default when nothing matches; this
        // is the tint at progress 0.
        pressedColor = colorStates.getColorForState(
        new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
        colorStates.getDefaultColor());
        defaultColor = colorStates.getDefaultColor();
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Both calls run before their results are combined, so the color still updates when the
        // superclass already reports a change.
        boolean superChanged =  super.setState(stateSet);
        boolean colorChanged = updateColorForState(stateSet);
        return colorChanged || superChanged;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private boolean updateColorForState(int[] stateSet) {
        // Falls back to the current color when no entry matches, so an unmatched state leaves the
        // color alone and returns false.
        int newColor = colorStates.getColorForState(stateSet, currentColor);
        if (newColor != currentColor) {
            currentColor = newColor;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(currentColor);
        int alpha = Color.alpha(currentColor);
        paint.setAlpha(scaleAlpha(alpha));
        drawPath(canvas, paint);
    }

    public void setColorStates(ColorStateList colorStates) {
        this.colorStates = colorStates;
        this.currentColor = colorStates.getDefaultColor();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alphaValue = alpha;
        invalidateSelf();
    }

    /**
     * Fast divide by 255: alphaValue 255 becomes 256, so full alpha passes a color's alpha
     * unchanged; alphaValue 128 becomes 129, so color alpha 200 gives 129*200>>8 = 100.
     */
    int scaleAlpha(int alpha) {
        return (alphaValue + (alphaValue >> 7)) * alpha >> 8;
    }

    @Override
    public int getAlpha() {
        return alphaValue;
    }


    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    /**
     * Replaces the two ends of the blend; it has no invalidate, so it shows on the next draw.
     */
    public void setColors(int checkedColor, int uncheckedColor) {
        pressedColor = checkedColor;
        defaultColor = uncheckedColor;
    }

    @Override
    public boolean isStateful() {
        return colorStates.isStateful() || super.isStateful();
    }

    /**
     * Color comes from blending the two ends at the current progress, with its alpha scaled by the
     * setAlpha value. Nothing is drawn while the path is empty, as it is before the first bounds
     * change.
     */
    void drawPath(Canvas canvas, Paint paint) {
        if (!path.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            int color = blendColors(defaultColor, pressedColor, progress);
            paint.setColor(color);
            paint.setAlpha(scaleAlpha(Color.alpha(color)));
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    /**
     * Example with bounds 0,0,100,100, baseSize 20 and progress 0.5: bSize 100, size 60, rRad 30,
     * lRad 15. The 60x60 rect is rotated -45 degrees about its center, moved right by 20 to center
     * it and down by (100-60)*0.5 = 20 plus verticalOffset.
     */
    private void updatePath(Rect bounds) {
        // Local vars
        float progress = this.progress;
        Path path = this.path;
        RectF pathBounds = this.pathBounds;
        Matrix matrix = this.matrix;

        path.reset();

        // The shape grows from baseSize at progress 0 to the shorter side of the bounds at
        // progress 1.
        int bSize = Math.min(bounds.width(), bounds.height());
        float size = baseSize + progress * (bSize - baseSize);

        float rRad = size / 2f;
        float lRad = rRad * (1f - progress);

        // Radii come in corner pairs: top-left, top-right, bottom-right, bottom-left. Only
        // bottom-left shrinks, so the shape is a circle at progress 0 and has a sharp corner at 1.
        float[] radii = {rRad, rRad, rRad, rRad, rRad, rRad, lRad, lRad};
        pathBounds.set(bounds.left, bounds.top, bounds.left + size, bounds.top + size);
        path.addRoundRect(pathBounds, radii, Path.Direction.CCW);
        matrix.reset();
        // The pivot is the square's center before translation, so the rotation turns the shape in
        // place.
        matrix.postRotate(-45, bounds.left + rRad, rRad + bounds.top);
        matrix.postTranslate((bounds.width() - size) / 2, 0);
        // At progress 0 the shape sits (bottom - size) lower; at 1 only verticalOffset is left.
        matrix.postTranslate(0, (bounds.bottom - size) * (1 - progress) + verticalOffset);
        path.transform(matrix);
    }

    private void applyProgress(float progress) {
        // Maps the animation fraction from startProgress to the target, which is 0 when checked
        // and 1 when not. Example: checking from 0.4 at fraction 0.5 gives 0.5*(0-0.4)+0.4 = 0.2.
        this.progress = progress * ((checked ? 0 : 1) - startProgress) + startProgress;
        updatePath(getBounds());
        invalidateSelf();
    }

    /**
     * ratio weights color1: 1 returns color1 and 0 returns color2. Channels are truncated, so
     * ratio 0.25 between alphas 255 and 0 gives 63.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * Drops any frame already queued so only one animation runs; the new one starts from wherever
     * progress is now.
     */
    public void uncheck() {
        unscheduleSelf(animationRunnable);
        checked = false;
        if (progress < 1f) {
            animating = true;
            startProgress = progress;
            // Time scales with the distance left to 1: from 0.4 it is 150 ms, from 0 the full 250.
            animationDuration = (int) ( (1f - progress) * 250);
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(animationRunnable, startTime + 16);
        } else notifyListener();
    }

    /**
     * Mirrors uncheck but heads to 0. When progress is already 0, the listener is told at once and
     * no frame is queued.
     */
    public void check() {
        checked = true;
        unscheduleSelf(animationRunnable);
        if (progress > 0f) {
            animating = true;
            startProgress = progress;
            // Equals progress times 250 up to rounding: from 0.4 it is 250 - 150 = 100 ms.
            animationDuration = 250 - (int) ( (1f - progress) * 250);
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(animationRunnable, startTime + 16);
        } else notifyListener();
    }

    /**
     * Reports the state the drawable ends in rather than a change, so calling check() again once
     * settled reports onChecked again.
     */
    private void notifyListener() {
        if (listener == null) return;
        if (checked) listener.onChecked();
        else listener.onUnchecked();
    }

    @Override
    public void start() {}

    /**
     * Halts the frame loop where it is: progress keeps its last value and the listener is not
     * notified.
     */
    @Override
    public void stop() {
        unscheduleSelf(animationRunnable);
        animating = false;
    }

    @Override
    public boolean isRunning() {
        return animating;
    }

    /**
     * Called once a check or uncheck settles, either at the end of the animation or at once when
     * there is nothing to move.
     */
    public interface OnCheckStateListener {
        public void onChecked();
        public void onUnchecked();
    }
}
