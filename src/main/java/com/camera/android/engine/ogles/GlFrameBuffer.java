/*
 * Wraps one GL framebuffer whose colour attachment is a single RGBA texture, so a scene can be
 * drawn off screen and then sampled by texture id or read back as a Bitmap. setSize builds both
 * objects and must run before bind, getTextureId or toBitmap give anything useful. release deletes
 * both objects and zeroes the ids, which is what isReleased checks.
 */
package com.camera.android.engine.ogles;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A framebuffer object drawing into one RGBA texture. Every call needs the GL thread.
 */
public class GlFrameBuffer {

    /**
     * Zero means no framebuffer exists; GL reserves name 0 for the default framebuffer, so a
     * generated one is never 0.
     */
    private int frameBufferId;
    private int textureId;
    private int width;
    private int height;

    /**
     * (Re)creates the framebuffer and texture at the given size; the same size keeps them.
     */
    public void setSize(int width, int height) {
        // A live buffer at the same size is kept. Every other case, including the first call,
        // frees the old objects and builds new ones.
        if (!isReleased() && width == this.width && height == this.height) {
            return;
        }
        release();
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Passing null reserves width*height*4 bytes without filling them, so the contents are
        // undefined until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        // Unbinding both leaves later draws on the default framebuffer until bind is called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    /** True until setSize has made the framebuffer, and after release. */
    public boolean isReleased() {
        return frameBufferId == 0;
    }

    public void release() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        }
        frameBufferId = 0;
        textureId = 0;
    }

    /**
     * Reads the drawn picture, upright; with forceSquare only its centre square.
     */
    public Bitmap toBitmap(int quality, boolean highQuality, boolean forceSquare) {
        // Four bytes per pixel, matching ARGB_8888; for 1280x720 that is 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        bind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(pixels);
        // With forceSquare the crop side is the shorter dimension: 1280x720 gives a 720x720 square
        // taken from x=(1280-720)/2=280, y=0.
        int cropWidth = forceSquare ? Math.min(width, height) : width;
        int cropHeight = forceSquare ? cropWidth : height;
        // GL rows run from the bottom up
        Matrix flip = new Matrix();
        flip.preScale(1.0f, -1.0f);
        Bitmap result = Bitmap.createBitmap(raw, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, flip, true);
        // createBitmap can hand back its source unchanged, so raw is recycled only when a separate
        // bitmap was made.
        if (result != raw) {
            raw.recycle();
        }
        return result;
    }
}
