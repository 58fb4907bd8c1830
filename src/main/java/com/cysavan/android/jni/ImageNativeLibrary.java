package com.cysavan.android.jni;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Bitmap operations and texture upload. The instance holds its own copy of the bitmap, so the
 * caller may recycle the one it passed in.
 */
public class ImageNativeLibrary {
    public enum ScaleMethod { NearestNeighbour, BilinearInterpolation }

    private Bitmap bitmap;

    public ImageNativeLibrary(Bitmap source) {
        bitmap = source.copy(source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    public void scaleBitmap(int width, int height, ScaleMethod method) {
        replace(Bitmap.createScaledBitmap(bitmap, width, height, method == ScaleMethod.BilinearInterpolation));
    }

    public void rotateBitmapCw90() {
        rotate(90);
    }

    public void rotateBitmap180() {
        rotate(180);
    }

    public void rotateBitmapCcw90() {
        rotate(270);
    }

    public Bitmap getBitmapAndFree() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }

    private void rotate(float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        replace(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    private void replace(Bitmap result) {
        if (result != bitmap) {
            bitmap.recycle();
        }
        bitmap = result;
    }

    /**
     * Uploads the bitmap into a new texture, or into textureId when it is not -1, and returns the
     * texture. Must run on a GL thread.
     */
    public static int glTexImage2D(Bitmap bitmap, int textureId) {
        int[] textures = new int[1];
        if (textureId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = textureId;
        }
        return textures[0];
    }

    // The key of the hidden shader resources is not part of this project.
    public static byte[] loadFilterStringKey() {
        return null;
    }

    // The skip table of the hidden lookup tables is not part of this project.
    public static int[] loadCandyFilters() {
        return new int[0];
    }
}
