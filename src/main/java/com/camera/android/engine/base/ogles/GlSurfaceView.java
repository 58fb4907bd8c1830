/*
 * Wraps the renderer it is given so that, when onSurfaceCreated runs on the GL thread, the context
 * current there is captured into glThread before the real renderer runs. From API 18 on, the
 * captured object is an android.opengl.EGLContext, and a GlContext sharing it is stored in
 * glContext. On older devices only the EGL10 context is captured, and glContext keeps its previous
 * value. Other threads read the capture through GlThread.getEglContext(). queueGlTask and reset
 * pass straight through to queueEvent and requestRender.
 */
package com.camera.android.engine.base.ogles;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.camera.android.engine.base.util.DeviceInfo;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that hands out its GL thread's context, for encoders sharing its textures.
 */
public class GlSurfaceView extends GLSurfaceView {

    public final GlThread glThread = new GlThread();

    /** A context sharing the GL thread's textures; whoever uses it creates it. */
    public EglEnvironment glContext;

    public GlSurfaceView(Context context) {
        super(context);
    }

    public GlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRenderer(final Renderer renderer) {
        // The capture has to happen inside onSurfaceCreated, since that callback runs on the GL
        // thread with its context current.
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (DeviceInfo.canUseApi18()) {
                    // onSurfaceCreated runs again after the GL context is lost, so both the
                    // captured context and glContext are replaced each time.
                    glThread.eglContext = EGL14.eglGetCurrentContext();
                    glContext = new GlContext(null, glThread.eglContext);
                } else {
                    glThread.eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
                }
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    public void queueGlTask(Runnable task) {
        queueEvent(task);
    }

    /**
     * Asks for one more frame.
     */
    public void reset() {
        super.requestRender();
    }

    public static class GlThread {

        /**
         * Volatile because it is written on the GL thread and read from other threads.
         */
        private volatile Object eglContext;

        /** The android.opengl.EGLContext from API 18 on, before that the EGL10 one. */
        public Object getEglContext() {
            return eglContext;
        }
    }
}
