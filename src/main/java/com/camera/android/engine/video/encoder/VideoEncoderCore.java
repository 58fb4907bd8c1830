/*
 * Runs an H.264 MediaCodec fed through its input Surface and owns the MP4 MediaMuxer that it and
 * any AudioEncoder write into. Three counters coordinate the shared muxer: registrations raise
 * encoderCount, addTrack starts the muxer when trackCount reaches encoderCount, and endTrack stops
 * and releases it when endedCount reaches encoderCount. stop ends the stream and deletes the file
 * when cancelled.
 */
package com.camera.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The H.264 encoder fed through its input Surface, and the MediaMuxer shared with the AudioEncoder.
 * The muxer starts once every registered encoder has added its track and stops when the last one
 * has ended.
 */
public class VideoEncoderCore {
    private static final String TAG = VideoEncoderCore.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Static, so one flag is shared by every instance and is readable through isMuxerStarted
     * without one.
     */
    private static volatile boolean muxerStarted;

    private final String outputPath;
    private final MediaMuxer muxer;
    private final MediaCodec encoder;
    private final Surface inputSurface;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private int encoderCount;
    private int trackCount;
    private int endedCount;
    private boolean cancelled;

    public VideoEncoderCore(int width, int height, int fps, String outputPath) throws IOException {
        this.outputPath = outputPath;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // A quarter bit per pixel per frame: 1280x720 at 30 fps gives 1280*720*30/4 = 6,912,000
        // bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        // The video encoder counts itself, so the muxer cannot start before this encoder's format
        // is added.
        registerEncoder();
    }

    public static boolean isMuxerStarted() {
        return muxerStarted;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    synchronized void registerEncoder() {
        encoderCount++;
    }

    synchronized int addTrack(MediaFormat format) {
        int index = muxer.addTrack(format);
        // With video and audio registered, the first addTrack only adds a track and the second
        // also starts the muxer.
        if (++trackCount == encoderCount) {
            muxer.start();
            muxerStarted = true;
        }
        return index;
    }

    // Samples that come before every track is added are dropped.
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Zero-size samples, such as config buffers emptied by the drain loops, are never written.
        if (muxerStarted && info.size > 0) {
            muxer.writeSampleData(track, data, info);
        }
    }

    synchronized void endTrack() {
        // Only the last encoder to end stops and releases the muxer; earlier ones just count.
        if (++endedCount < encoderCount) {
            return;
        }
        try {
            // A muxer that never started, because some track never arrived, is released without
            // stop.
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "muxer stop failed", e);
        }
        muxer.release();
        muxerStarted = false;
        // Deleting after release means the muxer has already closed the file.
        if (cancelled) {
            new File(outputPath).delete();
        }
    }

    /**
     * Moves all pending output to the muxer. With endOfStream it waits until the encoder has given
     * out its end-of-stream buffer.
     */
    public synchronized void drainEncoder(boolean endOfStream) {
        int waits = 0;
        while (true) {
            // Waits 10 ms per try only at end of stream; otherwise returns as soon as nothing is
            // ready.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // A codec that never gives out its end of stream is waited for one second.
                if (!endOfStream || ++waits > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                writeSample(trackIndex, encoder.getOutputBuffer(index), bufferInfo);
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void stop(boolean cancel) {
        cancelled = cancel;
        // This makes the codec emit an end-of-stream buffer, which the blocking drain waits for.
        encoder.signalEndOfInputStream();
        drainEncoder(true);
        encoder.stop();
        encoder.release();
        endTrack();
    }
}
