package com.camera.android.engine.base.util;

/**
 * Texture coordinates of the full-screen quad {-1,-1, 1,-1, -1,1, 1,1} for a bitmap upload,
 * whose first row is the top of the picture: t runs from 1 at the bottom to 0 at the top.
 */
public class TexCoords {

    public static final float[] DEFAULT = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * The coordinates that show the texture turned clockwise by the rotation, then mirrored.
     */
    public static float[] forRotation(DisplayRotation rotation, boolean flipHorizontal, boolean flipVertical) {
        // each rotation moves the corners one place further round the quad
        int[] corner = {0, 1, 2, 3};
        switch (rotation) {
            case ROTATION_90:
                corner = new int[] {1, 3, 0, 2};
                break;
            case ROTATION_180:
                corner = new int[] {3, 2, 1, 0};
                break;
            case ROTATION_270:
                corner = new int[] {2, 0, 3, 1};
                break;
            default:
                break;
        }
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = DEFAULT[corner[i] * 2];
            float y = DEFAULT[corner[i] * 2 + 1];
            coords[i * 2] = flipHorizontal ? 1.0f - x : x;
            coords[i * 2 + 1] = flipVertical ? 1.0f - y : y;
        }
        return coords;
    }
}
