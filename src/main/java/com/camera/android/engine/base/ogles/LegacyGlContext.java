/*
 * Counterpart of GlContext for the EGL10 interface. Any shared context must be given through
 * setSharedContext before the context exists, because create() reads it only once.
 * createWindowSurface builds the display, config and context on first use, and builds them again
 * after release(). makeCurrent uses the stored context. destroyWindowSurface unbinds it and
 * destroys the surface given to setWindowSurface, so makeCurrent has to be called again before the
 * next draw.
 */
package com.camera.android.engine.base.ogles;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL10 context for OpenGL ES 2 before API 18; it is created by the first
 * createWindowSurface, on the thread that will use it.
 */
public class LegacyGlContext implements EglEnvironment {

    /**
     * Attribute names that EGL10 does not declare; create() uses both.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private EGLContext sharedContext = EGL10.EGL_NO_CONTEXT;
    private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    private EGLContext context = EGL10.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface windowSurface = EGL10.EGL_NO_SURFACE;

    public LegacyGlContext(WeakReference<?> owner) {
    }

    public void setSharedContext(EGLContext sharedContext) {
        // Null means no sharing. The value only affects a context created after this call.
        this.sharedContext = sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT;
    }

    @Override
    public void create() {
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (!egl.eglInitialize(display, new int[2])) {
            throw new RuntimeException("eglInitialize failed " + getError());
        }
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Unlike GlContext, no recordable attribute is requested, so the config only has to be an
        // RGBA 8888 config for ES 2.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed " + getError());
        }
        config = configs[0];
        context = egl.eglCreateContext(display, config, sharedContext,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed " + getError());
        }
    }

    @Override
    public Object createWindowSurface(Object surface) {
        // Lazy creation: the first surface request creates the context, and a request made after
        // release() creates it again.
        if (context == EGL10.EGL_NO_CONTEXT) {
            create();
        }
        // A null attribute list asks for the default window-surface attributes.
        return egl.eglCreateWindowSurface(display, config, surface, null);
    }

    @Override
    public void setWindowSurface(Object surface) {
        windowSurface = (EGLSurface) surface;
    }

    @Override
    public int getError() {
        return egl.eglGetError();
    }

    @Override
    public void makeCurrent(Object surface) {
        if (!egl.eglMakeCurrent(display, (EGLSurface) surface, (EGLSurface) surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed " + getError());
        }
    }

    @Override
    public void destroyWindowSurface() {
        // The context is unbound before the surface is destroyed, so the destroyed surface is
        // never left current.
        if (windowSurface != null && windowSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, windowSurface);
        }
        windowSurface = EGL10.EGL_NO_SURFACE;
    }

    @Override
    public void release() {
        // Checked on the context, so release() is a no-op before the context exists or after an
        // earlier release.
        if (context != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
        context = EGL10.EGL_NO_CONTEXT;
        display = EGL10.EGL_NO_DISPLAY;
    }
}
