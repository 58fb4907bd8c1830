package com.camera.android.engine.config;

/**
 * Switches of the engine and the app's run-time flags.
 */
public class AppFlags {

    public static final String PREFERENCES_NAME = "filter_preferences";

    public static final boolean ENABLE_EFFECTS = true;

    public static final boolean ENABLE_VIGNETTE = true;

    public static final boolean FACE_BEAUTY_ENABLED = true;

    public static boolean faceDetectionEnabled = false;

    /** Either one keeps the mute-capture snapshot from being shown as a still image. */
    public static boolean skipSnapshotPreview = false;

    public static boolean skipSnapshotReload = false;

    public static boolean forceFinished = false;

    public static boolean adShortCycleChecked = false;
}
