/*
 * Output paths, sizes and running times for one recording. timeScale is set once from sampleRate's
 * starting value: at 44100 Hz it is 1000/44100, about 0.0227 ms. A later change to sampleRate
 * leaves timeScale unchanged.
 */
package com.camera.android.engine.video.common;

public class RecordConfig {
    public final int recordOption;
    public String outVideoPath;
    public String outAudioPath;
    public int outWidth;
    public int outHeight;
    public long totalRecTime;
    public int encodeCount;
    public long firstTime = -1L;
    public long pausedTime;

    // audio
    public int sampleRate = EncoderConfig.audioSampleRate;
    public long timestamp;
    public long startOffset;
    // milliseconds per sample
    public double timeScale = 1000.0 / sampleRate;

    public RecordConfig(int recordOption) {
        this.recordOption = recordOption;
    }
}
