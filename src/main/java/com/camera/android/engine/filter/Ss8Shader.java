/*
 * A filter pass with a single two-component step-offset uniform. onSizeChanged sets it from the
 * output size unless fixSize was called, and onPreDraw uploads it before each draw; copies share
 * the same offset buffer.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class Ss8Shader extends FilterRenderer {
    public static String fragmentShader = "";
    private FloatBuffer singleStepOffset = FloatBuffer.wrap(new float[]{0.0025F, 0.0025F});

    @Override
    public Object clone() {
        return this.copyShader();
    }

    @Override
    public FilterRenderer copy() {
        return this.copyShader();
    }

    public Ss8Shader() {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
        this.setSingleStepOffset(this.singleStepOffset);
    }

    public Ss8Shader(FloatBuffer singleStepOffset) {
        super("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", fragmentShader);
        this.singleStepOffset = singleStepOffset;
        this.setSingleStepOffset(this.singleStepOffset);
    }

    public void setSingleStepOffset(FloatBuffer stepOffset) {
        // Writes to the current program only and leaves the field unchanged, so onPreDraw restores
        // singleStepOffset on the next draw.
        GLES20.glUniform2fv(this.getLocation("skinSingleStepOffset"), 1, stepOffset);
    }

    @Override
    public void onPreDraw() {
        GLES20.glUniform2fv(this.getLocation("skinSingleStepOffset"), 1, this.singleStepOffset);

    }

    private void updateSingleStepOffset(float width, float height) {
        // Two pixels per axis: a 1080x1920 output gives about 0.00185 and 0.00104.
        this.singleStepOffset = FloatBuffer.wrap(new float[]{2.0F / width, 2.0F / height});
        this.setSingleStepOffset(this.singleStepOffset);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (!this.sizeFixed) {
            this.updateSingleStepOffset((float) width, (float) height);
        }

    }

    public Ss8Shader copyShader() {
        FloatBuffer floatBuffer = FloatBuffer.allocate(this.singleStepOffset.capacity());
        // put advances the source buffer, so rewinding puts it back at position 0 for later
        // uploads.
        this.singleStepOffset.rewind();
        floatBuffer.put(this.singleStepOffset);
        this.singleStepOffset.rewind();
        floatBuffer.flip();
        return new Ss8Shader(this.singleStepOffset);
    }
}
