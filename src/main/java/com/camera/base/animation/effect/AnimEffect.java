/*
 * Defines four view animations, each building a fresh set of ObjectAnimators bound to the given
 * target. AnimatorBuilder plays an effect's animators together under one duration. When a property
 * gets more than two values, the values are spread evenly over that duration.
 */
package com.camera.base.animation.effect;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The view animations AnimatorBuilder plays: each gives the property animators for a target.
 */
public enum AnimEffect {
    FadeIn {
        @Override
        Animator[] animators(View target) {
            return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f)};
        }
    },
    FadeOut {
        @Override
        Animator[] animators(View target) {
            return new Animator[]{ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f)};
        }
    },
    /**
     * Four values split the run into three equal parts. Alpha is full after the first third, and
     * scale overshoots to 1.05, dips to 0.9, then settles at 1.
     */
    BounceIn {
        @Override
        Animator[] animators(View target) {
            return new Animator[]{
                    ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f, 1f, 1f),
                    ObjectAnimator.ofFloat(target, View.SCALE_X, 0.3f, 1.05f, 0.9f, 1f),
                    ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.3f, 1.05f, 0.9f, 1f)};
        }
    },
    /**
     * Alpha is already 0 at the halfway point, when scale is 0.3. The second half shrinks an
     * invisible view to 0.
     */
    ZoomOut {
        @Override
        Animator[] animators(View target) {
            return new Animator[]{
                    ObjectAnimator.ofFloat(target, View.ALPHA, 1f, 0f, 0f),
                    ObjectAnimator.ofFloat(target, View.SCALE_X, 1f, 0.3f, 0f),
                    ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f, 0.3f, 0f)};
        }
    };

    /**
     * Each call makes new animators. A target can therefore be animated again without sharing
     * state with an earlier run.
     */
    abstract Animator[] animators(View target);
}
