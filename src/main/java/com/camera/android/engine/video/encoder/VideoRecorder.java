/*
 * Feeds the hardware video encoder from GL frames. startRecording creates a VideoEncoderCore,
 * wraps its input Surface in an EGL window surface using the current context's display and config,
 * and prepares a drawer with the full-screen quad. renderFrame draws each frame onto that window,
 * returns the frame to FrameDispatcher and drains output. stopRecording destroys the window
 * surface and stops the core.
 */
package com.camera.android.engine.video.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

import com.camera.android.engine.base.ogles.GlContext;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.FrameDispatcher;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.surface.gl.FrameSource;
import com.camera.android.engine.video.surface.gl.TextureDrawer;
import com.camera.base.util.MessageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Hardware recording: each frame is drawn with the caller's current GL context into a window
 * surface on the encoder's input Surface, stamped with its time and handed to MediaCodec.
 */
public class VideoRecorder {
    private static final String TAG = VideoRecorder.class.getSimpleName();
    private VideoEncoderCore encoderCore;
    private EGLDisplay display;
    private EGLSurface inputWindow;
    private TextureDrawer drawer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public void startRecording(String path, int width, int height, int fps,
                               GlContext glContext, MessageHandler handler) {
        try {
            encoderCore = new VideoEncoderCore(width, height, fps, path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The window surface gets the config of the context current on this GL thread.
        display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        int[] configId = new int[1];
        // Choosing by the context's own config id makes the window surface compatible with that
        // context, which eglMakeCurrent needs.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, numConfigs, 0);
        inputWindow = EGL14.eglCreateWindowSurface(display, configs[0], encoderCore.getInputSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        drawer = new TextureDrawer();
        drawer.initialize();
        vertexBuffer = toBuffer(EncoderConfig.VERTICES);
        // Texture coordinates for no rotation and no flip, built once and reused for every frame.
        texCoordBuffer = toBuffer(TexCoords.forRotation(DisplayRotation.NORMAL, false, false));
    }

    public VideoEncoderCore getEncoderCore() {
        return encoderCore;
    }

    /**
     * Draws the frame into the encoder, gives the frame back to the dispatcher and restores the
     * caller's surface. The time is in milliseconds from the start of the recording.
     */
    public void renderFrame(FrameSource frame, int width, int height, long pts, float scale) {
        // The caller's surfaces and context are saved so that its own drawing resumes unchanged
        // afterwards.
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();

        // The same context is reused, so the frame's texture is usable on the encoder surface.
        EGL14.eglMakeCurrent(display, inputWindow, inputWindow, context);
        drawer.draw(frame.getTextureId(), vertexBuffer, texCoordBuffer, width, height, true, scale);
        // pts is in milliseconds and EGL takes nanoseconds: 40 ms becomes 40,000,000 ns.
        EGLExt.eglPresentationTimeANDROID(display, inputWindow, pts * 1000000L);
        // The swap submits the drawn image to the encoder's Surface.
        EGL14.eglSwapBuffers(display, inputWindow);
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);

        // The frame goes back to the pool once its texture has been drawn.
        FrameDispatcher.getInstance().recycle(frame, true);
        // A non-waiting drain after each frame moves any ready output to the muxer.
        encoderCore.drainEncoder(false);
    }

    public void stopRecording(StopMode stopMode) {
        Log.i(TAG, "stopRecording:" + stopMode);
        // The window surface is destroyed before the core ends the stream and releases the codec.
        EGL14.eglDestroySurface(display, inputWindow);
        encoderCore.stop(stopMode == StopMode.CANCEL);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after put, so reads start at the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
