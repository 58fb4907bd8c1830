/*
 * Owns a set of engine skin filters: a softening base effect, two smoothing passes built with
 * different offset pairs, and a face-beauty pass that is created only when the app flag is on.
 * Callers switch and scale the base effect through setEnabled and setIntensity, and read the
 * filters through the getters. Callers must call release to destroy the filters. After release
 * every getter returns null, and the setters only store their values.
 */
package com.camera.android.filter.model;

import com.camera.android.engine.config.AppFlags;
import com.camera.android.engine.filter.FaceBeautyFilter;
import com.camera.android.engine.filter.SkinSmoothFilter;
import com.camera.android.engine.filter.SkinSmoothVerticalFilter;
import com.camera.android.engine.filter.SkinSoftenFilter;

public class FilterEffects {
    private SkinSoftenFilter baseEffect = new SkinSoftenFilter();
    private SkinSmoothFilter blurEffect;
    private SkinSmoothVerticalFilter glowEffect;
    private FaceBeautyFilter vignetteEffect;

    private  boolean enabled;
    private float intensity;

    private boolean flagEnabled;
    private float strength;

    public FilterEffects() {
        // The fields still hold Java defaults here (enabled false, intensity 0), so the base
        // effect starts unapplied until setEnabled is called.
        baseEffect.setApply(enabled);
        baseEffect.setIntensity(intensity);
        baseEffect.setActive(true);

        blurEffect = new SkinSmoothFilter(0.003f, 0, 2.135f);
        blurEffect.setActive(true);

        glowEffect = new SkinSmoothVerticalFilter(0, 0.004f, 2.135f);
        glowEffect.setActive(true);

        if (AppFlags.FACE_BEAUTY_ENABLED) {
            vignetteEffect = new FaceBeautyFilter();
            vignetteEffect.setApply(flagEnabled);
            // strength is still 0 here, so both values start at 0. With a strength of 100, the
            // scale would be 100*5/100*0.25 = 1.25 and the cheek value 2.5.
            vignetteEffect.setScale(strength * 5.0f / 100f * 0.25f);
            vignetteEffect.setCheekValue(strength * 5.0f / 100f * 0.5f);
        }
    }

    /**
     * Each filter is destroyed once and then set to null, so a second call to release does
     * nothing.
     */
    public void release() {
        if (baseEffect != null) {
            baseEffect.destroy();
            baseEffect = null;
        }

        if (blurEffect != null) {
            blurEffect.destroy();
            blurEffect = null;
        }

        if (glowEffect != null) {
            glowEffect.destroy();
            glowEffect = null;
        }

        if (vignetteEffect != null) {
            vignetteEffect.destroy();
            vignetteEffect = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (baseEffect != null) {
            baseEffect.setApply(enabled);
        }
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        if (baseEffect != null) {
            baseEffect.setIntensity(intensity);
        }
    }

    public SkinSoftenFilter getBaseEffect() {
        return baseEffect;
    }

    public SkinSmoothFilter getBlurEffect() {
        return blurEffect;
    }

    public SkinSmoothVerticalFilter getGlowEffect() {
        return glowEffect;
    }

    public FaceBeautyFilter getVignetteEffect() {
        return vignetteEffect;
    }
}
