/*
 * Static JNI bridge to native FFmpeg-based libraries. Loading the class loads every shared library
 * in a fixed order and runs initFFmpeg once, after which audio samples, video pool calls and mux
 * control go straight to native code. endMux is private and reached only through endMuxSync, which
 * holds muxLock around it.
 */
package com.camera.android.engine.video;

import android.util.Log;

import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FFmpeg {
    private static final String logTag = FFmpeg.class.getSimpleName();

    /**
     * Public, so other code can take the same lock around native mux calls.
     */
    public static Lock muxLock = new ReentrantLock();

    public static void endMuxSync() {
        Log.d(logTag, "endMuxSync ++++" );
        muxLock.lock();
        endMux();
        muxLock.unlock();
        Log.d(logTag, "endMuxSync ----" );
        return;
    }

    /****
     * PURPOSE : load native libs
     ////////////////////////////////*/
    static {
        // All libraries are loaded in this order before initFFmpeg runs, because that call needs
        // the native code present.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpeg_prog");
        System.loadLibrary("ffmpeg");
        initFFmpeg();
    }

    private static native void initFFmpeg();


    public static native
    void recordSample(ShortBuffer buffer);


    public static native
    long getVideoSemiFrame();

    /*****************
     * VIDEO SECTION
     ****************/
    public static native void signalVideoProduced();
    public static native long VideoPoolGetBuffAddr(long index);
    public static native void setVideoPoolPts(long videoPts);

    public static native int isMuxAlive();
    public static native int doMux();
    private static native void endMux();

    public static native void waitMuxEnd();

    public static native int startMux(String src,
                          long videoBitRate,
                          int videoFrameRate,
                          int videoWidth,
                          int videoHeight,
                          int audioSampleRate,
                          int audioChannels,
                          int option);
}
