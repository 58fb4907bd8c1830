package com.camera.android.engine.base.util;

/**
 * Clockwise rotation of a texture as it is shown.
 */
public enum DisplayRotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Any other angle than 90, 180 or 270 gives NORMAL.
     */
    public static DisplayRotation fromDegrees(int degrees) {
        switch (degrees) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }

    /**
     * A landscape camera frame turned by 0 or 180 degrees is stored upright (height by width).
     */
    public static boolean isPortrait(DisplayRotation rotation) {
        return rotation == NORMAL || rotation == ROTATION_180;
    }
}
