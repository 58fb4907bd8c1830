/*
 * Ties an EGL window surface to an Android Surface for the object's whole life. The constructor
 * creates the EGL surface at once, and destroy tears it down, releasing the Surface too when this
 * object was told it owns it.
 */
package com.camera.android.engine.video.surface;

import android.view.Surface;

import com.camera.android.engine.base.ogles.GlContext;

public class EglSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean ownsSurface;

    /**
     * Creates the EGL window surface for the given Surface right away.
     * If ownsSurface is set, {@link #destroy()} also releases the Surface.
     */
    public EglSurface(GlContext eglHelper, Surface surface, boolean ownsSurface) {
        super(eglHelper);
        // The EGL surface is created before the fields are stored, so a throw here leaves no
        // half-built object behind.
        createSurface(surface);
        this.surface = surface;
        this.ownsSurface = ownsSurface;
    }

    /**
     * Releases the EGL surface, and the Surface passed to the constructor if this object owns it.
     */
    public void destroy() {
        releaseSurface();
        // Clearing the field means the owned Surface is released at most once, even if destroy
        // runs again.
        if (surface != null) {
            if (ownsSurface)
                surface.release();
            surface = null;
        }
    }
}
