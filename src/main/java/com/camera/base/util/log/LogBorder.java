package com.camera.base.util.log;

import android.util.Log;

/**
 * Top and bottom frame lines around a JSON log block.
 */
class LogBorder {

    static void print(String tag, boolean top) {
        Log.d(tag, top ? "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
                : "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
