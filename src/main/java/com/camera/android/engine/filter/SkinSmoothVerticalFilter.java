/*
 * Vertical pass of a skin smoothing blur, the counterpart of the horizontal filter. It keeps a
 * per-texel step in y, a distance normalization factor and a skin flag held as 0.0 or 1.0, and
 * writes all three as uniforms before each draw. clone(), cloneFilter() and copy() all build the
 * new instance through the four-argument constructor.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

/**
 * A vertical skin smoothing filter.
 */
public class SkinSmoothVerticalFilter extends FilterRenderer {
    public static String vertexShader = "";
    public static String fragmentShader =
            "";
    private float texelHeightOffset;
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
    public SkinSmoothVerticalFilter(float texelWidthOffset, float texelHeightOffset, float distanceNormalizationFactor) {
        super(SkinSmoothVerticalFilter.vertexShader, SkinSmoothVerticalFilter.fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        this.tag = SkinSmoothVerticalFilter.class.getSimpleName();

    }

    public SkinSmoothVerticalFilter(boolean skin, float texelWidthOffset, float texelHeightOffset, float distanceNormalizationFactor) {
        super(SkinSmoothVerticalFilter.vertexShader, SkinSmoothVerticalFilter.fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        // true becomes 1.0f, false 0.0f.
        this.isSkin = skin ? 1.0f : 0.0f;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        this.tag = SkinSmoothVerticalFilter.class.getSimpleName();

    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform1f(getHandle("isSkin"), isSkin);
        // The uniform names must match the ones declared in the fragment shader source; getHandle
        // looks them up by these strings.
        GLES20.glUniform1f(getHandle("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), distanceNormalizationFactor);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (flipped) {
        }
    }

    public SkinSmoothVerticalFilter copy() {
        // Only the y step is carried over, in the third argument position; 0 fills the x step.
        return new SkinSmoothVerticalFilter(isSkin == 1.0, 0, texelHeightOffset, distanceNormalizationFactor);
    }
}
