/*
 * Pairs an existing framebuffer id with an existing texture id; it creates and deletes neither.
 * attach binds the framebuffer, attaches the texture as its colour target and logs when the result
 * is incomplete. detach restores the default bindings, so every attach should be followed by
 * detach.
 */
package com.camera.android.engine.video.surface.gl;

import android.opengl.GLES20;
import android.util.Log;

public class FrameSource {
    private final static String TAG = FrameSource.class.getSimpleName();
    private int framebufferId;
    private int textureId;
    private int width;
    private int height;

    public FrameSource(int textureId, int framebufferId, int width, int height) {
        this.framebufferId = framebufferId;
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    /**
     * An incomplete framebuffer is only logged; attach still returns normally with both objects
     * bound.
     */
    public void attach() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // Reading glGetError here also clears GL's pending error flag, so later error checks
            // won't see it.
            int glError = GLES20.glGetError();
            Log.e(TAG, "FBO Fail:fbo:" + framebufferId + " fbRet:" + status + " glError:" + glError);
        }
    }

    public void detach() {
        // The texture is unbound before the framebuffer; afterwards drawing goes to the default
        // framebuffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    @Override
    public String toString() {
        return "SubFrameBuffer tex:" + getTextureId() + " fbo:" + getFramebufferId();
    }
}
