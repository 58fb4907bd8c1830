/*
 * Wraps one EGL window surface that draws through a shared GlContext. createSurface must run
 * before any other call. makeCurrent, swapBuffers and setPresentationTime then hand the stored
 * surface to the GlContext. releaseSurface destroys the surface and resets the fields to their
 * starting values, so createSurface may be called again afterwards.
 */
package com.camera.android.engine.video.surface;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

import com.camera.android.engine.base.ogles.GlContext;

@TargetApi(17)
public class EglSurfaceBase {
    protected static final String TAG = EglSurfaceBase.class.getSimpleName();
    protected GlContext eglHelper;
    /**
     * EGL_NO_SURFACE means no surface exists yet; createSurface checks for it to refuse a second
     * creation.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int eglMajor = -1;
    private int eglMinor = -1;

    /**
     * Prepares the surface wrapper; the EGL surface itself is created by {@link #createSurface(Object)}.
     */
    protected EglSurfaceBase(GlContext eglHelper) {
        this.eglHelper = eglHelper;
    }

    /**
     * Creates a window surface.
     *
     * @param surface the native window to render into
     */
    public void createSurface(Object surface) {
        // A second call without releaseSurface in between throws here instead of replacing the
        // surface and losing track of the first one.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = (EGLSurface) eglHelper.createWindowSurface(surface);

    }

    /**
     * Destroys the EGL surface and resets the stored state.
     */
    public void releaseSurface() {
        eglHelper.destroyWindowSurface(eglSurface);
        // Resetting to EGL_NO_SURFACE is what lets createSurface succeed again on this same
        // object.
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglMajor = -1;
        eglMinor = -1;
    }


    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglHelper.makeCurrent(eglSurface);
    }

    /**
     * Swaps the buffers of this surface to "publish" the current frame.
     *
     * @return false on failure
     */
    public boolean swapBuffers() {
        // A failure is only logged and returned, so the caller decides whether a dropped frame
        // matters.
        boolean result = eglHelper.swapSurfaceBuffers(eglSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Sends the presentation time stamp to EGL.
     */
    public void setPresentationTime(long nsecs) {
        eglHelper.setPresentationTime(eglSurface, nsecs);
    }
}
