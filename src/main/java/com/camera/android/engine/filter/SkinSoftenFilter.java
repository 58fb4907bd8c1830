/*
 * Blend pass that reads the frame together with a second texture. Its vertex shader passes a
 * second coordinate set, inputTextureCoordinate2, through to the fragment shader as
 * textureCoordinate2. onPreDraw(int) binds the given texture to unit 1 as inputImageTexture2 and
 * writes the skin flag, skin power and intensity. The apply flag is stored as 1 or 0 and read back
 * by isApply(); other values reach the shader on the next draw after a setter changes them.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

/**
 * A skin softening filter that uses a second input texture.
 */
public class SkinSoftenFilter extends FilterRenderer {
    public static String fragmentShader =
            "";
    /**
     * 1 means on and 0 off; copy() passes this int form straight to the constructor.
     */
    private int apply = 1;
    private float isSkin = 0.0f;
    /**
     * These initial values remain only with the no-argument constructor.
     */
    private float skinPower = 0.88f;
    private float intensity = 1.0f;

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public FilterRenderer cloneFilter() {
        return this.copy();
    }

    public SkinSoftenFilter() {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", fragmentShader);
        // This form keeps the field initial values: apply 1, isSkin 0.0, skinPower 0.88, intensity
        // 1.0.
        this.tag = SkinSoftenFilter.class.getSimpleName();
    }

    public SkinSoftenFilter(int apply, boolean skin, float skinPower, float intensity) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", fragmentShader);
        this.apply = apply;
        this.isSkin = skin ? 1.0f : 0.0f;
        this.skinPower = skinPower;
        this.intensity = intensity;
        this.tag = SkinSoftenFilter.class.getSimpleName();
    }


    @Override
    protected void onPreDraw(int textureId) {
        // The uniforms are set here rather than in the no-argument onPreDraw(), so they take effect
        // only when a second texture is bound.
        GLES20.glUniform1f(getHandle("isSkin"), isSkin);
        GLES20.glUniform1f(getHandle("skinPower"), skinPower);
        GLES20.glUniform1f(getHandle("intensity"), intensity);

        // Set the texture index to the texture passed into here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Binding on unit 1 and setting inputImageTexture2 to 1 keeps the sampler and the bound
        // texture on the same unit; unit 1 is still the active unit when this method returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(getHandle("inputImageTexture2"), 1);
    }

    public void setApply(boolean apply) {
        // true stores 1, false stores 0.
        this.apply = apply ? 1 : 0;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public boolean isApply() {
        // Any value other than 1 reads as off.
        return this.apply == 1 ? true : false;
    }

    public SkinSoftenFilter copy() {
        // clone() and cloneFilter() both delegate here.
        return new SkinSoftenFilter(apply, isSkin == 1.0, skinPower, intensity);
    }
}
