/*
 * Holds a colour theme and a ValueAnimator whose frame values go to every ColorTarget registered
 * in viewColors, keyed by View. Theme supplies an opaque primary colour and a translucent variant.
 * The update listener stores each frame's colour in currentColor and fans it out through
 * applyColor. release empties and nulls the collections, after which applyColor does nothing.
 */
package com.camera.base.analytics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ColorAnimator {
    /**
     * Each translucent colour repeats its theme's RGB with a lower alpha byte; ERROR uses plain
     * red for both.
     */
    public enum Theme {
        CAMERA {
            @Override
            @ColorInt
            public int getPrimaryColor() {
                return 0xff55c0bb;
            }

            @Override
            @ColorInt
            public int getTranslucentColor() {
                return 0x9055c0bb;
            }
        },
        BEAUTY {
            @Override
            @ColorInt
            public int getPrimaryColor() {
                return 0xfff7a8a8;
            }

            @Override
            @ColorInt
            public int getTranslucentColor() {
                return 0x90f7a8a8;
            }
        },
        VIDEO {
            @Override
            @ColorInt
            public int getPrimaryColor() {
                return 0xffb892d0;
            }

            @Override
            @ColorInt
            public int getTranslucentColor() {
                return 0x90b892d0;
            }
        },
        ERROR {
            @Override
            public int getPrimaryColor() {
                return Color.RED;
            }

            @Override
            public int getTranslucentColor() {
                return Color.RED;
            }
        };

        @ColorInt
        public abstract int getPrimaryColor();
        @ColorInt
        public abstract int getTranslucentColor();

    }

    @ColorInt private int currentColor;
    private ValueAnimator animator;
    /**
     * Read only in initialize, so changing it afterwards does not change the animator's duration.
     */
    private int duration = 500;
    private Theme theme = Theme.CAMERA;

    private ArrayList<Object> pendingObjects;
    private ArrayList<Object> tempObjects;

    private HashMap<View, ColorTarget> viewColors;

    public ColorAnimator(Context context) {
        initialize(context, Theme.CAMERA);
    }

    private void initialize(Context context, @NonNull Theme theme) {
        pendingObjects = new ArrayList<Object>();
        tempObjects = new ArrayList<Object>();

        viewColors = new HashMap<View, ColorTarget>();

        animator = new ValueAnimator();
        animator.setDuration(duration);
        // updateListener is a field initializer, which Java runs before the constructor body, so
        // it is already set when attached here.
        animator.addUpdateListener(updateListener);
        setTheme(theme);
        currentColor = theme.getPrimaryColor();
    }

    public void setTheme(@NonNull Theme theme) {
        // A null argument falls back to ERROR instead of being stored, so theme is never null
        // after this call.
        this.theme = theme != null ? theme : Theme.ERROR;
    }

    public int getThemeColor() {
        return this.theme != null ? this.theme.getPrimaryColor() : Theme.ERROR.getPrimaryColor();
    }

    public void release() {
        if (tempObjects != null) {
            tempObjects.clear();
            tempObjects = null;
        }

        if (pendingObjects != null) {
            pendingObjects.clear();
            pendingObjects = null;
        }

        if (viewColors != null) {
            // Each target gets its own release before the map is cleared and dropped.
            for (Map.Entry<View, ColorTarget> entry : viewColors.entrySet()) {
                entry.getValue().release();
            }
            viewColors.clear();
            viewColors = null;
        }
    }

    public void applyColor(@ColorInt int color) {
        if (viewColors != null) {
            for (Map.Entry<View, ColorTarget> entry : viewColors.entrySet()) {
                applyColorToTarget(entry.getValue(), color);
            }
        }
    }

    private void applyColorToTarget(ColorTarget t, @ColorInt int color) {
        if (t != null) {
            t.setColor(color);
        }
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The cast assumes the animator produces Integer values; any other value type throws
            // ClassCastException here.
            int c = (Integer) animation.getAnimatedValue();
            currentColor = c;
            applyColor(c);
        }
    };

    /**
     * Anything that can take an animated colour and later free its resources; applyColorToTarget
     * skips null entries.
     */
    private interface ColorTarget {

        void release();

        void setColor(int color);
    }

}
