/*
 * createContext makes an OpenGL ES 2 context that shares with no other context. destroyContext
 * destroys it and throws, with the EGL error code, if that fails.
 */
package com.camera.android.engine.ogles;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates OpenGL ES 2 contexts.
 */
public class EglContextFactory implements GLSurfaceView.EGLContextFactory {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // A failed creation comes back as EGL_NO_CONTEXT for the caller to handle.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (!egl.eglDestroyContext(display, context)) {
            throw new RuntimeException("eglDestroyContext failed " + egl.eglGetError());
        }
    }
}
