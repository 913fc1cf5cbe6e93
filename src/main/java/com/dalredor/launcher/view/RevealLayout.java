/*
 * Clips its children to a circle around a chosen center while an ObjectAnimator changes the
 * circle's radius through a custom Property. expand animates from the current radius to the
 * distance from the center to the farthest corner, and collapse animates it down to zero, so
 * reversing mid-animation continues from the present size. Each radius update reports progress to
 * the listener, adjusts visibility and redraws. The animator's own callbacks turn clipping on and
 * off and report start and end.
 */
package com.dalredor.launcher.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class RevealLayout extends FrameLayout implements Animator.AnimatorListener {

    /**
     * One shared default; setInterpolator replaces it only on this layout's animator.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private Point center = new Point();
    private ObjectAnimator animator;
    /**
     * Current circle radius in pixels, written through radiusProperty as the animator runs.
     */
    private int radius;
    private RevealListener listener;
    private Path clipPath = new Path();
    /**
     * animating turns clipping on in drawChild; expanding picks the direction reported to the
     * listener.
     */
    private boolean expanding, animating;

    public RevealLayout(Context context) {
        super(context);
        initAnimator();
    }

    private void initAnimator() {
        animator = new ObjectAnimator();
        animator.setTarget(this);
        animator.setProperty(radiusProperty);
        animator.addListener(this);
        animator.setDuration(500);
        animator.setInterpolator(interpolator);
    }

    public void setCenterOnScreen(int x, int y) {
        int[] locations = new int[2];
        // Subtracts the view's own screen position to turn screen coordinates into layout
        // coordinates: a touch at (500, 900) on a layout placed at (0, 200) gives center (500,
        // 700).
        this.getLocationOnScreen(locations);
        setCenter(x - locations[0], y - locations[1]);
    }

    public void setCenter(int x, int y) {
        center.set(x, y);
    }

    public void setListener(RevealListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void expand() {
        expanding = true;
        // Starting from the current radius lets an expand interrupt a collapse without jumping.
        animator.setIntValues(radius, (int) maxRadius());
        animator.start();
    }
    public void collapse() {
        expanding = false;
        animator.setIntValues(radius, 0);
        animator.start();
    }

    private int maxRadius() {
        // Distance to the farthest corner, so the circle covers the whole layout: at 1080×1920
        // with center (200, 300), legs 880 and 1620 give 1843.
        return (int) Math.hypot(Math.max(center.x, this.getWidth() - center.x), Math.max(center.y, this.getHeight() - center.y));
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drawn;
        // Clipping applies only during an animation; once it ends, children draw in full.
        if (animating) {
            int save = canvas.save();
            clipPath.reset();
            clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            drawn = super.drawChild(canvas, child, drawingTime);
            // Restoring the saved count keeps one child's clip from leaking into the next.
            canvas.restoreToCount(save);
        } else {
            drawn = super.drawChild(canvas, child, drawingTime);
        }
        return drawn;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animating = true;
        if (listener != null) listener.onRevealStart(this, expanding);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
        if (listener != null) listener.onRevealEnd(this, expanding);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled animation stops clipping but does not call onRevealEnd.
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {}

    private Property<RevealLayout, Integer> radiusProperty = new Property<RevealLayout, Integer>(int.class, "radius") {
        @Override
        public Integer get(RevealLayout revealLayout) {
            return revealLayout.radius;
        }

        @Override
        public void set(RevealLayout revealLayout, Integer radius) {
            RevealLayout.this.radius = radius;
            if (listener != null) {
                float fraction = animator.getAnimatedFraction();
                listener.onRevealProgress(revealLayout, expanding ? fraction : 1 - fraction);
            }
            // Radius zero hides the layout but keeps its space; any other value brings back only
            // an INVISIBLE layout, so GONE is left as it is.
            if (radius == 0) setVisibility(View.INVISIBLE);
            else if (getVisibility() == View.INVISIBLE) setVisibility(View.VISIBLE);
            invalidate();
        }
    };

    /**
     * Every callback defaults to doing nothing, so a subclass overrides only what it needs.
     */
    public static class RevealListener {

        /**
         * Something have changed
         *
         * @param revealLayout the invoking layout
         * @param fraction current animation completion
         *                 from 0f to 1f if expanding is true
         *                 or from 1f to 0f if expanding is false
         */
        public void onRevealProgress(RevealLayout revealLayout, float fraction) {

        }

        /**
         * Reveal animation started
         * @param revealLayout the invoking layout
         * @param expanding true if the reveal is expand or false if collapse
         */
        public void onRevealStart(RevealLayout revealLayout, boolean expanding) {

        }

        /**
         * Reveal animation finished
         * @param revealLayout the invoking layout
         * @param expanding true if the reveal is expand or false if collapse
         */
        public void onRevealEnd(RevealLayout revealLayout, boolean expanding) {

        }
    }
}
