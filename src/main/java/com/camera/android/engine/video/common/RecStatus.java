/*
 * Recording stages in order, from off through setup to the loop and end; getValue gives the
 * position.
 */
package com.camera.android.engine.video.common;

public enum RecStatus {
    RECORDING_OFF,
    SIGNAL_START,
    INIT_CALLED,
    INIT_CALLED_HW_READY,
    INIT_DONE_AND_TIMER_NOT_SET,
    INIT_DONE_AND_TIMER_SET,
    RECORDING_IN_LOOP,
    SIGNAL_END;

    public int getValue() {
        return ordinal();
    }
}
