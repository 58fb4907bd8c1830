/*
 * How a recording ends: CANCEL makes VideoEncoderCore delete the output file, FINISH keeps it.
 */
package com.camera.android.engine.video.common;

public enum StopMode {
    FINISH,
    CANCEL
}
