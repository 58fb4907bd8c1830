/*
 * Splits a log message into 4000-character pieces and writes each with the android.util.Log method
 * matching a Logger level constant.
 */
package com.camera.base.util.log;

import android.util.Log;

/**
 * Log chunker.
 * Prints the log text in portions of at most 4000 characters
 */
class LogChunker {

    public static void printChunked(int type, String tag, String msg) {
        int maxLogSize = 4000;
        int length = msg.length();
        // Number of full pieces; the remainder goes out last, so 9000 characters print as 0-4000,
        // 4000-8000 and 8000-9000, while anything under 4000 prints once.
        int countOfSub = length / maxLogSize;
        if (countOfSub > 0){
            int index = 0;
            for (int i = 0; i < countOfSub; i++){
                printLine(type, tag, msg.substring(index, index + maxLogSize));
                index += maxLogSize;
            }
            printLine(type, tag, msg.substring(index, msg.length()));
        } else {
            printLine(type, tag, msg);
        }
    }

    private static void printLine(int type, String tag, String msg){
        // Any type outside VERBOSE to ASSERT, such as JSON, matches no case and prints nothing.
        switch (type) {
            case Logger.VERBOSE:
                Log.v(tag, msg);
                break;
            case Logger.DEBUG:
                Log.d(tag, msg);
                break;
            case Logger.INFO:
                Log.i(tag, msg);
                break;
            case Logger.WARN:
                Log.w(tag, msg);
                break;
            case Logger.ERROR:
                Log.e(tag, msg);
                break;
            case Logger.ASSERT:
                Log.wtf(tag, msg);
                break;
        }
    }

}
