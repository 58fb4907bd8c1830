package com.camera.base.util.log;

import android.os.Looper;
import android.util.Log;

/**
 * <p/>
 * Simple Logger class for convenient logging.
 * Aware of UI/BG threads, has different levels and a special
 * one for JSON, turned on and off by call.
 * <p/>
 * Call the same like for Log Object, only without spacing for Tag.
 * First Parameter is tag - tag of log message. If null then the calling file name is used
 */

public class Logger {

    static final int VERBOSE = 1;
    static final int DEBUG = 2;
    static final int INFO = 3;
    static final int WARN = 4;
    static final int ERROR = 5;
    static final int ASSERT = 6;
    /**
     * JSON is not printed through LogChunker. log routes it to JsonLogger.
     */
    static final int JSON = 7;

    private static boolean enabled = true;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * Line separator util
     */
    public static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Verbose log message
     */
    public static void verbose(Object message) {
        log(VERBOSE, null, message);
    }

    /**
     * Debug log message
     */
    public static void debug(Object message) {
        log(DEBUG, null, message);
    }

    public static void log(Object message) {
        log(DEBUG, null, message);
    }

    public static void trace(Object message) {
        log(DEBUG, null, message);
    }

    public static void logMessage(Object message) {
        log(DEBUG, null, message);
    }

    public static void log(String tag, Object message) {
        log(DEBUG, tag, message);
    }

    public static void logTagged(String tag, Object message) {
        log(DEBUG, tag, message);
    }

    public static void logWithTag(String tag, Object message) {
        log(DEBUG, tag, message);
    }

    /**
     * Info log message
     */
    public static void infoExecute(){
        log(INFO, null, "execute");
    }

    public static void logCall(){
        log(INFO, null, "execute");
    }

    /**
     * Info log message
     */
    public static void info(Object message) {
        log(INFO, null, message);
    }

    /**
     * Info log message
     */
    public static void info(String tag, Object... messages) {
        log(INFO, tag, messages);
    }

    /**
     * Warn log message
     */
    public static void warn(Object message) {
        log(WARN, null, message);
    }

    /**
     * Warn log message
     */
    public static void warn(String tag, Object... messages) {
        log(WARN, tag, messages);
    }

    /**
     * Error log message
     */
    public static void errorExecute(){
        log(ERROR, null, "execute");
    }

    /**
     * Error log message
     */
    public static void error(Object message) {
        log(ERROR, null, message);
    }

    public static void e(Object message) {
        log(ERROR, null, message);
    }

    public static void logFailure(Object message) {
        log(ERROR, null, message);
    }

    /**
     * Error log message
     */
    public static void error(String tag, Object... messages) {
        log(ERROR, tag, messages);
    }

    public static void logStackTrace(){
        if (enabled)
            Log.w("StackTrace", "Message", new Exception("StackTrace"));
    }

    /**
     * Main logging call
     */
    private static void log(final int level, final String tag, final Object... messages) {
        if (!enabled)
            return;

        // The tuple is {tag, message, description}. For the chunked levels the description is
        // prefixed to the message. For JSON the two are passed separately so only the message is
        // parsed.
        String[] logTuple = buildLogInfo(tag, messages);
        String mTag = logTuple[0];
        String mMessage = logTuple[1];
        String mDescription = logTuple[2];

        switch (level) {
            case VERBOSE:
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
            case ASSERT:
                LogChunker.printChunked(level, mTag, mDescription + mMessage);
                break;
            case JSON:
                JsonLogger.printJson(mTag, mMessage, mDescription);
                break;
        }
    }

    /**
     * Builds string information about tag, message, method, line number, thread
     * First 5 elements of stacktrace omitted to provide no Log.java / Logger.java info
     *
     */
    private static String[] buildLogInfo(final String tag, final Object... messages){
        StackTraceElement[] cachedStackTrace = Thread.currentThread().getStackTrace();
        // Index 5 assumes exactly one public Logger method between the caller and log. The chain
        // is caller, public method, log, buildLogInfo, then getStackTrace and the platform's own
        // frames. Adding or removing a wrapper layer shifts this index and reports the wrong
        // caller. A JVM host (Robolectric) shows two frames fewer, so a thread's run() may be the last.
        int callerIndex = Math.min(5, cachedStackTrace.length - 1);
        String callingClass = cachedStackTrace[callerIndex].getFileName();
        String callingMethod = cachedStackTrace[callerIndex].getMethodName();
        int callingLine = cachedStackTrace[callerIndex].getLineNumber();
        // Capitalises the first letter. For example, "onCreate" becomes "OnCreate".
        callingMethod = callingMethod.substring(0, 1).toUpperCase() + callingMethod.substring(1);

        // This is true only when running on the main looper's thread, and it tags UI-thread calls
        // in the output.
        boolean isInUI = (Thread.currentThread() == Looper.getMainLooper().getThread());

        return new String[] {
                tag == null ? callingClass : tag,
                messages == null ? "Log with null object" : formatParams(messages),
                "[ (" + callingClass + ":" + callingLine + ")#" + callingMethod + " " + (isInUI ? "%UI Tread%" : "") + " ] "
        };
    }

    private static String formatParams(final Object... messages){
        String formattedMessage;
        // Several arguments are listed one per line as Param[i]. A single argument is printed
        // bare.
        if (messages.length > 1) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("\n");
            Object msg;
            for (int i = 0, len = messages.length; i < len; i++) {
                msg = messages[i];
                if (msg == null) {
                    buffer.append("Param").append("[").append(i).append("]").append(" = ").append("null").append("\n");
                } else {
                    buffer.append("Param").append("[").append(i).append("]").append(" = ").append(msg.toString()).append("\n");
                }
            }
            formattedMessage = buffer.toString();
        } else {
            Object msg = messages[0];
            formattedMessage = msg == null ? "null" : msg.toString();
        }
        return formattedMessage;
    }

}
