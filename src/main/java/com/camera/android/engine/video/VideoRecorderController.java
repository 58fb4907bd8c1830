/*
 * Runs one recording session as a state machine over RecStatus, and only calls to recordFrame move
 * that machine forward. startRecording arms SIGNAL_START. The next frame starts the encoders, the
 * audio thread and a background initRecorder. Once init is done and the touch wait has passed, a
 * frame reaches RECORDING_IN_LOOP. Each frame in the loop gets a timestamp with paused time taken
 * out. It then goes to the hardware VideoRecorder, or is queued for GlEncodeWorker, which reads
 * its pixels into the FFmpeg video pool. Pause toggles and stop requests are only flagged, and the
 * next frame acts on them; SIGNAL_END spawns a thread that drains the encoders and then sets the
 * status back to RECORDING_OFF under mStatusLock.
 */
package com.camera.android.engine.video;

import android.opengl.GLES20;
import android.util.Log;

import com.camera.android.engine.base.ogles.GlContext;
import com.camera.android.engine.base.ogles.GlSurfaceView;
import com.camera.android.engine.base.ogles.render.Framebuffers;
import com.camera.android.engine.base.ogles.render.GlWork;
import com.camera.android.engine.base.ogles.render.WorkCallback;
import com.camera.android.engine.base.ogles.render.WorkQueue;
import com.camera.android.engine.base.util.DeviceInfo;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.video.common.EncodeFrame;
import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.FrameDispatcher;
import com.camera.android.engine.video.common.RecStatus;
import com.camera.android.engine.video.common.RecordConfig;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.common.VideoSize;
import com.camera.android.engine.video.surface.gl.FrameSource;
import com.camera.android.engine.video.surface.gl.OffscreenTarget;
import com.camera.android.engine.video.surface.gl.TextureDrawer;
import com.camera.android.engine.video.encoder.AudioEncoder;
import com.camera.android.engine.video.encoder.VideoEncoderCore;
import com.camera.android.engine.video.encoder.VideoRecorder;
import com.camera.android.engine.video.jni.NativeGL;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class VideoRecorderController {
  private static final String TAG = VideoRecorderController.class.getSimpleName();
  /**
   * Wall-clock time when startRecording accepted the request; the touch wait is measured from
   * here, not from the end of init.
   */
  private long mRecStartTime;
  /**
   * stopRecording sets this to zero so a start that is still waiting reaches the loop on the next
   * frame.
   */
  private long mTouchWaitMs;
  /**
   * Holds PAUSE_OFF, PAUSE_REQUEST_PAUSED, or the timestamp of the frame on which the pause took
   * effect; checks of the form mPauseStart > 0 rely on that timestamp being positive.
   */
  private volatile long mPauseStart;
  /**
   * Holds PAUSE_OFF or PAUSE_REQUEST_RUN; it holds the resume timestamp only while pausedTime is
   * being added up, and is then reset.
   */
  private volatile long mPauseEnd;
  // pause markers stored in mPauseStart / mPauseEnd
  private final int PAUSE_REQUEST_PAUSED = -1;
  private final int PAUSE_REQUEST_RUN = -2;
  private final int PAUSE_OFF = -3;
  private final boolean mDebug = false;
  /**
   * Only limits the RECORDING_OFF log to one line per 100 frames.
   */
  private int frameCounter;
  // GL, Thread
  private WorkCallback mGlThreadRunner;
  /**
   * Set only on the software path when GL_THREAD_MODE is off; in that case its draw and finish are
   * called directly on the calling thread.
   */
  private GlWork mGlWorkTask;
  // common
  private StopMode mStopMode;
  // context
  private RecordConfig mRecordContext;
  private VideoRecorder mHwEncoder;
  /**
   * Built by initRecorder on the software path, but started only once the touch wait ends.
   */
  private FFmpegMuxThread mFfmpegEncoder;
  /**
   * Counts togglePause calls, and only its parity matters. It is also the monitor that guards
   * mPauseStart and mPauseEnd.
   */
  private AtomicInteger mPauseToggleCount;
  /**
   * Passes EncodeFrame items from the frame thread to GlEncodeWorker.draw; putLast, put and
   * takeFirst may throw InterruptedException.
   */
  private WorkQueue<EncodeFrame> mInfoQueue;
  private AudioRecorderThread mAudioThread;
  /**
   * On the hardware path with audio enabled, holds an AudioEncoder bound to the hardware encoder
   * core; otherwise it stays null and the audio thread receives null.
   */
  private AudioEncoder mRecordSurfaceEncoder;
  // state
  private Object mStatusLock;
  private volatile RecStatus mRecStatus;
  /**
   * Marks a stop in progress so repeated stopRecording calls return at once; the posted handler
   * runnable releases it.
   */
  private ReentrantLock mStopLock;
  private boolean mHwEncoding;
  /**
   * When true, the REC_TIME duration and frame-count limits in _recordFrame end the recording;
   * initRecorder sets it true unless the device uses the audio clock and audio is enabled.
   */
  private boolean mTimeLimitReached;
  /**
   * Makes sure each SIGNAL_END spawns only one end thread, even though many frames may arrive
   * before the status returns to RECORDING_OFF.
   */
  private boolean mIsProcessingStop;
  private MessageHandler mHandler;
  /**
   * WRITTEN_AND_ENCODED is also returned for a null frame in the loop, because that frame still
   * counts toward encodeCount.
   */
  public static enum WriteResult { NOT_WRITTEN, WRITTEN_AND_ENCODED };

  /**
   * Starts in RECORDING_OFF; setOutput and setRecTimeLimit must fill the context before the first
   * frame that follows startRecording.
   */
  public VideoRecorderController(WorkCallback glThreadRunner,
      RecordConfig context, MessageHandler handler) {
    Log.v(TAG, "CandyRecorderController()");
    this.mHandler = handler;
    this.mGlThreadRunner = glThreadRunner;
    this.mRecordContext = context;
    mPauseToggleCount = new AtomicInteger(0);
    mInfoQueue = new WorkQueue<EncodeFrame>(10);
    mStatusLock = new ReentrantLock();
    mRecStatus = RecStatus.RECORDING_OFF;
    mStopLock = new ReentrantLock();
  }

 /**
   * init rCtx
   */
  public void setOutput(String outputPath, String audioPath, int w, int h) {
    Log.d(TAG, "setOutput:WH:" + w + "/" + h);

    // Ignored when there is no context; initRecorder later rejects a zero width or height or a
    // null video path.
    if (mRecordContext != null) {
      mRecordContext.outVideoPath = outputPath;
      mRecordContext.outAudioPath = audioPath;
      mRecordContext.outWidth = w;
      mRecordContext.outHeight = h;
    }
  }

  /**
   * init rCtx
   */
  public void setRecTimeLimit(long time_sec) {
    // initRecorder refuses to start while this value is zero.
    if (mRecordContext != null) {
      mRecordContext.totalRecTime = time_sec;
    }
  }

  /**
   * rCtx should set after start ready and before start running
   */
  public void startRecording(int touchWaitTimeMs, boolean hwEncoding) {
    // Blocks the caller while a previous stop is still ending, polling once per frame interval; at
    // 30 fps the sleep is 1000 / 30 = 33 ms.
    while (mRecStatus == RecStatus.SIGNAL_END) {
      Log.d(TAG,
          "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");
      try {
        Thread.sleep(1000 / EncoderConfig.fps);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // A start is accepted only from RECORDING_OFF; in any other state the request is logged and
    // dropped.
    if (mRecStatus == RecStatus.RECORDING_OFF) {
      Log.i(TAG, "startRecording():" + "recStatus RECORDING_OFF"
          + " => SIGNAL_START");
      // Set next step
      mRecStatus = RecStatus.SIGNAL_START;
      mTouchWaitMs = touchWaitTimeMs;
      mRecStartTime = System.currentTimeMillis();
      mHwEncoding = hwEncoding;
      mStopMode = StopMode.FINISH;
      mIsProcessingStop = false;
    } else {
      Log.w(TAG, "startRecording():Launch failed encoder already running = "
          + mRecStatus);
    }
  }

  /**
   * Every state change after startRecording happens inside this call, so recording advances only
   * while frames keep arriving.
   */
  public WriteResult recordFrame(GlSurfaceView view,
      FrameSource fb, long ts, float sharpnessRatio) {
    return _recordFrame(view, fb, ts, sharpnessRatio);
  }

  /**
   * Only sets the marker; the next loop frame replaces it with its own timestamp.
   */
  public void requestPause() {
    synchronized (mPauseToggleCount) {
      mPauseStart = PAUSE_REQUEST_PAUSED;
    }
  }

  /**
   * Only sets the marker; the next loop frame adds the time since the pause started to pausedTime.
   */
  public void requestResume() {
    synchronized (mPauseToggleCount) {
      mPauseEnd = PAUSE_REQUEST_RUN;
    }
  }

  public void stopRecording(final StopMode stopMode) {
    Logger.log(TAG, "stopRecording():stopMode:" + stopMode + " "
        + mStopLock.isLocked() + " " + mStopLock.isHeldByCurrentThread());
    // Returns if any thread still holds mStopLock, that is, while the unlock from an earlier stop
    // has not yet run.
    if (mStopLock.isLocked() || mStopLock.isHeldByCurrentThread()) {
      Logger.log(TAG, "stopRecording():lock is taken");
      return;
    }
    mStopLock.tryLock();

    // Relies on the order of RecStatus.getValue: a stop is accepted for any state from
    // SIGNAL_START through RECORDING_IN_LOOP.
    if (RecStatus.SIGNAL_START.getValue() <= mRecStatus.getValue()
        && mRecStatus.getValue() <= RecStatus.RECORDING_IN_LOOP.getValue()) {
      Logger.log(TAG, "stopRecording():1a");
      new Thread() {
        @Override
        public void run() {
          Logger.log(TAG, "stopRecording():b");

          mTouchWaitMs = 0;

          // Waits for a pending start to reach the loop; the wait also ends if the status leaves
          // that range, for example when init fails.
          while (RecStatus.SIGNAL_START.getValue() <= mRecStatus.getValue()
              && mRecStatus.getValue() < RecStatus.RECORDING_IN_LOOP.getValue()) {
            try {
              Logger.log(TAG, "wait video running for proper stop:" + "recStatus:" + mRecStatus);
              Thread.sleep(1000 / EncoderConfig.fps);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          Logger.log(TAG, "stopRecording():2");
          boolean signalled = false;
          // The stop mode and SIGNAL_END are set together under mStatusLock so that a frame on
          // another thread never sees one without the other.
          synchronized (mStatusLock) {
            if (mRecStatus == RecStatus.RECORDING_IN_LOOP) {
              mStopMode = stopMode;
              mRecStatus = RecStatus.SIGNAL_END;
              signalled = true;
            }
          }
          Logger.log(TAG, "stopRecording():3");
          if (signalled) {
            // Sends a null frame through _recordFrame so the SIGNAL_END branch spawns the end
            // thread now instead of on the next camera frame; that branch does not use the view or
            // the frame.
            recordFrameDefault(null, null, 0);
          }
          Logger.log(TAG, "stopRecording():4");

          mHandler.post(new Runnable() {

            @Override
            public void run() {
              Logger.log(TAG,
                  "stopRecording():5 " + mStopLock.isHeldByCurrentThread());
              // The unlock takes effect only if the handler runs on the thread that called
              // stopRecording, because ReentrantLock ownership is checked first.
              try {
                if (mStopLock.isHeldByCurrentThread()) {
                  mStopLock.unlock();
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      }.start();
    } else {
      Logger.log(TAG, "stopRecording():ignored due to recStatus:" + mRecStatus);
      try {
        if (mStopLock.isHeldByCurrentThread()) {
          mStopLock.unlock();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * release all resource
   */
  public void release() {
    Log.i(TAG, "release()");

    // Only the audio thread and the frame queue are released here; the encoders are finished by
    // the SIGNAL_END path.
    if (mAudioThread != null && EncoderConfig.AUDIO_THREAD_ENABLED) {
      mAudioThread.signalStop();
    }

    mAudioThread = null;
    mInfoQueue.clear();
    mInfoQueue = null;
  }

  public boolean isRecording() {
    int v = mRecStatus.getValue();
    // Both bounds are strict, so this returns false while a stop is in progress (SIGNAL_END) as
    // well as when recording is off.
    return RecStatus.RECORDING_OFF.getValue() < v
        && v < RecStatus.SIGNAL_END.getValue();
  }

  /**
   * Counts frames accepted in the loop, including null frames.
   */
  public int getEncodeCount() {
    return mRecordContext.encodeCount;
  }

  public VideoSize getVideoSize() {
    return new VideoSize(mRecordContext.outWidth, mRecordContext.outHeight);
  }

  /**
   * Pending toggles are resolved by parity on the next loop frame: three calls before that frame
   * act as one toggle, two cancel out.
   */
  public void togglePause() {
    mPauseToggleCount.incrementAndGet();
  }

  /**
   * Predicts the pause state once pending toggles are applied. A pause counts as real only once a
   * frame has stamped mPauseStart. For example, not paused with one pending toggle and togglePause
   * true gives true.
   */
  public boolean computeFuturePaused(boolean togglePause) {
    synchronized (mPauseToggleCount) {
      final boolean actualPaused = (mPauseStart > 0 && mPauseEnd == PAUSE_OFF);
      final boolean toggleConfirm = (mPauseToggleCount.get() % 2) == 1;

      final boolean futurePaused;
      if (toggleConfirm && togglePause) {
        futurePaused = !actualPaused;
      } else {
        futurePaused = actualPaused;
      }

      Log.d(TAG,  "actualPaused:" + actualPaused + " willChange:"
          + toggleConfirm + " => futureIsPaused:" + futurePaused);

      return futurePaused;
    }
  }

  /**
   * Holds the GL side of software encoding. prepare builds GL objects at the output size, draw
   * consumes queued frames, and finish releases them. It runs on the GL thread through
   * mGlThreadRunner, or inline from enqueueFrame and sendEofFrames with repeat false.
   */
  private class GlEncodeWorker implements GlWork {
    Framebuffers mGlRenderer;
    TextureDrawer mTextureDrawer;
    OffscreenTarget mOffscreenTarget;
    FloatBuffer mVertexBuffer;
    FloatBuffer mTexCoordBuffer;
    String TAG = GlEncodeWorker.class.getSimpleName();
    int mWorkerId;
    /**
     * Set by cancel; it is checked only after an item has been handled, so a worker blocked in
     * takeFirst does not see it until another item arrives.
     */
    boolean mEofReceived;

    public GlEncodeWorker(int workerId) {
      mWorkerId = workerId;
      mEofReceived = false;
    }

    /**
     * Creates the intermediate framebuffers and the offscreen target at outWidth x outHeight, and
     * fills the quad buffers once so each draw can reuse them.
     */
    @Override
    public void prepare() {
      Log.d(TAG, "glWorkPre:base:" + mWorkerId + "threadId:"
          + android.os.Process.myTid() + " ++++");
      Framebuffers.checkGlError("pre");
      mGlRenderer = new Framebuffers();
      mTextureDrawer = new TextureDrawer();
      mOffscreenTarget = new OffscreenTarget();
      Log.d(TAG, "glWorkPre:01");

      mOffscreenTarget.initProgram();
      mTextureDrawer.initialize();

      mOffscreenTarget
          .createFramebuffer(mRecordContext.outWidth, mRecordContext.outHeight);
      Log.d(TAG, "glWorkPre:02");
      mGlRenderer.create(mRecordContext.outWidth,
          mRecordContext.outHeight, false,
          EncoderConfig.BUFFER_COUNT);

      Framebuffers.checkGlError("post");
      Log.d(TAG, "glWorkPre:03");
      // Uses direct buffers in native byte order, 4 bytes per float, which is the layout GL needs
      // for client-side vertex arrays.
      mVertexBuffer = ByteBuffer
          .allocateDirect(
              EncoderConfig.VERTICES.length * 4)
          .order(ByteOrder.nativeOrder()).asFloatBuffer();
      mTexCoordBuffer = ByteBuffer
          .allocateDirect(TexCoords.DEFAULT.length * 4)
          .order(ByteOrder.nativeOrder()).asFloatBuffer();
      Log.d(TAG, "glWorkPre:04");
      mVertexBuffer.clear();
      mVertexBuffer
          .put(EncoderConfig.VERTICES)
          .position(0);
      mTexCoordBuffer.clear();
      // Texture coordinates use normal rotation with no flip, so the frame is copied upright.
      mTexCoordBuffer.put(
          TexCoords.forRotation(DisplayRotation.NORMAL, false, false)).position(0);

      Log.d(TAG, "glWorkPre:05");
      Framebuffers.checkGlError("vertex");
      Log.d(TAG, "glWorkPre:base:" + mWorkerId + " ----");
    }

    /**
     * Each NORMAL frame is drawn into texture 0 of mGlRenderer and then rendered into the
     * offscreen target. Its pixels are read from there into the FFmpeg pool buffer. Returns true
     * to ask for another call, and false once an EOF or non-NORMAL item or an interrupt ends the
     * loop.
     */
    @Override
    public boolean draw(boolean repeat) {

      boolean endLoop = false;
      boolean interrupted = false;

      do {
        try {
          EncodeFrame info = mInfoQueue.takeFirst();
          // Any kind other than NORMAL ends the loop after it is handled.
          endLoop = (info.getKind() != EncodeFrame.FrameKind.NORMAL);
          if (info.getKind() == EncodeFrame.FrameKind.NORMAL) {
            Log.i(TAG, mWorkerId + ":Normal Frame");
            final long start = System.currentTimeMillis();

            mGlRenderer.attachTexture(0);
            FrameSource fb = info.getFrame();
            mTextureDrawer.draw(
                fb.getTextureId(),
                mVertexBuffer,
                mTexCoordBuffer,
                mGlRenderer.getWidth(),
                mGlRenderer.getHeight(),
                true);
            mOffscreenTarget.bindFramebuffer();
            // Only buffer index 0 is used, even though BUFFER_COUNT buffers are created.
            final int currentFrameId = 0;

            mOffscreenTarget.renderTexture(mGlRenderer.getTexture(currentFrameId), false);

            // Held while reading the pool slot and setting its pts; an interrupt while waiting
            // goes to the catch, which ends the loop.
            FFmpeg.muxLock.lockInterruptibly();

            final long videoSemiFrame = FFmpeg.getVideoSemiFrame();
            Log.d(TAG, "encodeCnt:" + getEncodeCount() + " semiFrame:" + videoSemiFrame);
            // Pixels are written only when the slot handle is neither 0 nor -1 and the mux is
            // still alive; otherwise the frame is skipped but still recycled.
            if (videoSemiFrame == 0)
              Log.e(TAG, "null addr");
            else if (videoSemiFrame == -1)
              Log.e(TAG, "encoder closed");
            else if (FFmpeg.isMuxAlive() == 0)
              Log.i(TAG, "muxVideoPool is released (skip processing)");
            else {
              long buf_addr = FFmpeg.VideoPoolGetBuffAddr(videoSemiFrame);

              Log.d(TAG, "working " + mOffscreenTarget.getOutputWidth()
                  + " " + mOffscreenTarget.getOutputHeight() + " addr:" + buf_addr);
              // Writes width x height x 4 bytes of RGBA to the native address; a 720x1280 output
              // needs 3,686,400 bytes.
              NativeGL.glReadPixels(0, 0, mOffscreenTarget.getOutputWidth(),
                  mOffscreenTarget.getOutputHeight(), GLES20.GL_RGBA,
                  GLES20.GL_UNSIGNED_BYTE, buf_addr);
              // Converts pause-adjusted milliseconds into a frame-number pts: 1016 ms at 30 fps
              // gives 30.48, which rounds to 30.
              int ms = Math.round(info.getTimestamp() * EncoderConfig.fps / 1000.0f);
              FFmpeg.setVideoPoolPts(ms);
              Log.d(TAG, "setPts(C) ts:" + info.getTimestamp()
                  + " fps:" + EncoderConfig.fps + " pts:" + ms);
              FFmpeg.signalVideoProduced();
            }

            FFmpeg.muxLock.unlock();

            // give back to camera
            FrameSource soucefb = info.getFrame();
            // Runs whether or not pixels were written, so a skipped frame still returns its
            // buffer.
            FrameDispatcher.getInstance().recycle(soucefb, false);

            mOffscreenTarget.unbindFramebuffer();

            final long costtime = System.currentTimeMillis() - start;
            Log.v(TAG, mWorkerId + "::glReadPixel:" + costtime);
          } else if (info.getKind() == EncodeFrame.FrameKind.EOF) {
            Log.i(TAG, mWorkerId + ":EoF Frame");

            Log.i(TAG, mWorkerId + ":video got EOF - Send");

            // A pts of -1 tells the mux that the video has ended; only the first EOF taken is
            // handled before draw returns false.
            FFmpeg.setVideoPoolPts(-1L);
            FFmpeg.signalVideoProduced();
            Log.i(TAG, mWorkerId + ":videoThread fished");
          }
        } catch (InterruptedException ex) {
          endLoop = true;
          interrupted = true;
          Log.i(TAG, mWorkerId + ":interrupt");
        }
        // One item per call when repeat is false; otherwise the loop runs until an end item, an
        // interrupt, or a cancel seen after an item.
        if (repeat == false)
          break;
        else if  (endLoop == true)
          break;
        else if (mEofReceived == true)
          break;
      } while (true);

      if (repeat == true) {
        Log.i(TAG, mWorkerId + ":end EOF interrupt:" + interrupted);
      } else 
        Log.v(TAG, "non repeat glWorkBody end");
      return !endLoop;
    }

    @Override
    public void cancel() {
      this.mEofReceived = true;
    }

    @Override
    public void finish() {
      // Releases the three GL helpers created in prepare.
      mGlRenderer.destroy();
      mOffscreenTarget.release();
      mTextureDrawer.destroy();
    }
  }

  /**
   * Runs on its own init thread. It rejects an incomplete context, resets per-session counters and
   * pause markers, and on the software path builds the mux thread. It returns false on any
   * exception.
   */
  private boolean initRecorder() {
    Log.i(TAG, "outW=" + mRecordContext.outWidth + " outH="
        + mRecordContext.outHeight
        + " totalRecTime=" + mRecordContext.totalRecTime
        + " mOutVideoPath=" + mRecordContext.outVideoPath
        + " mOutAudioPath=" + mRecordContext.outAudioPath);

    try {
      if (mRecordContext.outWidth == 0
          || mRecordContext.outHeight == 0
          || mRecordContext.outVideoPath == null
          || mRecordContext.totalRecTime == 0) {
        Log.w(TAG, "initRecorder(): rCtx data not fullfilled");
        return false;
      }

      // Drops items left from an earlier session, including spare EOF copies.
      mInfoQueue.clear();

      // -1 means the first loop frame sets the time base.
      mRecordContext.firstTime = -1L;
      mRecordContext.pausedTime = 0;
      mRecordContext.encodeCount = 0;

      mPauseStart = PAUSE_OFF;
      mPauseEnd = PAUSE_OFF;

      // should be init to NULL
      mRecordSurfaceEncoder = null;

      if (!mHwEncoding) {
        final boolean enableAudio = EncoderConfig.isAudioEnabled();
        mFfmpegEncoder = new FFmpegMuxThread(
            mRecordContext.outVideoPath,
            new VideoSize(
                mRecordContext.outWidth, mRecordContext.outHeight),
            enableAudio ? -1L : EncoderConfig.REC_TIME,
            EncoderConfig.fps,
                enableAudio ? FFmpegMuxThread.MuxMode.AUDIO_VIDEO
                : FFmpegMuxThread.MuxMode.VIDEO_ONLY,
            true);
      }

      Log.i(TAG, "Init done. mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
      // The frame thread sees this through the volatile field and then moves on to the touch-wait
      // check.
      mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    mTimeLimitReached = !DeviceInfo.useAudioClock()
        || !EncoderConfig.isAudioEnabled();

    Log.d(TAG, "mCondCheckTimeElapse:" + mTimeLimitReached);

    return true;
  }

  private void enqueueFrame(FrameSource fb, long ts) {
    Log.i(TAG, "enqueueFrameInfoForEncoding");
    try {
      EncodeFrame info = new EncodeFrame();
      // Timestamp here is the pause-adjusted encoding time, not the raw camera time.
      info.set(ts, false, false, fb);

      if (EncoderConfig.GL_THREAD_MODE) {
        // glFinish makes sure the producer's GL commands on this texture have completed before the
        // GL thread samples it.
        GLES20.glFinish();
      }

      Log.v(TAG, "mInfoEncodingBridge.offerLast2(info); ++++");
      mInfoQueue.putLast(info);
      if (!EncoderConfig.GL_THREAD_MODE) {
        // In inline mode, draw with repeat false takes exactly one item from the queue.
        mGlWorkTask.draw(/*endthread*/false);
      }
    } catch (InterruptedException ex) {
      Log.i(TAG, "InterruptedException");
    }
  }

  private void startSwEncoding() {
    Log.i(TAG, "startSWFFmpegEncoding()");
    // The mux thread starts first; in GL thread mode the worker then goes to the runner, and
    // otherwise the worker prepared at SIGNAL_START is driven inline.
    mFfmpegEncoder.start();
    if (EncoderConfig.GL_THREAD_MODE) {
      mGlThreadRunner
          .accept(new GlEncodeWorker(
              0));
    }
  }

  private void sendEofFrames() {
    try {
      EncodeFrame info = new EncodeFrame();
      info.setEof();
      Log.i(TAG, "mInfoEncodingBridge.put(EOF)");
      // Puts BUFFER_COUNT copies of the same EOF object in the queue.
      int eofCount = EncoderConfig.BUFFER_COUNT;

      for(int i = 0; i < eofCount; i++)
        mInfoQueue.put(info);

      if (!EncoderConfig.GL_THREAD_MODE) {
        // In inline mode, draw must meet an EOF and return false; a true result means a NORMAL
        // frame was still queued ahead of it.
        if (mGlWorkTask.draw(/*endthread*/false) == true)
          throw new RuntimeException("EOF processing result should stop repeat!");
        mGlWorkTask.finish();
      }
    } catch(InterruptedException e) {
      e.printStackTrace();
    }
  }

  private void stopAvThreads(StopMode stopMode) {
    Log.i(TAG, "SIGNAL_END:thread:stopAVThreads():stopMode:" + stopMode
        + " 1a ++++");
    // The hardware path stops through VideoRecorder. The software path queues EOF, waits for the
    // mux to end, then waits for the mux thread.
    if (mHwEncoding) {
      mHwEncoder.stopRecording(stopMode);
    }
    else /* software encoding */ {
      Log.v(TAG, "SIGNAL_END:thread:swEnd:1aa");
      sendEofFrames();
      Log.v(TAG, "SIGNAL_END:thread:swEnd:1ab");
      FFmpeg.waitMuxEnd();
      Log.v(TAG, "SIGNAL_END:thread:swEnd:1ac");
      mFfmpegEncoder.awaitFinish();
      Log.v(TAG, "SIGNAL_END:thread:swEnd:1ad");
    }

    Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1b");
    if (mAudioThread != null) {
      // The audio thread is signalled only on CANCEL or when audio is enabled; join then blocks
      // until it exits.
      if (stopMode == StopMode.CANCEL || EncoderConfig.isAudioEnabled())
        mAudioThread.signalStop();
      Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1c");
      try {
        mAudioThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    Log.i(TAG, "SIGNAL_END:thread:stopAVThreads(): 1d ----");
  }

  private WriteResult recordFrameDefault(GlSurfaceView view,
      FrameSource fb, long ts) {
    return _recordFrame(view, fb, ts, 1.0f);
  }

  /**
   * The whole body runs under mStatusLock, so frame handling is serialized with stopRecording's
   * signal and with the end thread's reset to RECORDING_OFF.
   */
  private WriteResult _recordFrame(GlSurfaceView view,
      FrameSource fb, long ts, float sharpnessRatio) {
    synchronized (mStatusLock) {
      WriteResult result = WriteResult.NOT_WRITTEN;

      if (mRecStatus == RecStatus.RECORDING_OFF) {
        if ((frameCounter++) % 100 == 0)
          Log.d(TAG, "_recordFrame:RECORDING_OFF skip processing");
      } else
        Log.d(TAG, "_recordFrame():mRecStatus:" + mRecStatus);

      // INIT_CALLED is set before anything else so a later frame cannot start a second init while
      // initRecorder runs on its own thread.
      if (mRecStatus == RecStatus.SIGNAL_START) {

        mRecStatus = RecStatus.INIT_CALLED;

        Log.i(TAG, "1a - init");

        if (mHandler != null) {
          mHandler
              .sendEmptyMessage(5890);
        }

        // mkdir creates only the last directory level.
        File sdcard = new File(EncoderConfig.OUTPUT_DIR);
        if (!sdcard.exists()) sdcard.mkdir();

        // The hardware encoder starts on the frame thread using view.glContext, so on this path
        // the first frame after startRecording must carry a non-null view.
        if (mHwEncoding) {
          mHwEncoder = new VideoRecorder();
          mHwEncoder.startRecording(mRecordContext.outVideoPath,
              mRecordContext.outWidth, mRecordContext.outHeight,
              EncoderConfig.fps, (GlContext) view.glContext,
              mHandler);
          if (EncoderConfig.isAudioEnabled()) {
            mRecordSurfaceEncoder = new AudioEncoder(
                mHwEncoder.getEncoderCore(), mHandler);
          }
        }

        /* audio */
        if (EncoderConfig.AUDIO_THREAD_ENABLED) {
          // Audio starts before init; it waits in the touch-wait branch until the hardware is
          // ready.
          mAudioThread = new AudioRecorderThread(mRecordContext,
              EncoderConfig.isAudioEnabled(),
              mRecordSurfaceEncoder);
          mAudioThread.start();
        }

        /* video/audio common */
        final Thread initThread = new Thread() {
          @Override
          public void run() {
            Log.i(TAG, "thread:initRecorder");
            boolean success = initRecorder();
            if (!success) {
              if (mHandler != null) {
                mHandler.sendMessage(mHandler
                    .obtainMessage(
                        6050,
                        "init failed!"));
              }
              mRecStatus = RecStatus.RECORDING_OFF;
            }
          }
        };

        // Init runs off the frame thread, so this call returns while later frames see INIT_CALLED
        // and are ignored until init finishes.
        initThread.start();

        if (!mHwEncoding) {
          if (!EncoderConfig.GL_THREAD_MODE)
          {
            // Prepared here because in this mode GL work happens on the frame thread.
            mGlWorkTask = new GlEncodeWorker(0);
            mGlWorkTask.prepare();
          }
        }

        EncoderConfig.NULL_FRAME_COUNT = 0;
        EncoderConfig.ENCODED_FRAME_STAT = 0;
        EncoderConfig.SKIPPED_FRAME_STAT = 0;
      } else if (mRecStatus == RecStatus.INIT_DONE_AND_TIMER_NOT_SET) {
        final long touchWaitTime = System.currentTimeMillis()
            - mRecStartTime;

        Log.d(TAG, "touchWaitTime:" + touchWaitTime);

        // Frames arriving within the touch wait after startRecording are dropped, and the state
        // stays INIT_DONE_AND_TIMER_NOT_SET.
        if (touchWaitTime < mTouchWaitMs) {
          Log.i(TAG, "1b - touch and wait");
          return result;
        }
        // Frames dropped during the touch wait do not count toward encodeCount.
        resetEncodeCount();

        if (EncoderConfig.AUDIO_THREAD_ENABLED) {
          Log.i(TAG, "1c - set timer wait audio HW");
          // Blocks the frame thread, while it holds mStatusLock, until the audio hardware reports
          // ready.
          mAudioThread.waitUntilHwReady();
          Log.i(TAG, "1d - run audio " +
              ": audioThread" + mAudioThread);
          mAudioThread.clearPauseRequest();
        }

        if (!mHwEncoding) {
          startSwEncoding();
        }

        mRecStatus = RecStatus.INIT_DONE_AND_TIMER_SET;
        Log.i(TAG, "1e - RecStatus.INIT_DONE_AND_TIMER_SET");

        // Set in the same call, so the frame that finishes the start falls through into the loop
        // branch below and is encoded.
        mRecStatus = RecStatus.RECORDING_IN_LOOP;

        if (mHandler != null) {
          mHandler.sendEmptyMessage(5891);
          mHandler.sendEmptyMessage(6030);
          mHandler.sendEmptyMessage(5880);
        }
      }

      if (RecStatus.RECORDING_IN_LOOP == mRecStatus) {
        mRecStatus = RecStatus.RECORDING_IN_LOOP;
        Log.i(TAG,
            "2 - rCtx.encodeCnt:" + mRecordContext.encodeCount);

        // record first sample time
        if (mRecordContext.firstTime < 0) {
          Log.d(TAG, "update firstTime:"
              + mRecordContext.firstTime + " => " + ts);
          mRecordContext.firstTime = ts;
        }

        synchronized (mPauseToggleCount) {
          // getAndSet(0) consumes every pending toggle at once; an odd count means one toggle.
          final boolean togglePause = ((mPauseToggleCount.getAndSet(0)) % 2) == 1;

          if (togglePause) {
            final boolean actualPaused = (mPauseStart == PAUSE_OFF
                && mPauseEnd == PAUSE_OFF);

            final boolean confirmPaused = (mPauseStart > 0
                && mPauseEnd == PAUSE_OFF);

            // No pause active means request a pause; a pause in effect means request a resume; any
            // other mix, such as a direct request not yet consumed, throws.
            if (actualPaused) { /* pause here */
              requestPause();
            } else if (confirmPaused) {/* resume here */
              requestResume();
            } else {
              throw new RuntimeException("exception!");
            }
          }

          // consume pause and resume message
          if (mPauseStart == PAUSE_REQUEST_PAUSED) {
            mPauseStart = ts;
            if (mAudioThread != null) {
              mAudioThread.recordPause();
            }
            if (mHandler != null) {
              mHandler
                  .sendEmptyMessage(6040);
            }
          }

          if (mPauseEnd == PAUSE_REQUEST_RUN) {
            if (mAudioThread != null) {
              mAudioThread.recordResume();
            }
            mPauseEnd = ts;
            // A pause stamped at 5000 and a resume at 8000 adds 3000 ms to pausedTime.
            mRecordContext.pausedTime += (mPauseEnd - mPauseStart);
            Log.d(TAG, "Paused time:"
                + mRecordContext.pausedTime);
            mPauseEnd = PAUSE_OFF;
            mPauseStart = PAUSE_OFF;
            if (mHandler != null) {
              mHandler
                  .sendEmptyMessage(6041);
            }
          }

          // Frames during a pause are neither encoded nor counted.
          if (mPauseStart != PAUSE_OFF) {
            Log.d(TAG, "Video Paused...");
            result = WriteResult.NOT_WRITTEN;
            return result;
          }
        }

        // adjusted encoding elapsed time
        long encodingTime = ts
            - mRecordContext.pausedTime
            - mRecordContext.firstTime;

        // limitTime
        if (mTimeLimitReached == true && encodingTime > EncoderConfig.REC_TIME * 1000) {
          Log.i(TAG,
              "auto SIGNAL_END by recTime end:"
                  + encodingTime);
          mRecStatus = RecStatus.SIGNAL_END;
        }
        // With REC_TIME 10 and 30 fps, the 301st frame sees encodeCount 300, ends the recording
        // and is not encoded.
        if (mTimeLimitReached == true && mRecordContext.encodeCount >= EncoderConfig.REC_TIME
            * EncoderConfig.fps) {
          Log.i(TAG,
              "auto SIGNAL_END by frameNum:"
                  + mRecordContext.encodeCount);
          mRecStatus = RecStatus.SIGNAL_END;
        } else {
          if (fb == null) {
            Log.w(TAG,
                "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
            EncoderConfig.NULL_FRAME_COUNT++;
            result = WriteResult.WRITTEN_AND_ENCODED;
          } else {
            Log.i(TAG, "encode queueing pts:"
                + encodingTime);
            if (mHwEncoding) {
              // Hardware rendering runs on the calling thread with the pause-adjusted time.
              mHwEncoder.renderFrame(fb,
                  mRecordContext.outWidth,
                  mRecordContext.outHeight,
                  encodingTime, sharpnessRatio);
            }

            else
              enqueueFrame(fb, encodingTime);
            result = WriteResult.WRITTEN_AND_ENCODED;
          }
          // Incremented for null frames too, so they count against the frame limit.
          incrementEncodeCount();
          Log.d(TAG, "done - encodeCnt:++getEncodeCnt():"
              + getEncodeCount());
        }
      } else if (RecStatus.SIGNAL_END == mRecStatus) {
        // Reached from stopRecording's null frame or from the first frame after a limit; later
        // frames are ignored until the end thread finishes.
        if (!mIsProcessingStop) {
          Log.i(TAG, "SIGNAL_END ++++ :" + "mStopMode:"
              + mStopMode);
          mIsProcessingStop = true;

          new Thread() {
            @Override
            public void run() {
              Log.i(TAG, "SIGNAL_END:thread 0 ++++");

              // Stop record
              if (mHandler != null) {
                // Showing please wait info
                mHandler
                    .sendEmptyMessage(5881);
                mHandler
                    .sendEmptyMessage(5882);
              }
              // mStopMode is read when the thread runs; stopRecording sets it before SIGNAL_END.
              stopAvThreads(mStopMode);
              if (mStopMode == StopMode.CANCEL) {
                if (mHandler != null) {
                  mHandler
                      .sendEmptyMessage(5883);
                }
              } else {
                if (mHwEncoding) {
                  // On the hardware path, polls every 50 ms until the muxer reports that it has
                  // stopped.
                  while (VideoEncoderCore
                      .isMuxerStarted()) {
                    Log.d(TAG,
                        "wait muxer ended...");
                    try {
                      Thread.sleep(50);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  }
                }

                if (mHandler != null) {
                  mHandler
                      .sendEmptyMessage(5883);

                  mHandler.sendEmptyMessage(5885);
                }
              }

              Log.i(TAG, "SIGNAL_END:thread 3");
              // RECORDING_OFF is set under mStatusLock so startRecording, which waits while
              // status is SIGNAL_END, can begin a new recording only after the threads are
              // stopped.
              synchronized (mStatusLock) {
                mRecStatus = RecStatus.RECORDING_OFF;
                mIsProcessingStop = false;
              }

              Log.i(TAG, "SIGNAL_END:thread 4 ----");
            }

          }.start();
          Log.v(TAG, "SIGNAL_END ---");
        } else
          Log.i(TAG, "SIGNAL_END:mIsProcessingStop:true => ignore");

      }

      return result;
    }
  }


  /**
   * encodeCount lives in the shared context, and getEncodeCount reads it from there.
   */
  private void resetEncodeCount() {
    mRecordContext.encodeCount = 0;
  }

  private void incrementEncodeCount() {
    mRecordContext.encodeCount++;
  }
}
