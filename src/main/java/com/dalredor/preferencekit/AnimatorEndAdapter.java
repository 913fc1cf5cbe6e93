package com.dalredor.preferencekit;

import android.animation.Animator;

/**
 * Animator listener for callers that only care about the end of an animation.
 */
abstract class AnimatorEndAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animator animation);

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
