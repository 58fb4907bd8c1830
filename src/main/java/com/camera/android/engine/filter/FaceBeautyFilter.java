/*
 * Face-region beauty pass: it holds a circle given by a center in texture coordinates, a radius
 * and an aspect ratio, plus a scale, a balance, a cheek value and an on/off flag. All of these go
 * to the shader as uniforms before each draw, together with a flip flag. init() mirrors the center
 * vertically to match the flipped state before the base init runs. The setters only change fields,
 * so new values reach the shader on the next draw.
 */
package com.camera.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * A face beauty filter.
 */
public class FaceBeautyFilter extends FilterRenderer {
    public static String fragmentShader =
            "";
    private float aspectRatio;
    /**
     * Kept as passed in; copy() gives its copy a new PointF.
     */
    private PointF center;
    private float radius;
    private float scale;

    private float balance;
    private float cheekValue;
    private boolean apply;
    /**
     * Flip state already applied to center.y; it starts false, so the first init() with flipped
     * true mirrors the center.
     */
    private boolean centerFlipped;

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setCheekValue(float cheek) {
        this.cheekValue = cheek;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public FilterRenderer cloneFilter() {
        return this.copy();
    }

    public FaceBeautyFilter() {
        // Everything zero, the center at the origin and apply off.
        this(0, new PointF(0, 0), 0, 0, 0, 0, false);
    }

    public FaceBeautyFilter(float aspectRatio, PointF center, float radius, float scale, float balance, float cheekValue, boolean apply) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentShader);
        this.aspectRatio = aspectRatio;
        this.center = center;
        this.radius = radius;
        this.scale = scale;

        this.balance = balance;
        this.cheekValue = cheekValue;
        this.apply = apply;
    }

    @Override
    public void init() {
        // This mutates the shared center only when flipped differs from the state already applied,
        // so a second init leaves it in place.
        if (flipped != centerFlipped) {
            // Example: center.y 0.3 becomes 0.7, and mirroring again returns 0.3.
            center.y = 1.0f - center.y;
            centerFlipped = flipped;
        }
        super.init();
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    @Override
    protected void onPreDraw() {
        GLES20.glUniform1f(getHandle("aspectRatio"), aspectRatio);
        GLES20.glUniform2f(getHandle("center"), center.x, center.y);
        GLES20.glUniform1f(getHandle("radius"), radius);
        GLES20.glUniform1f(getHandle("scale"), scale);

        GLES20.glUniform1f(getHandle("balance"), balance);
        GLES20.glUniform1f(getHandle("cheekValue"), cheekValue);

        // The boolean goes to the shader as the integer 1 or 0.
        GLES20.glUniform1i(getHandle("apply"), apply ? 1 : 0);
        // Inverted: the shader's flip is 1 when the filter is not flipped and 0 when it is.
        GLES20.glUniform1i(getHandle("flip"), flipped ? 0 : 1);
    }

    public FaceBeautyFilter copy() {
        // A new PointF is made so that init() on the copy does not move this filter's center.
        return new FaceBeautyFilter(aspectRatio, new PointF(center.x, center.y), radius, scale, balance, cheekValue, apply);
    }
}
