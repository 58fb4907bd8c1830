/*
 * A skin filter pass that keeps three uniform values: a two-component step offset, a power and an
 * on/off flag. onPreDraw uploads all three on every draw, and onSizeChanged recomputes the step
 * offset from the output size unless fixSize was called.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class Ss7Shader extends FilterRenderer {
    private int skinEnable = 1;
    private float skinPower = 0.8F;
    /**
     * The default of 0.0025 per axis is what updateSingleStepOffset gives for an 800-pixel
     * dimension.
     */
    private FloatBuffer singleStepOffset = FloatBuffer.wrap(new float[]{0.0025F, 0.0025F});

    public static String fragmentShader = "";


    @Override
    public Object clone() {
        return this.copyShader();
    }

    @Override
    public FilterRenderer copy() {
        return this.copyShader();
    }

    public Ss7Shader() {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
        this.setSingleStepOffset(this.singleStepOffset);
    }

    public Ss7Shader(FloatBuffer singleStepOffset, float skinPower, int skinEnable) {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
        this.singleStepOffset = singleStepOffset;
        this.setSingleStepOffset(this.singleStepOffset);
        this.setSkinPower(skinPower);
        this.setSkinEnable(skinEnable == 1);
    }

    public void setSkinEnable(boolean enable) {
        // Kept as int 1 or 0 because it is sent with glUniform1i.
        this.skinEnable = enable ? 1 : 0;
    }

    public void setSkinPower(float power) {
        this.skinPower = power;
    }

    public void setSingleStepOffset(FloatBuffer stepOffset) {
        // Uploads to whichever program is current without changing the field, so onPreDraw
        // overwrites it with singleStepOffset on the next draw.
        GLES20.glUniform2fv(this.getLocation("skinSingleStepOffset"), 1, stepOffset);
    }

    @Override
    public void onPreDraw() {
        GLES20.glUniform2fv(this.getLocation("skinSingleStepOffset"), 1, this.singleStepOffset);
        GLES20.glUniform1f(this.getLocation("skinPower"), this.skinPower);
        GLES20.glUniform1i(this.getLocation("skinEnable"), this.skinEnable);
    }

    private void updateSingleStepOffset(float width, float height) {
        // One step is two pixels in texture coordinates: 1280x720 gives about 0.0016 and 0.0028. A
        // zero size gives infinity rather than an exception.
        this.singleStepOffset = FloatBuffer.wrap(new float[]{2.0F / width, 2.0F / height});
        this.setSingleStepOffset(this.singleStepOffset);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (!this.sizeFixed) {
            this.updateSingleStepOffset((float) width, (float) height);
        }

    }

    public Ss7Shader copyShader() {
        FloatBuffer floatBuffer = FloatBuffer.allocate(this.singleStepOffset.capacity());
        // Rewinding after put restores position 0, which glUniform2fv reads from. The new shader
        // is handed this shader's own buffer object.
        this.singleStepOffset.rewind();
        floatBuffer.put(this.singleStepOffset);
        this.singleStepOffset.rewind();
        floatBuffer.flip();
        return new Ss7Shader(this.singleStepOffset, this.skinPower, this.skinEnable);
    }
}
