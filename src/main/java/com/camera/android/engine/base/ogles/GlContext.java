/*
 * Wraps an EGL14 display and an OpenGL ES 2 context that is created against a shared context, so
 * textures made on the shared context can be drawn here. create() must run first: it initialises
 * the display, picks one RGBA 8888 config that can also back a recordable surface, and creates the
 * context. createWindowSurface and makeCurrent then reuse that display, config and context. The
 * surface handed to setWindowSurface is the one the no-argument destroyWindowSurface releases,
 * while the other surface calls take their surface explicitly. release() unbinds and destroys the
 * context, terminates the display and resets both fields to their empty values.
 */
package com.camera.android.engine.base.ogles;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.lang.ref.WeakReference;

/**
 * EGL14 context for OpenGL ES 2, sharing textures with another context; its config can draw into
 * a MediaCodec input surface.
 */
@TargetApi(18)
public class GlContext implements EglEnvironment {

    /**
     * Used in create() as the attribute key asking for a config that can also back a recordable
     * surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGLContext sharedContext;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;

    /**
     * @param sharedContext an android.opengl.EGLContext, or null to share nothing
     */
    public GlContext(WeakReference<?> owner, Object sharedContext) {
        // A null argument becomes EGL_NO_CONTEXT, so the new context shares nothing; anything
        // other than an android.opengl.EGLContext fails here with a ClassCastException.
        this.sharedContext = sharedContext != null ? (EGLContext) sharedContext : EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public void create() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1; neither is read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed " + getError());
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for, so configs[0] is the first match EGL returns. A count of 0
        // means nothing matched even though the call itself succeeded.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed " + getError());
        }
        config = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing with sharedContext lets textures created on the other context be sampled from
        // this one.
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed " + getError());
        }
    }

    @Override
    public Object createWindowSurface(Object surface) {
        // Needs the display and config from create(). The surface is not stored here, so the
        // caller must pass it to setWindowSurface for destroyWindowSurface() to release it later.
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    @Override
    public void setWindowSurface(Object surface) {
        windowSurface = (EGLSurface) surface;
    }

    @Override
    public int getError() {
        return EGL14.eglGetError();
    }

    @Override
    public void makeCurrent(Object surface) {
        // The same surface serves for both drawing and reading.
        if (!EGL14.eglMakeCurrent(display, (EGLSurface) surface, (EGLSurface) surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed " + getError());
        }
    }

    @Override
    public void destroyWindowSurface() {
        destroyWindowSurface(windowSurface);
        // Resetting the field makes a second call do nothing, because the overload skips
        // EGL_NO_SURFACE.
        windowSurface = EGL14.EGL_NO_SURFACE;
    }

    public void destroyWindowSurface(EGLSurface surface) {
        // Null and EGL_NO_SURFACE are skipped, so a surface that was never created can be passed
        // safely.
        if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
        }
    }

    public boolean swapSurfaceBuffers(EGLSurface surface) {
        // Returns false when the swap fails; the error is left for getError() to report.
        return EGL14.eglSwapBuffers(display, surface);
    }

    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // Timestamp in nanoseconds attached to the frame of the next swap on this surface.
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    @Override
    public void release() {
        // The guard makes release() a no-op before create() or on a second call.
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before it is destroyed, and the thread's EGL state is
            // released before the display is terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
