package com.camera.android.engine.video.encoder;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

import com.camera.android.engine.base.ogles.GlContext;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.FrameDispatcher;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.surface.EglSurface;
import com.camera.android.engine.video.surface.gl.FrameSource;
import com.camera.android.engine.video.surface.gl.TextureDrawer;
import com.camera.base.util.MessageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Hardware recording: each frame is drawn on the caller's GL thread into the encoder's input
 * Surface, stamped with its time and handed to MediaCodec.
 */
public class VideoRecorder {
    private static final String TAG = VideoRecorder.class.getSimpleName();
    private VideoEncoderCore encoderCore;
    private EglSurface inputWindow;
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
        inputWindow = new EglSurface(glContext, encoderCore.getInputSurface(), false);
        drawer = new TextureDrawer();
        drawer.initialize();
        vertexBuffer = toBuffer(EncoderConfig.VERTICES);
        texCoordBuffer = toBuffer(TexCoords.getRotation(DisplayRotation.NORMAL, false, false));
    }

    public VideoEncoderCore getEncoderCore() {
        return encoderCore;
    }

    /**
     * Draws the frame into the encoder, gives the frame back to the dispatcher and restores the
     * caller's surface. The time is in milliseconds from the start of the recording.
     */
    public void renderFrame(FrameSource frame, int width, int height, long pts, float scale) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();

        inputWindow.makeCurrent();
        drawer.draw(frame.getTextureId(), vertexBuffer, texCoordBuffer, width, height, true, scale);
        inputWindow.setPresentationTime(pts * 1000000L);
        inputWindow.swapBuffers();
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);

        FrameDispatcher.getInstance().recycle(frame, true);
        encoderCore.drainEncoder(false);
    }

    public void stopRecording(StopMode stopMode) {
        Log.i(TAG, "stopRecording:" + stopMode);
        inputWindow.destroy();
        encoderCore.stop(stopMode == StopMode.CANCEL);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
