package com.camera.android.engine.video.common;

public enum CameraRotation {
    CW_0,
    CW_90,
    CW_180,
    CW_270;

    // The camera frame is landscape, so it stays landscape when turned by 90 or 270 degrees.
    public static boolean isLandscape(CameraRotation rotation) {
        return rotation == CW_90 || rotation == CW_270;
    }
}
