package com.camera.base.animation.interpolator;

import android.view.animation.Interpolator;

/**
 * Overshoots the target and settles on it in a few damped swings, like a released spring.
 */
public class SpringInterpolator implements Interpolator {

    private static final float FACTOR = 0.4f;

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - FACTOR / 4) * (2 * Math.PI) / FACTOR) + 1);
    }
}
