/*
 * Bilateral blur pass on the FilterRenderer base. It stores a per-texel step in x and in y and a
 * distance normalization factor, and before each draw writes them into shader uniforms of the same
 * names. clone(), cloneFilter() and copy() all produce a new instance built from these three
 * values.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

/**
 * A bilateral blur filter.
 */
public class BilateralBlurFilter extends FilterRenderer {

    public static String vertexShader="";
    public static String fragmentShader=
            "";
    private float texelWidthOffset;
    private float texelHeightOffset;
    /**
     * The 2.135 initial value is replaced by the constructor.
     */
    private float distanceNormalizationFactor = 2.135f;

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public FilterRenderer cloneFilter() {
        return this.copy();
    }

    public BilateralBlurFilter(float texelWidthOffset, float texelHeightOffset, float distanceNormalizationFactor) {
        super(BilateralBlurFilter.vertexShader, BilateralBlurFilter.fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        this.texelHeightOffset = texelHeightOffset;
        this.distanceNormalizationFactor = distanceNormalizationFactor;
        this.tag = BilateralBlurFilter.class.getSimpleName();

    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // Runs after the base hook; the strings given to getHandle are the uniform names looked up
        // in the shader program.
        GLES20.glUniform1f(getHandle("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getHandle("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getHandle("distanceNormalizationFactor"), distanceNormalizationFactor);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (flipped) {
        }
    }


    public BilateralBlurFilter copy() {
        // clone() and cloneFilter() both delegate here.
        return new BilateralBlurFilter(texelWidthOffset, texelHeightOffset, distanceNormalizationFactor);
    }
}
