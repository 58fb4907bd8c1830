/*
 * Collects an effect, a duration, a start delay, an optional interpolator and a listener. playOn
 * then wraps the effect's animators in one AnimatorSet and starts it at once. The setters only
 * store values, so they can be called in any order before playOn.
 */
package com.camera.base.animation.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Chained set-up of an AnimEffect on a view: with(effect).duration(ms).delay(ms)
 * .withListener(listener).playOn(view).
 */
public class AnimatorBuilder {

    private final AnimEffect effect;
    /**
     * Duration in milliseconds. AnimatorSet.setDuration applies it to every child animator, so all
     * properties of the effect end together.
     */
    private long duration = 1000;
    private long delay = 0;
    /**
     * When null, the animators keep their own default interpolator.
     */
    private Interpolator interpolator;
    private Animator.AnimatorListener listener;

    private AnimatorBuilder(AnimEffect effect) {
        this.effect = effect;
    }

    public static AnimatorBuilder with(AnimEffect effect) {
        return new AnimatorBuilder(effect);
    }

    public AnimatorBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimatorBuilder delay(long delay) {
        this.delay = delay;
        return this;
    }

    public AnimatorBuilder interpolate(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public AnimatorBuilder withListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call builds and starts a new set, so one builder can play the same effect on several
     * views. The set is returned so the caller can cancel it. The listener hears the whole set's
     * start and end, not each property.
     */
    public AnimatorSet playOn(View target) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(effect.animators(target));
        set.setDuration(duration);
        set.setStartDelay(delay);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
        return set;
    }
}
