/*
 * Captures mono 16-bit PCM from the camcorder microphone on its own thread and sends each buffer
 * it keeps to one of three sinks: the hardware AAC encoder, the native FFmpeg sample sink, or a
 * raw file, chosen by the on-the-fly flag and EncoderConfig. A controller starts the thread, calls
 * waitUntilHwReady, lets samples through with clearPauseRequest or recordResume, toggles with
 * recordPause and recordResume, and ends with signalStop. Those calls share volatile state and the
 * pauseRequested flag with the loop. In file mode the raw file is read back after the loop, faded
 * around recorded pause points and at both ends, and rewritten.
 */
package com.camera.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.RecStatus;
import com.camera.android.engine.video.common.RecordConfig;
import com.camera.android.engine.video.encoder.AudioEncoder;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderThread extends Thread {
    private static final String logTag = AudioRecorderThread.class.getSimpleName();


    private final AudioRecord audioRecord;
    /**
     * Polled from other threads by waitUntilHwReady, recordPause and recordResume, and set by
     * signalStop, so it is volatile; the loop runs until it becomes SIGNAL_END.
     */
    private volatile RecStatus recordState;
    /**
     * Each read asks for exactly this many bytes; being a multiple of 2048 lets the FFmpeg path
     * split a full read into whole 2048-byte chunks.
     */
    private int bufferSizeInBytes;
    private ByteBuffer buffer; // buffer for read in the current single cycle
    private AudioEncoder hwEncoder; // HW AAC encoder

    private volatile boolean isPaused;
    /**
     * Wall-clock millis when the current pause began; recordPause always sets it, while the loop
     * sets it only if it is still zero.
     */
    private volatile long pauseStartTime;
    private long resumeTime;
    /**
     * Total paused time, subtracted from System.nanoTime for hardware encoder timestamps; e.g.
     * 1500 ms paused shifts every later timestamp back by 1,500,000,000 ns.
     */
    private long pausedDurationMs;
    private List<Integer> pausedPositionIndexes; // sample indexes where pauses began, used for fade in/out

    private boolean onTheFlyRecording;
    private long readBytesAcc; // accumulate the number bytes read total
    private RecordConfig config;
    /**
     * Byte count returned by the last AudioRecord.read; zero or negative means the read delivered
     * nothing.
     */
    private int lastReadSize;
    /**
     * Written by the controller thread and read once per loop pass; it starts true in the
     * constructor.
     */
    private AtomicBoolean pauseRequested;

    /**
     * Creates the AudioRecord and a direct buffer of the same size, and throws if hardware
     * encoding is enabled and supported but no hwEncoder was given.
     */
    public AudioRecorderThread(RecordConfig config, boolean onTheFlyRecording, AudioEncoder hwEncoder) {
        setName(logTag);
        Log.i(logTag, "AudioRecorderThread():onTheFlyRecording:" + onTheFlyRecording);
        // buffer size multiple of 2048
        this.config = config;
        bufferSizeInBytes = getDeviceBufferSize(config.sampleRate);
        Log.i(logTag, "mBufferSizeInBytes:" + bufferSizeInBytes);
        // Mono 16-bit means two bytes per sample, which is why byte counts are halved wherever a
        // sample index is needed.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, config.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        recordState = RecStatus.RECORDING_OFF;
        buffer = ByteBuffer.allocateDirect(bufferSizeInBytes).order(ByteOrder.nativeOrder());  // native order, cuz we r gonna pass to native side again
        pausedDurationMs = 0;
        pausedPositionIndexes = new ArrayList<Integer>();
        isPaused = false;
        this.onTheFlyRecording = onTheFlyRecording;
        this.hwEncoder = hwEncoder;
        // Starts in the paused state, so no samples are kept until clearPauseRequest or
        // recordResume is called.
        pauseRequested = new AtomicBoolean(true);

        // a HW AAC encoder is required when HW encoding is used
        if( EncoderConfig.useHwEncoder && EncoderConfig.isHwEncodeSupported() && this.hwEncoder== null) {
            throw new RuntimeException("mHWAACEncoder is null");
        }
    }

    /**
     * Runs the whole recording: opens the sink, loops reading one buffer per pass until signalStop
     * or the target duration, then finishes the sinks and releases the AudioRecord. While paused,
     * reads still happen but their data is dropped.
     */
    @Override
    public void run(){
        BufferedOutputStream bos;
        FileOutputStream fos;
        WritableByteChannel out;
        Log.v(logTag, "run() - 0:threadId:"+android.os.Process.myTid());
        if( audioRecord== null ) {
            Log.e(logTag, "mAudioRecord is null");

        } else {
            // Urgent audio priority so the blocking reads are scheduled ahead of ordinary threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            recordState = RecStatus.INIT_CALLED;
            int audioFailCnt = 0; // count of reads that returned no data
            Log.v(logTag, "run() - 1 : mAudioRecord != null");
            // startRecording must not be called before the AudioRecord leaves the uninitialized
            // state; one that failed to initialize records nothing and ends the streams at once.
            boolean initialized = audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED;
            if( initialized ) audioRecord.startRecording();
            else Log.e(logTag, "mAudioRecord is not initialized");


            Log.v(logTag, "run() - 2 : this.mAudioRecord.getState() != 0");
            // Set even when initialization failed, which lets waitUntilHwReady stop waiting once
            // run reaches this point.
            recordState = RecStatus.INIT_CALLED_HW_READY;
            readBytesAcc = 0;// this variable used as the audio absolute time stamp
            // A zero timestamp makes the first updateTimestamp pass take its fresh-start branch.
            config.timestamp = 0;
            // File mode writes raw PCM to config.outAudioPath through a buffered channel; if the
            // file cannot be opened the thread marks SIGNAL_END, releases the recorder and
            // returns.
            if( !onTheFlyRecording ) { try { fos = new FileOutputStream(config.outAudioPath);
                    bos = new BufferedOutputStream(fos); out = Channels.newChannel(bos);
                } catch (FileNotFoundException e) { e.printStackTrace(); recordState = RecStatus.SIGNAL_END; audioRecord.release(); return; } } else { bos = null; fos = null; out = null; }
            // An uninitialized recorder skips the loop and goes straight to the end-of-stream
            // handling below.
            recordState = initialized ? RecStatus.RECORDING_IN_LOOP : RecStatus.SIGNAL_END;
            // The duration check uses config.timestamp, which advances only with kept bytes, so
            // paused time does not count toward totalRecTime.
            while( recordState != RecStatus.SIGNAL_END  // while "no stop signal has come", "and target is not reached"
                    && !this.isDurationReached()) {
                this.updateTimestamp();
                Log.d(logTag, "00:mAudioRecord.read:mBufferSizeInBytes:"+bufferSizeInBytes+ " ++++ ");
                // AudioRecord.read(ByteBuffer, int) leaves the buffer position unchanged, so the
                // code below sets position and limit itself before each use.
                this.lastReadSize = audioRecord.read(buffer, bufferSizeInBytes);
                Log.d(logTag, "01:mAudioRecord.read:mBufferSizeInBytes: ---- ");

                if( this.config.startOffset < 0 ) {
                }

                // if record pause is requested, mark as paused & drop input samples
                if (this.pauseRequested.get()) {
                    if (!this.isPaused) {
                        // Keeps the time recordPause stamped, so paused time is measured from the
                        // request rather than from when the loop noticed it.
                        if (this.pauseStartTime == 0) this.pauseStartTime = System.currentTimeMillis();
                        this.isPaused = true;
                        // Sample index of the pause in the saved stream; e.g. 96000 kept bytes
                        // gives index 48000.
                        int idxPaused = (int) (readBytesAcc / 2);
                        pausedPositionIndexes.add(idxPaused);
                        Log.d(logTag, "audioPause:mPausedPositionIndexs.add:" + this.readBytesAcc + " stopDelay:" + (System.currentTimeMillis() - this.pauseStartTime));
                    }
                    continue; // drop the recorded in buffer samples during pause
                } else {
                    if (this.isPaused) {
                        this.isPaused = false;
                        this.resumeTime = System.currentTimeMillis();
                        // e.g. a pause stamped at 10000 ms and seen resumed at 12500 ms adds 2500
                        // ms.
                        this.pausedDurationMs += this.resumeTime - this.pauseStartTime; // accumulate paused time
                    }
                }

                // feed the input buffer if data exists
                if (this.lastReadSize > 0) {
                    try {
                        if (this.onTheFlyRecording) {
                            if (EncoderConfig.useHwEncoder && EncoderConfig.isHwEncodeSupported()) { //AndroidCodec
                                // Copies only the bytes just read; position and limit are reset
                                // because the same buffer is reused on every pass.
                                byte[] buf = new byte[this.lastReadSize];
                                ((ByteBuffer) buffer.position(0).limit(this.lastReadSize)).get(buf);
                                hwEncoder.offerAudioData(buf, System.nanoTime() - (this.pausedDurationMs * 1000 * 1000));
                            } else { // FFmpeg
                                // The FFmpeg sink receives fixed 2048-byte (1024-sample) chunks;
                                // e.g. a 4096-byte read gives two calls, and a 5000-byte read also
                                // gives two, leaving its last 904 bytes unsent.
                                for (int i = 0; i < this.lastReadSize / 2048; i++) {
                                    FFmpeg.recordSample(((ByteBuffer) buffer.position((i + 0) * 2048).limit((i + 1) * 2048)).asShortBuffer());
                                }//for
                            }
                        } else {
                            // Writes exactly the bytes read in this pass.
                            out.write((ByteBuffer) buffer.position(0).limit(this.lastReadSize));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Skipping the increment below means a failed write does not advance the
                        // timestamp.
                        continue;
                    }

                    Log.v(logTag, "03:mmReadBytesAcc:" + this.readBytesAcc);
                    // Only bytes delivered to a sink are counted, and this total drives both
                    // updateTimestamp and the pause indexes.
                    this.readBytesAcc += (long) this.lastReadSize;
                } else {
                    // An empty or failed read backs off 33 ms for the first 99 failures and 1 s
                    // from the 100th on; the loop itself still only ends on stop or duration.
                    ++audioFailCnt;
                    if (audioFailCnt % 1000 == 0) Log.e(logTag, "read size 0 state:" + audioRecord.getState());
                    if (audioFailCnt < 100) this.sleepMillis(33);
                    else {
                        Log.e(logTag, "audioFailCnt: " + audioFailCnt + " seems audio is broken... giving up... (sleep 1sec)");
                        this.sleepMillis(1000);
                    }
                }
            }//while
            //[DEBUG]
            Log.i(logTag, "run() 4 - thread exit : " +
                            "\ncond1:" + (this.recordState != RecStatus.RECORDING_OFF) + " mRecStatus" + recordState + " \n" +
                            "cond3:" + (this.config.timestamp < (1000L * this.config.totalRecTime)) + " " + this.config.timestamp + "<" + (1000L * this.config.totalRecTime) + "\n" +
                            "cond4:" + (audioFailCnt > 100) + " audioFailCnt:" + audioFailCnt + "\n"
            );
            // Whenever the hardware encoder is not in use, file mode included, the native sink is
            // finally handed a one-sample buffer holding -1.
            if( !EncoderConfig.useHwEncoder || !EncoderConfig.isHwEncodeSupported()) {
                ShortBuffer samples = ShortBuffer.allocate(1);
                samples.put((short) -1);
                FFmpeg.recordSample(samples);
            }
            // Set again so the waits in recordPause and recordResume end even if the loop ended by
            // reaching the duration.
            recordState = RecStatus.SIGNAL_END;
            if (!onTheFlyRecording) {
                try {
                    // Closing the buffered stream flushes its pending bytes before the file is
                    // read back.
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reads back at most readBytesAcc bytes as little-endian shorts; a null result
                // skips all fading and rewriting.
                ByteBuffer allSrc = readFileToBuffer(this.config.outAudioPath, (int) readBytesAcc);
                if (allSrc != null) {
                ((Buffer) allSrc).position(0);
                ShortBuffer allShortSrc = allSrc.asShortBuffer();
                // The loop covers every pause index except the last, fading at each one; fadeLen
                // is 6144 samples or a quarter of the gap to the next pause, e.g. pauses at 48000
                // and 50000 give a gap of 2000 and a fadeLen of 500.
                for (int i = 0; i < this.pausedPositionIndexes.size() - 1; ++i) {
                    Integer thisStartIdx = this.pausedPositionIndexes.get(i);
                    boolean isLastSection = (i==pausedPositionIndexes.size()-1);
                    int nextStartIdx = isLastSection?allShortSrc.limit():
                            pausedPositionIndexes.get(i+1);
                    int thisSectionLen = nextStartIdx - thisStartIdx;
                    int fadeLen =
                            (thisSectionLen > 16 * 384) ? 16 * 384 : (thisSectionLen / 4);

                    applyFade(thisStartIdx, fadeLen, allShortSrc, true);
                }//for
                // With peakLeft -1 the left side is never in range, so only the first 6144 samples
                // change: 3072 are zeroed, then 3072 ramp up.
                applyFade(-1, 16 * 384, allShortSrc, true);
                // Here peak equals the limit, so only the left side applies: the last 3072 samples
                // are zeroed and the 3072 before them ramp down.
                applyFade(allShortSrc.limit()-1, 16 * 384, allShortSrc, true);
                ((Buffer) allSrc).position(0);
                // Overwrites the raw file with the faded samples; the position reset makes the
                // whole buffer get written.
                saveByteBufferToPath(allSrc, this.config.outAudioPath);
                }
            }
            if( EncoderConfig.useHwEncoder && hwEncoder != null ){
                hwEncoder.stop();
            }

            Log.i(logTag, "mAudioRecord.stop() & release() ++++ ");
            // Stop is only called on a recorder that was started, but release happens in every
            // path that reaches here.
            if( initialized ) audioRecord.stop();
            audioRecord.release();
            Log.i(logTag, "mAudioRecord.stop() & release() ---- ");
        }
    } //run


    /**
     * Sets config.timestamp to kept samples (readBytesAcc / 2) times config.timeScale, e.g. 96000
     * bytes gives 48000 × timeScale. A value that would not change is skipped with a warning,
     * except while it is still zero.
     */
    private void updateTimestamp() {
        boolean cond1 = this.config.timestamp == 0L; // we need freshStart here
        boolean cond2 =  this.config.timestamp == (long) (readBytesAcc / 2L * this.config.timeScale); // timestamp hasn't been changed
        boolean shouldSkip = (cond2 && !cond1);
        if (shouldSkip) {
            Log.w(logTag, "updateTimestamp() **duplicate(skip cond):" + cond2 + " coldStart(run cond):" + cond1 );
        } else {
            this.config.timestamp = (long)(readBytesAcc / 2L * this.config.timeScale);
        }
    }

    /**
     * True once the timestamp reaches 1000 × config.totalRecTime.
     */
    private boolean isDurationReached() {
        return this.config.timestamp >= (1000L * this.config.totalRecTime);
    }

    // minimum device buffer size, rounded up to a multiple of 2048 bytes
    private static int
    getDeviceBufferSize(int sampleRate) {
        int bufferBytes = AudioRecord.getMinBufferSize( sampleRate,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.i(logTag,"getDeviceAudioSampleSizeInBytes:bytes:" + bufferBytes);
        // e.g. a minimum of 3528 bytes leaves remainder 1480, so 568 is added, giving 4096.
        int remainder = bufferBytes % 2048;
        if (remainder != 0) {
            bufferBytes += 2048 - remainder;
        }
        return bufferBytes;
    }

    /**
     * Polls every 10 ms until run has moved past its setup states; it compares enum values, so it
     * depends on the order of RecStatus values.
     */
    public void waitUntilHwReady() {
        while( this.recordState.getValue() < RecStatus.INIT_CALLED_HW_READY.getValue() ) {
            this.sleepMillis(10);
        }
    }



    /**
     * Lets samples through without waiting for the loop to notice, unlike recordResume.
     */
    public void clearPauseRequest() {
        pauseRequested.set(false);
    }

    /**
     * Stamps the pause time, then blocks until the loop marks itself paused or the thread ends;
     * the loop only checks after its current read returns, so the wait can last up to one read.
     */
    public void recordPause() {
        Log.d(logTag,"recordPause()");
        this.pauseStartTime = System.currentTimeMillis();
        pauseRequested.set(true);
        while( !this.isPaused && this.recordState != RecStatus.SIGNAL_END) {
            Log.d(logTag,"recordPause():wait audio thread mIsStop");
            this.sleepMillis(25);
        }
    }

    /**
     * Blocks until the loop has cleared isPaused, or until the thread has ended.
     */
    public void recordResume() {
        Log.d(logTag,"recordResume()");
        pauseRequested.set(false);
        while( this.isPaused && this.recordState != RecStatus.SIGNAL_END) {// wait until audioThread.mIsStop==false
            Log.d(logTag,"recordPause():wait audio thread alive");
            this.sleepMillis(25);
        }//while
    }

    /**
     * Also raising pauseRequested means a read already in progress is dropped rather than
     * delivered before the loop exits.
     */
    public void signalStop() {
        Log.i(logTag,"audioThread:signalStop()");
        this.recordState= RecStatus.SIGNAL_END;
        this.pauseRequested.set(true);
    }

    // fades the samples on both sides of peakLeft
    private void applyFade(int peakLeft, int fadeLen, ShortBuffer buf, boolean bellShape) {
        int bufLimit = buf.limit();
        int peak = (peakLeft + 1);

        int fadeLeft = 0;
        int fadeRight = 0;

        // Plain fade scales each sample at distance i from the boundary by i/fadeLen, on both
        // sides.
        if (!bellShape){
            // normal fade in/out
            for (int i = 0; i < fadeLen; i++) {
                if ((peak + i) < bufLimit) {
                    buf.put((peak + i), (short) ((int) (buf.get(peak + i) * i / fadeLen)));
                    fadeRight++;
                }
                if ((peakLeft - i) >= 0) {
                    buf.put((peakLeft - i), (short) ((int) (buf.get(peakLeft - i) * i / fadeLen)));
                    fadeLeft++;
                }
            }
        } else{
            // try a bell-shape fade
            for (int i = 0; i < fadeLen/2; i++) {
                if ((peak + i) < bufLimit) {
                    buf.put((peak + i), (short) 0);
                    fadeRight++;
                }
                if ((peakLeft - i) >= 0) {
                    buf.put((peakLeft - i), (short) 0);
                    fadeLeft++;
                }
            }
            for (int i = fadeLen/2; i < fadeLen; i++) {
                if ((peak + i) < bufLimit) {
                    buf.put((peak + i), (short) ((int) (buf.get(peak + i) * (i-fadeLen/2) / (fadeLen/2))));
                    fadeRight++;
                }
                if ((peakLeft - i) >= 0) {
                    buf.put((peakLeft - i), (short) ((int) (buf.get(peakLeft - i) * (i-fadeLen/2) / (fadeLen/2))));
                    fadeLeft++;
                }
            }
        }//if
        Log.d(logTag, "audioFade:peakLeft:" + peakLeft + " fadeLeft:" + fadeLeft + " fadeRight:" + fadeRight);
    }

    /**
     * Writes from the buffer's position up to its limit in a single channel write; I/O errors are
     * only logged.
     */
    private void saveByteBufferToPath(ByteBuffer buf, String path) {
        Log.i(logTag,"saveByteBufferToPath:"+path);
        try {
            FileOutputStream fos = new FileOutputStream(path);
            FileChannel fc = fos.getChannel();

            int written = fc.write(buf);
            fc.close();
            Log.i(logTag,"saveByteBufferToPath:written"+written);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }//

    /**
     * The buffer holds at most max bytes from one channel read; flip then sets its limit to the
     * bytes actually read. Null is returned on an I/O error.
     */
    private ByteBuffer readFileToBuffer(String path,int max) {
        ByteBuffer allSrc = ByteBuffer.allocate(max);
        allSrc.order(ByteOrder.LITTLE_ENDIAN);
        try {
            FileInputStream fis = new FileInputStream(path);
            try {
                fis.getChannel().read(allSrc);
            } finally {
                fis.close();
            }
            ((Buffer) allSrc).flip(); // is necessary before reading
        } catch (IOException e) {
            e.printStackTrace();
            allSrc = null;
        }
        return allSrc;
    }//readFileToBuffer

    private void sleepMillis(int ms) {
        // Interruption is swallowed, so the polling loops that use this keep running.
        try { sleep(ms);} catch (InterruptedException e1) {}
    }

}
