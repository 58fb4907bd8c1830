/*
 * Process-wide recording settings, counters and a full-screen quad, held in static fields so any
 * class reads them without an instance.
 */
package com.camera.android.engine.video.common;

import android.os.Environment;

import com.camera.android.engine.base.util.DeviceInfo;

public class EncoderConfig {
    public static int fps = 30;
    // MediaCodec with an input Surface and MediaMuxer need API 18.
    public static boolean useHwEncoder = isHwEncodeSupported();
    public static int recordMode = 0;
    public static int recordOption = 0;
    // seconds
    public static long REC_TIME = 60;
    public static Boolean encoderMultiThread = null;
    public static boolean verboseLog = false;

    public static int audioSampleRate = 44100;
    public static int audioChannels = 1;
    public static boolean AUDIO_THREAD_ENABLED = true;
    public static boolean GL_THREAD_MODE = false;
    public static int BUFFER_COUNT = 1;
    /**
     * Resolved once, when the class is first loaded, to the shared public Movies directory.
     */
    public static String OUTPUT_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();

    /**
     * Bottom-left, bottom-right, top-left, top-right: the order a triangle strip needs to cover
     * clip space from -1 to 1.
     */
    public static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static int NULL_FRAME_COUNT;
    public static int ENCODED_FRAME_STAT;
    public static int SKIPPED_FRAME_STAT;

    /**
     * Decided by DeviceInfo.hasApi18Support alone; useHwEncoder copies this value when the class
     * loads.
     */
    public static boolean isHwEncodeSupported() {
        return DeviceInfo.hasApi18Support();
    }

    public static boolean isAudioEnabled() {
        return AUDIO_THREAD_ENABLED;
    }
}
