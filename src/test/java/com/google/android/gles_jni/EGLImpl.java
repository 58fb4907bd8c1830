/*
 * Gives every EGL10 call a fixed answer and writes nothing into the arrays passed in. Boolean
 * calls return false, and calls that create or look up a display, context or surface return the
 * matching EGL_NO_ constant. eglQueryString returns null, and eglGetError returns EGL_SUCCESS.
 * Nothing is stored, so calls may come in any order and be repeated freely.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stands in for the platform's EGL binding in tests: the real one loads a native library when
 * EGL10's constants are first read, which Robolectric cannot do. No call here reaches a GPU; a GL
 * view in a test gets no surface, so none is made.
 */
public class EGLImpl implements EGL10 {
    /**
     * version is left as the caller filled it, so after this false return version[0] and
     * version[1] still hold the caller's own values.
     */
    public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    public boolean eglReleaseThread() { return false; }
    /**
     * Neither num nor configs is written, so a caller that reads num[0] without checking the false
     * return sees its own starting value.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) { return false; }
    /**
     * Reports no error even right after a failed call, so a caller that builds its failure message
     * from this gets EGL_SUCCESS.
     */
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    public String eglQueryString(EGLDisplay display, int name) { return null; }
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglTerminate(EGLDisplay display) { return false; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object target) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object target) { return false; }
    /**
     * No EGLContextImpl is made here, and share and attribs are ignored; a check of the result
     * against EGL_NO_CONTEXT reports failure.
     */
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) { return EGL_NO_CONTEXT; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return EGL_NO_SURFACE; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object display) { return EGL_NO_DISPLAY; }
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
}
