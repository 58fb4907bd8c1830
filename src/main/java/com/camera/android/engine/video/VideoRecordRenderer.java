/*
 * Draws each camera texture to the preview and, when a pooled frame buffer is free, also into that
 * buffer, then hands the frame to the recorder; it also works out frame rate, encode size and
 * collage cell layout. The expected order is: onSurfaceCreated builds the recorder once,
 * updateSurfaceSize reports whether a re-init is needed, initTextures sets up the FrameDispatcher
 * pool and sets initDone, and then drawFrame feeds renderFrame. startRecording writes cropped,
 * rotated texture coordinates into encoderTexBuffer, which renderFrame reads, and it may start a
 * shared-context encoder thread that accept feeds. pauseRender and releaseGL undo this setup.
 */
package com.camera.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.ogles.EglEnvironment;
import com.camera.android.engine.base.ogles.GlContext;
import com.camera.android.engine.base.ogles.GlSurfaceView;
import com.camera.android.engine.base.ogles.LegacyGlContext;
import com.camera.android.engine.base.ogles.render.Framebuffers;
import com.camera.android.engine.base.ogles.render.GlWork;
import com.camera.android.engine.base.ogles.render.RenderThread;
import com.camera.android.engine.base.ogles.render.WorkCallback;
import com.camera.android.engine.base.util.DeviceInfo;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.video.common.CameraRotation;
import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.FrameDispatcher;
import com.camera.android.engine.video.common.RecordConfig;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.common.VideoConfig;
import com.camera.android.engine.video.common.VideoSize;
import com.camera.android.engine.video.surface.gl.FrameSource;
import com.camera.android.engine.video.surface.gl.TextureDrawer;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Passes itself to VideoRecorderController as the WorkCallback, so GL work sent through accept
 * runs on encoderThread, which exists only after startEncodeThread has run.
 */
public class VideoRecordRenderer implements WorkCallback {

    /**
     * Draws a texture with the given vertex and texture-coordinate buffers at the given size into
     * whatever target is bound; used for both the encoder buffer and the preview.
     */
    private TextureDrawer textureProcessor = new TextureDrawer();
    private VideoRecorderController recorder;
    private RenderThread encoderThread;
    private MessageHandler messageHandler;
    private GlSurfaceView glSurfaceView;

    /**
     * Quad vertices for the preview draw; filled once in the constructor and rewound to position 0
     * so GL reads from the start.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private FloatBuffer rotatedTexBuffer;
    /**
     * Texture coordinates for the preview draw, built once from the NORMAL rotation with the
     * second flip flag set.
     */
    private FloatBuffer flippedTexBuffer;
    private FloatBuffer encoderVertexBuffer;
    /**
     * Starts as TexCoords.DEFAULT; startRecording replaces it with rotation-, flip- and
     * crop-adjusted coordinates for the encoder draw.
     */
    private FloatBuffer encoderTexBuffer;

    private int textureId;
    private int frameWidth;
    private int frameHeight;

    private int previewWidth;
    private int previewHeight;
    /**
     * -1 until the first drawFrame; renderFrame passes the latest value to the recorder as the
     * frame timestamp.
     */
    private long lastTimestamp;
    /**
     * Counts frames that held an encoder buffer but were NOT_WRITTEN, since the last
     * WRITTEN_AND_ENCODED; drawFrame turns verbose logging off once it reaches 10.
     */
    private int unwrittenFrameCount;
    /**
     * Set only by initTextures and cleared by pauseRender; while false, drawFrame drops every
     * frame.
     */
    private boolean initDone;

    /**
     * Works in stages, and each later stage overrides the earlier one: a base rate from the
     * performance level, then hardware-encoder rules, then an EngineSettings override, then a
     * low-end cap. Example: level 3 with a supported hardware encoder on SDK 26 gives 30, and a
     * low-end device then caps that at 20.
     */
    public static void setupFps() {
        int devPerfLevel = DeviceInfo.getPerformanceLevel();
        if (1 == devPerfLevel) {
            EncoderConfig.fps = 10;
        } else if (2 == devPerfLevel) {
            EncoderConfig.fps = 15;
        } else {
            EncoderConfig.fps = 20;
        }

        // With the hardware encoder on, the base rate is replaced entirely: level 1 always gets
        // 15; otherwise SDK below 21 gives 15, below 23 gives 20, and newer gives 30, or 30 when
        // hardware encoding is reported unsupported.
        if (EncoderConfig.useHwEncoder) {
            if (EncoderConfig.isHwEncodeSupported()) {
                if (devPerfLevel == 1) {
                    EncoderConfig.fps = 15;
                } else {
                    if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                        EncoderConfig.fps = 15;
                    } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.M) {
                        EncoderConfig.fps = 20;
                    } else {
                        EncoderConfig.fps = 30;
                    }
                }
            } else {
                if (devPerfLevel == 1) {
                    EncoderConfig.fps = 15;
                } else {
                    EncoderConfig.fps = 30;
                }
            }
        }

        // Any defaultLimit other than 9999 replaces the computed rate, whatever it was.
        if (EngineSettings.defaultLimit != 9999) {
            if (EncoderConfig.fps != EngineSettings.defaultLimit) {
                Logger.info("update to hw cam fps (" + EncoderConfig.fps + "!=" + EngineSettings.defaultLimit + "*)");
                EncoderConfig.fps = EngineSettings.defaultLimit;
            }
        }

        // Runs last, so it also caps a defaultLimit override above 20.
        if (DeviceInfo.isLowEndDevice()) {
            if (EncoderConfig.fps > 20) {
                Logger.info("low cpu device => fps 20");
                EncoderConfig.fps = 20;
            }
        }

        Logger.info("SetupFPS: devLevel:" + devPerfLevel + " MedeaEnc:" + EncoderConfig.useHwEncoder + " FPS:" + EncoderConfig.fps);
    }

    public VideoRecordRenderer() {
        // GL reads vertex data from direct buffers in native byte order; Float.SIZE / Byte.SIZE is
        // 32 / 8 = 4 bytes per float.
        vertexBuffer = ByteBuffer.allocateDirect(EncoderConfig.VERTICES.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(EncoderConfig.VERTICES)).position(0);

        // This allocation is replaced when initRotatedTexBuffer runs below.
        rotatedTexBuffer = ByteBuffer.allocateDirect(EncoderConfig.VERTICES.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        textureCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        flippedTexBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        encoderTexBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        encoderVertexBuffer = ByteBuffer.allocateDirect(EncoderConfig.VERTICES.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) encoderVertexBuffer).clear();
        encoderVertexBuffer.put(EncoderConfig.VERTICES);

        ((Buffer) textureCoordBuffer).clear();
        ((Buffer) textureCoordBuffer.put(TexCoords.DEFAULT)).position(0);

        ((Buffer) encoderTexBuffer).clear();
        ((Buffer) encoderTexBuffer.put(TexCoords.DEFAULT)).position(0);

        ((Buffer) flippedTexBuffer).clear();
        ((Buffer) flippedTexBuffer.put(TexCoords.forRotation(DisplayRotation.NORMAL, false, true))).position(0);

        // Fills rotatedTexBuffer with a new buffer, replacing the one allocated above.
        initRotatedTexBuffer();
        encoderThread = null;

        // Resets the per-session state; initDone stays false until initTextures, so drawFrame
        // ignores frames until then.
        this.lastTimestamp = -1;
        initDone = false;
        this.textureId = 0;
        unwrittenFrameCount = 0;
    }

    /**
     * Called with a GL context current, which initMaxTextureSize needs for its glGetIntegerv
     * query.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The recorder is built only once; later surface creations reuse it until releaseGL sets
        // it to null.
        if (recorder == null) {
            initMaxTextureSize();

            RecordConfig recordConfig = new RecordConfig(EncoderConfig.recordOption);
            recorder = new VideoRecorderController(this, recordConfig, messageHandler);
        }

        // Unlike the recorder, the drawer is initialized on every call.
        if (textureProcessor != null) {
            textureProcessor.initialize();
        }
    }

    /**
     * Always stores the frame size used for the preview draw, but returns true only when the
     * preview size changed or init has not finished; a true result means the caller must set up
     * again, for example with initTextures.
     */
    public boolean updateSurfaceSize(int frameWidth, int frameHeight,
                                     int devPreviewWidth, int devPreviewHeight, GlSurfaceView glSurfaceView) {
        boolean doInit = false;
        Logger.info("Marvin memory w" + devPreviewWidth + " h:" + devPreviewHeight + " / " + frameWidth + " / " + frameHeight);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Example: a second call with the same 1080x1920 preview after initDone returns false and
        // leaves the handler and surface view untouched.
        if (this.previewWidth == devPreviewWidth &&
                this.previewHeight == devPreviewHeight && initDone) {
            Logger.info("Marvin memory: onSurfaceChanged() size is the same => stop init from surface change");
            doInit = false;
        } else {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(6030);
            }

            // new init only happens here
            this.previewWidth = devPreviewWidth;
            this.previewHeight = devPreviewHeight;
            // This surface view is later passed to recordFrame and provides the EGL context that
            // startEncodeThread shares.
            this.glSurfaceView = glSurfaceView;

            doInit = true;
        }

        return doInit;
    }

    /**
     * Synchronized with renderFrame and togglePause, so a frame is not drawn while one of them
     * holds the lock.
     */
    public synchronized void drawFrame(long ts, int texId, float speed) {

        if (initDone == false) {
            Logger.warn("onDrawFrame() initDone false");
            return;
        }

        // Verbose logging stays on until 10 frames in a row go unwritten, and comes back after the
        // next WRITTEN_AND_ENCODED resets the count.
        EncoderConfig.verboseLog = unwrittenFrameCount < 10;

        lastTimestamp = ts;
        renderFrame(texId, speed);
    }

    /**
     * Returns true only when a recorder exists and is not already recording. Otherwise it logs and
     * does nothing, and the texture coordinates and encoder thread are left as they were.
     */
    public boolean startRecording(VideoConfig videoConfig, boolean recMixAudio) {

        boolean startRecOK = false;

        if (recorder == null) {
            Logger.error("mCandyRecorder is null");
        } else if (recorder.isRecording()) {
            Logger.warn("Recording is already started. ignore startRecording()");
        } else {
            DisplayRotation rot = toGlRotation(videoConfig.rotation);
            boolean isPortrait = DisplayRotation.isPortrait(rot);

            Logger.info("Rotation:" + rot + " horzFlip:" + videoConfig.horzFlip);
            // Portrait passes horzFlip as the first flag and true as the second; landscape passes
            // false as the first flag and the inverse of horzFlip as the second.
            float[] mPreviewSrcVertex = TexCoords.forRotation(rot, isPortrait ? videoConfig.horzFlip : false, isPortrait
                                            ? true : !videoConfig.horzFlip);

            Logger.info("startRecording:RenderPreview WH:" + previewWidth + "/" + previewHeight +
                    " encoderOutWH:" + videoConfig.encodeRect.width() + "/" + videoConfig.encodeRect.height());
            float previewAspectRatio = (float) previewWidth / previewHeight;
            // Portrait compares the preview width/height with the encode width/height, and
            // landscape compares it with the encode height/width. Example: a 1080x1920 preview
            // gives 0.5625 and a 480x640 portrait encode gives 0.75, so the crop below runs.
            float actualVideoAspectRatio = isPortrait ? ((float) videoConfig.encodeRect.width() / videoConfig.encodeRect.height())
                    : ((float) videoConfig.encodeRect.height() / videoConfig.encodeRect.width());
            if (Math.abs(previewAspectRatio - actualVideoAspectRatio) > .01) {
                // The shift is half the preview's height-minus-width over its height. Example:
                // 1080x1920 gives 840/1920 = 0.4375, so 0.21875.
                float diff = (float) (previewHeight - previewWidth) / previewHeight;
                float y_texverflown_rate = diff / 2;

                Logger.debug("mPreviewSrcVertex:crop:isPortrait:" + isPortrait + "dy:" + y_texverflown_rate);
                // Odd indices are the y components of the four coordinates. Portrait CW_0 moves
                // indices 1 and 3 one way and 5 and 7 the other, other portrait rotations reverse
                // this, and landscape pairs 1 with 5 against 3 with 7.
                if (isPortrait) {
                    if (videoConfig.rotation == CameraRotation.CW_0) {
                        mPreviewSrcVertex[1] = mPreviewSrcVertex[1] + y_texverflown_rate;
                        mPreviewSrcVertex[3] = mPreviewSrcVertex[3] + y_texverflown_rate;
                        mPreviewSrcVertex[5] = mPreviewSrcVertex[5] - y_texverflown_rate;
                        mPreviewSrcVertex[7] = mPreviewSrcVertex[7] - y_texverflown_rate;
                    } else {
                        mPreviewSrcVertex[1] = mPreviewSrcVertex[1] - y_texverflown_rate;
                        mPreviewSrcVertex[3] = mPreviewSrcVertex[3] - y_texverflown_rate;
                        mPreviewSrcVertex[5] = mPreviewSrcVertex[5] + y_texverflown_rate;
                        mPreviewSrcVertex[7] = mPreviewSrcVertex[7] + y_texverflown_rate;
                    }
                } else {
                    mPreviewSrcVertex[1] = mPreviewSrcVertex[1] + y_texverflown_rate;
                    mPreviewSrcVertex[3] = mPreviewSrcVertex[3] - y_texverflown_rate;
                    mPreviewSrcVertex[5] = mPreviewSrcVertex[5] + y_texverflown_rate;
                    mPreviewSrcVertex[7] = mPreviewSrcVertex[7] - y_texverflown_rate;
                }
            }

            /*
             * launch the encoder thread when:
             * 1: VideoGlobal.ENCODER_MULTI_THREAD == null;
             * 2: VideoGlobal.ENCODER_MULTI_THREAD == true;
             */

            if (encoderThread == null && (EncoderConfig.encoderMultiThread == null || EncoderConfig.encoderMultiThread)) {
                // Blocks the calling thread, checking every 50 ms until the thread reports a
                // non-null init result; an interrupt is logged and the wait goes on.
                startEncodeThread(glSurfaceView);

                Boolean hasInit;
                do {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    hasInit = encoderThread.isInitialized();
                } while (hasInit == null);

                // Stores the result, so after a false the condition above never starts the thread
                // again, even after pauseRender clears encoderThread.
                EncoderConfig.encoderMultiThread = hasInit;
            }
            Logger.info("VideoGlobal.ENCODER_MULTI_THREAD:" + EncoderConfig.encoderMultiThread);

            ((Buffer) encoderTexBuffer).clear();
            ((Buffer) encoderTexBuffer.put(mPreviewSrcVertex)).position(0);

            // Output and time limit are set before startRecording is called.
            recorder.setOutput(videoConfig.outputPath, videoConfig.audioPath,
                    videoConfig.encodeRect.width(), videoConfig.encodeRect.height());
            recorder.setRecTimeLimit(EncoderConfig.REC_TIME);
            recorder.startRecording(EncoderConfig.recordMode, EncoderConfig.useHwEncoder);
            startRecOK = true;
        }

        return startRecOK;
    }

    /**
     * Does nothing when no recorder exists.
     */
    public void stopRecording(StopMode stopMode) {
        if (recorder != null) {
            recorder.stopRecording(stopMode);
        }
    }

    public void setHandler(MessageHandler drawHandler) {
        messageHandler = drawHandler;
    }

    /**
     * Requires onSurfaceCreated to have created the recorder, with releaseGL not called since.
     */
    public synchronized void togglePause() {
        recorder.togglePause();
    }

    /**
     * Releases the frame-buffer pool and clears initDone, so frames are dropped until initTextures
     * runs again. The encoder thread is stopped and its reference cleared, so the next
     * startRecording may start a new one.
     */
    public void pauseRender() {
        FrameDispatcher.getInstance().release();

        initDone = false;
        stopEncodeThread();
        encoderThread = null;
    }

    /**
     * Does everything pauseRender does and also drops the handler and releases the recorder, so
     * the next onSurfaceCreated builds a fresh recorder.
     */
    public void releaseGL() {
        Logger.warn("memory: releaseGL()");
        pauseRender();

        messageHandler = null;
        if (recorder != null) {
            recorder.release();

            recorder = null;
        }

        Framebuffers.checkGlError("releaseGL");
    }

    public boolean isInitDone() {
        return initDone;
    }

    public boolean isRecording() {
        // False when no recorder exists.
        return recorder != null ? recorder.isRecording() : false;
    }

    /**
     * Computes the encode width and height for the given rotation.
     */
    public static VideoSize computeEncodeSize(CameraRotation rotation,
                                                  boolean recordingLand4x3) {
        int w, h;

        // CW_90 and CW_270 keep w as width; every other rotation swaps the pair at the end.
        boolean rot90 = rotation == CameraRotation.CW_90 || rotation == CameraRotation.CW_270;
        // The size tiers are: SDK below 18 gives 640 or 480 by 360; SDK 21 or higher with
        // performance level above 2 gives 1280 or 960 by 720; the hardware encoder on a low-end
        // device without a 90-degree rotation gives 640 or 480 by 360; anything else gives 852 or
        // 640 by 480.
        if (Build.VERSION.SDK_INT < 18) {
            w = recordingLand4x3 ? 640 : 480;
            h = 360;
        } else {
            if (Build.VERSION.SDK_INT >= 21 &&
                    DeviceInfo.getPerformanceLevel() > 2) {
                w = recordingLand4x3 ? 1280 : 960;
                h = 720;
            } else if (EncoderConfig.useHwEncoder && DeviceInfo.isLowEndDevice() && !rot90) {
                w = recordingLand4x3 ? 640 : 480;
                h = 360;
            } else {
                w = recordingLand4x3 ? 852 : 640;
                h = 480;
            }
        }
        VideoSize encSz;

        // Example: CW_0 at SDK 28, level 3, with recordingLand4x3 true gives w 1280 and h 720,
        // returned as VideoSize(720, 1280).
        if (rot90) {
            encSz = new VideoSize(w, h);
        } else {
            encSz = new VideoSize(h, w);
        }
        return encSz;
    }

    /**
     * 计算 画幅分割包含每一个画幅的矩形
     * The output size is written back into recordSize.
     *
     * @param frameRatio  : 画幅比例
     */
    public static Rect[] computeCollageRects(VideoSize recordSize,
                                                 int cols, int rows, float frameRatio,
                                                 CameraRotation previewRot) {
        // Copy of the incoming size, kept only for the log line, because recordSize may be swapped
        // and then overwritten.
        VideoSize inputSz = new VideoSize();
        inputSz.width = recordSize.width;
        inputSz.height = recordSize.height;

        // A square record size aligns cell heights to 8; otherwise they align to 4.
        boolean isSquare = recordSize.width == recordSize.height;

        VideoSize collageSz = new VideoSize();

        boolean isLandscape = CameraRotation.isLandscape(previewRot);

        // Outside landscape the width-to-height ratio is inverted, so 0.75 becomes about 1.333.
        frameRatio = isLandscape ? frameRatio : 1 / frameRatio;

        // Fewer columns than rows, or equal counts in landscape, size cells from the height;
        // otherwise cells are sized from the width after making sure width is not less than
        // height.
        if (cols <= rows && (cols != rows || CameraRotation.isLandscape(previewRot))) {
            collageSz.height = alignTo(recordSize.height / rows, isSquare ? 8 : 4);
            // Example: 720x1280, 1 column and 2 rows, not landscape, ratio 0.75: the height is
            // 1280/2 = 640, and the width rounds 640 * 1.333 to 853, which aligns up to 856.
            collageSz.width = alignTo(Math.round((collageSz.height * frameRatio)), 8);
        } else {
            if (recordSize.width < recordSize.height) {
                // Swaps both copies so the logged input matches the size that was actually used.
                inputSz.swap();
                recordSize.swap();
            }
            collageSz.width = alignTo(
                    recordSize.width / cols, 8);
            collageSz.height = alignTo(Math.round((collageSz.width * (1 / frameRatio))),
                    isSquare ? 8 : 4);
        }

        // Writes the full grid size back to the caller. Because of alignment this can differ from
        // the input: 720x1280 becomes 856x1280 in the example above.
        recordSize.width = (collageSz.width * cols);
        recordSize.height = (collageSz.height * rows);

        Logger.debug("Coll:inputOutWH:" + inputSz.width + "/" + inputSz.height +
                " col:" + cols + " " + rows + " rot:" + CameraRotation.isLandscape(previewRot)
                + " colWH:" + collageSz.width + "/" + collageSz.height
                + " outWH:" + recordSize.width + "/" + recordSize.height);

        Rect[] rects = new Rect[cols * rows];
        int offX = 0;
        int offY = 0;
        // rowH holds the cell width and colH the cell height.
        int rowH = collageSz.getWidth();
        int colH = collageSz.getHeight();

        // Cells are row-major, with index j * cols + i starting at the origin. Example: with
        // 856x640 cells, cell (i 0, j 1) is Rect(0, 640, 856, 1280).
        for (int j = 0; j < rows; ++j) {
            for (int i = 0; i < cols; i++) {
                rects[j * cols + i] = new Rect(offX + i * rowH, offY + j * colH,
                        offX + (i + 1) * rowH,
                        offY  + (j + 1) * colH);
            }
        }
        return rects;
    }

    public VideoSize getPreviewSize() {
        return new VideoSize(previewWidth, previewHeight);
    }

    public VideoSize getOutputSize() {
        // Reports 0x0 before onSurfaceCreated or after releaseGL.
        return recorder == null ? new VideoSize(0, 0) : recorder.getVideoSize();
    }

    // Draws the texture into a free encoder frame buffer if there is one, then to the preview,
    // and hands the frame to the recorder.
    private synchronized void renderFrame(int texId, float speed) {
        // Reads the timestamp drawFrame stored just before calling this method.
        long ts = lastTimestamp;
        long encDrawStartTime = System.currentTimeMillis();

        // A texture id of -1 skips everything, including the glFlush.
        if (texId != -1) {
            try {
                // Blit to encoder fbo.
                FrameSource fbo = null;
                // Draws into an encoder buffer only when the pool has a free one; otherwise fbo
                // stays null and the recorder still gets the frame, but with no buffer.
                boolean encStoreCond = FrameDispatcher.getInstance().getFreeCount() != 0;

                if (EncoderConfig.verboseLog) {
                    Logger.verbose("Record previewStoreCond(" + encStoreCond + ")");
                }

                if (encStoreCond) {
                    fbo = FrameDispatcher.getInstance().acquire();
                    // The draw lands in the acquired buffer only between attach and detach, and
                    // uses the pool's size instead of the preview frame size.
                    fbo.attach();
                    textureProcessor.draw(texId, encoderVertexBuffer, encoderTexBuffer,
                            FrameDispatcher.getInstance().getWidth(),
                            FrameDispatcher.getInstance().getHeight(), true);

                    fbo.detach();
                }

                textureId = texId;
                // The preview draw happens whether or not an encoder buffer was acquired.
                textureProcessor.draw(texId, vertexBuffer, flippedTexBuffer,
                        frameWidth, frameHeight, true);

                // Requires a recorder; any exception, a null recorder included, is caught below.
                VideoRecorderController.WriteResult ret = recorder.recordFrame(glSurfaceView, fbo, ts, speed);
                if (EncoderConfig.verboseLog) {
                    Logger.info("recRet:" + ret);
                }

                // The result is acted on only when a buffer was acquired. Results other than
                // NOT_WRITTEN leave the buffer with the recorder, and only WRITTEN_AND_ENCODED
                // resets the unwritten count.
                boolean recon = fbo != null;

                if (recon) {
                    if (ret == VideoRecorderController.WriteResult.NOT_WRITTEN) {
                        // Give back ownership to encoder.
                        unwrittenFrameCount++;
                        FrameDispatcher.getInstance().recycle(fbo, true);
                    } else if (ret == VideoRecorderController.WriteResult.WRITTEN_AND_ENCODED) {
                        unwrittenFrameCount = 0;
                    }
                }

                long encDrawEndTime = System.currentTimeMillis();
                if (EncoderConfig.verboseLog) {
                    Logger.verbose("onDrawFrameCapture()-Prof " +
                            (encDrawEndTime - encDrawStartTime));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("error!");
            }

            GLES20.glFlush();
        }
    }

    public void initTextures(int inW, int inH) {
        // Sets the pool to 10 buffers of inW x inH.
        int buffQueue = 10;

        Logger.info(" inW:" + inW + " inH:" + inH + " texNum:" + buffQueue);

        FrameDispatcher.getInstance().init(inW, inH, false, buffQueue);

        // This is the only place initDone becomes true, which lets drawFrame through.
        initDone = true;
    }

    public boolean isEncoderRunning() {
        return FrameDispatcher.getInstance().isRunning();
    }

    /**
     * Any previous thread is stopped first. The new EGL environment shares the surface view's
     * context, so textures drawn on the GL thread can be used on the encoder thread. API 18 and
     * above uses GlContext with an explicit create(); older devices use LegacyGlContext with the
     * shared context set afterwards.
     */
    private void startEncodeThread(GlSurfaceView glSurfaceView) {
        Logger.infoExecute();

        stopEncodeThread();

        EglEnvironment glContext;

        if (DeviceInfo.canUseApi18()) {
            glContext = new GlContext(null, glSurfaceView.glThread.getEglContext());
            glContext.create();
        } else {
            glContext = new LegacyGlContext(new WeakReference<>(null));
            ((LegacyGlContext) glContext).setSharedContext((EGLContext) glSurfaceView.glThread.getEglContext());
        }

        encoderThread = new RenderThread(glContext);
        encoderThread.start();
    }

    /**
     * Waits at most 100 ms for the thread to end and leaves the field set; pauseRender clears it.
     */
    private void stopEncodeThread() {
        if (encoderThread != null && encoderThread.isAlive()) {
            encoderThread.quit();

            try {
                encoderThread.join(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Forwards work to the encoder thread's queue; encoderThread must be non-null, so this needs
     * startEncodeThread to have run and pauseRender not to have run since.
     */
    @Override
    public void accept(GlWork work) {
        encoderThread.enqueue(work);
    }

    DisplayRotation toGlRotation(CameraRotation rotation) {
        // Any rotation other than CW_0, CW_90 or CW_180 maps to ROTATION_270.
        return rotation == CameraRotation.CW_0 ? DisplayRotation.NORMAL :
                rotation == CameraRotation.CW_90 ? DisplayRotation.ROTATION_90 :
                        rotation == CameraRotation.CW_180 ? DisplayRotation.ROTATION_180 :
                                DisplayRotation.ROTATION_270;
    }

    private void initRotatedTexBuffer() {
        final float TEX_VERTICLE_FLIP[] = {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
        };

        Matrix canvasMatrix = new Matrix();
        float rotation = 0.0f;

        float textCoords[] = TEX_VERTICLE_FLIP;

        // The rotation is 0, so mapPoints leaves the coordinates unchanged and the buffer holds
        // the vertically flipped set as written. mapPoints writes in place, which only changes
        // this local array.
        canvasMatrix.postRotate(rotation, 0.5f, 0.5f);
        canvasMatrix.mapPoints(textCoords);

        rotatedTexBuffer = ByteBuffer.allocateDirect(textCoords.length * Float.SIZE / Byte.SIZE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) rotatedTexBuffer.put(textCoords)).position(0);
    }

    private void initMaxTextureSize() {
        // init max texture size
        int[] glParams = new int[1];
        // Needs a current GL context, which onSurfaceCreated provides; the value goes to
        // DeviceInfo.updatePerformanceLevel.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, glParams, 0);
        DeviceInfo.updatePerformanceLevel(glParams[0]);
    }

    /**
     * Rounds up to the next multiple of stride. Example: 853 with stride 8 leaves remainder 5 and
     * becomes 853 + 3 = 856, while 640 is returned as is. A stride of 0 throws
     * ArithmeticException.
     */
    static int alignTo(int toAlign, int stride) {
        int mod = toAlign % stride;
        int alignUp = toAlign;
        if (mod != 0) {
            alignUp = toAlign + (stride - mod);
        }

        return alignUp;
    }

    /**
     * Requires a non-null recorder, just as togglePause does.
     */
    public boolean isRecordingPaused() {
        return recorder.computeFuturePaused(true);
    }
}
