/*
 * Encodes 16-bit PCM to AAC with MediaCodec and writes the output through a VideoEncoderCore,
 * which owns the muxer. The constructor starts the codec and registers with the core.
 * offerAudioData spreads each chunk over input buffers and drains output after each one. stop
 * sends end of stream, drains, frees the codec and ends the track. firstPtsUs and lastPtsUs carry
 * over between calls.
 */
package com.camera.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.base.util.MessageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC encoder for the microphone samples, writing into the VideoEncoderCore's muxer.
 */
public class AudioEncoder {
    private static final String TAG = AudioEncoder.class.getSimpleName();
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int BIT_RATE = 64000;
    private static final long TIMEOUT_US = 10000;

    private final VideoEncoderCore core;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private int trackIndex = -1;
    private long firstPtsUs = -1;
    private long lastPtsUs;

    public AudioEncoder(VideoEncoderCore core, MessageHandler handler) {
        this.core = core;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE,
                EncoderConfig.audioSampleRate, EncoderConfig.audioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            // A missing AAC encoder surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // Registering before any output makes the core hold the muxer until this track's format
        // has been added.
        core.registerEncoder();
    }

    /**
     * Queues 16-bit PCM samples; the time is the capture time in nanoseconds, counted from the
     * first samples offered.
     */
    public void offerAudioData(byte[] data, long ptsNs) {
        long ptsUs = ptsNs / 1000;
        // First call at 5,000,000,000 ns sets firstPtsUs to 5,000,000 and stamps 0. A chunk at
        // 5,020,000,000 ns then gets 20,000 µs. A chunk with an earlier time keeps the previous
        // stamp.
        if (firstPtsUs < 0) {
            firstPtsUs = ptsUs;
        }
        // The muxer needs rising times.
        lastPtsUs = Math.max(ptsUs - firstPtsUs, lastPtsUs);
        int offset = 0;
        while (offset < data.length) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            // If no input buffer frees within 10 ms, the rest of this chunk is dropped and not
            // retried.
            if (index < 0) {
                Log.w(TAG, "no input buffer, samples dropped");
                break;
            }
            ByteBuffer input = encoder.getInputBuffer(index);
            int size = Math.min(input.remaining(), data.length - offset);
            input.put(data, offset, size);
            // Every buffer of one chunk carries the same time stamp.
            encoder.queueInputBuffer(index, 0, size, lastPtsUs, 0);
            offset += size;
            // A non-waiting drain after each buffer frees output slots, so the codec keeps
            // accepting input.
            drain(false);
        }
    }

    public void stop() {
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        // Without a free input buffer the end marker is not queued and no final drain happens; the
        // codec is still stopped and the track ended.
        if (index >= 0) {
            encoder.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        }
        encoder.stop();
        encoder.release();
        core.endTrack();
    }

    private void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // A codec that never gives out its end of stream is waited for one second.
                if (!endOfStream || ++waits > 100) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Adding the track may be what starts the shared muxer.
                trackIndex = core.addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Config data is zeroed in size so writeSample skips it; the muxer takes that
                    // data from the track format instead.
                    bufferInfo.size = 0;
                }
                core.writeSample(trackIndex, encoder.getOutputBuffer(index), bufferInfo);
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
