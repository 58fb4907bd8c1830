/*
 * Horizontal pass of a skin smoothing blur. It keeps a per-texel step in x, a distance
 * normalization factor and a skin flag held as 0.0 or 1.0, and writes all three as uniforms before
 * each draw. clone(), cloneFilter() and copy() all build the new instance through the
 * four-argument constructor.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

/**
 * A horizontal skin smoothing filter.
 */
public class SkinSmoothFilter extends FilterRenderer {
    public static String vertexShader = "";
    public static String fragmentShader =
            "";
    private float texelWidthOffset;
    private float distanceNormalizationFactor = 2.135f;
    /**
     * Held as a float because it reaches the shader through glUniform1f; it stays 0.0 unless the
     * constructor taking a boolean sets it.
     */
    private float isSkin = 0.0f;


    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public FilterRenderer cloneFilter() {
        return this.copy();
    }

    /**
     * This form leaves isSkin at 0.0.
     */
    public SkinSmoothFilter(float texelWidthOffset, float texelHeightOffset, float distanceNormalizationFactor) {
        super(SkinSmoothFilter.vertexShader, SkinSmoothFilter.fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        this.tag = SkinSmoothFilter.class.getSimpleName();

    }

    public SkinSmoothFilter(boolean skin, float texelWidthOffset, float texelHeightOffset, float distanceNormalizationFactor) {
        super(SkinSmoothFilter.vertexShader, SkinSmoothFilter.fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        // true becomes 1.0f, false 0.0f.
        this.isSkin = skin ? 1.0f : 0.0f;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        this.tag = SkinSmoothFilter.class.getSimpleName();

    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform1f(getHandle("isSkin"), isSkin);
        GLES20.glUniform1f(getHandle("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), distanceNormalizationFactor);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (flipped) {
        }
    }

    public SkinSmoothFilter copy() {
        // Comparing isSkin with 1.0 turns the float back into the boolean the constructor takes;
        // only the x step is carried over.
        return new SkinSmoothFilter(isSkin == 1.0, texelWidthOffset, 0f, distanceNormalizationFactor);
    }
}
