package com.camera.android.engine.base.util;

import android.os.Process;
import android.util.Log;

/**
 * Raises the calling thread to the display priority, as GL threads need.
 */
public class ThreadPriority {

    public static void apply(String tag) {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        } catch (RuntimeException e) {
            Log.w(tag, "setThreadPriority failed: " + e.getLocalizedMessage());
        }
    }
}
