/*
 * Opens a native mux through FFmpeg.startMux in the constructor, then on its own thread calls
 * FFmpeg.doMux until it returns zero or less or stopRequested is set. When asked to, it finishes
 * with FFmpeg.endMuxSync. A startMux failure surfaces from the constructor as an unchecked throw,
 * and awaitFinish joins the thread.
 */
package com.camera.android.engine.video;

import android.util.Log;

import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.VideoSize;

import java.io.FileNotFoundException;

public class FFmpegMuxThread extends Thread {

    public enum MuxMode{
        // values passed to the native startMux()
        VIDEO_ONLY(0),
        AUDIO_VIDEO(1),
        AUDIO_ONLY(2),
        STREAM_COPY(3),
        ;

        private final int muxModeValue;

        MuxMode(int i){muxModeValue = i;}
        public int getCode() { return this.muxModeValue;}
    }

    private final String logTag = FFmpegMuxThread.class.getSimpleName();
    private boolean stopRequested;
    /**
     * Taken from the endTheMux argument; it decides whether run finishes the mux itself.
     */
    private boolean endMuxOnFinish;

    public FFmpegMuxThread(String path, VideoSize videoSize, long videoBitRate,
                           int videoFrameRate, MuxMode muxMode, boolean endTheMux) {
        this.endMuxOnFinish = endTheMux;
        try {
            int result = FFmpeg.startMux(path,
                    videoBitRate,
                    videoFrameRate,
                    videoSize.getWidth(), videoSize.getHeight(),
                    EncoderConfig.audioSampleRate, EncoderConfig.audioChannels,
                    muxMode.getCode()
            );
            // A result of 1 becomes FileNotFoundException; any other nonzero result, e.g. 2,
            // becomes a plain Exception.
            boolean isFail = (result != 0);
            if (isFail) {
                if (result ==1) throw new FileNotFoundException("fail to open file");
                else throw new Exception("fail init c encoder");
            }

            setName("FFmpegMuxThread");
            stopRequested = false;
        } catch (Throwable throwable) {
            // Lets the checked exceptions out of the constructor without declaring them; the throw
            // form only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void run() {
        int status;
        // A do-while, so doMux runs at least once even if stopRequested is already set.
        do {
            status = FFmpeg.doMux();
        } while (status > 0 && !stopRequested);

        Log.d(logTag, "run() deMux loop end:status:" + status + " mSignalStop:" + stopRequested);
        if( endMuxOnFinish) {
            FFmpeg.endMuxSync();
        }
    }//

    /**
     * Blocks the caller until run, and any endMuxSync it does, has finished; an interruption is
     * only logged.
     */
    public void awaitFinish() {
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the exception keeps its own type as it
        // propagates.
        throw (T) thrown;
    }
}
