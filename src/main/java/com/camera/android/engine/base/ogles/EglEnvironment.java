package com.camera.android.engine.base.ogles;

/**
 * An EGL display, context and window surface owned by one GL thread.
 */
public interface EglEnvironment {

    /** Initialises the display and creates the context. */
    void create();

    /** @return the new window surface, or EGL_NO_SURFACE */
    Object createWindowSurface(Object surface);

    /** Keeps the surface that destroyWindowSurface() destroys. */
    void setWindowSurface(Object surface);

    int getError();

    /** Throws a RuntimeException when the surface can't be made current. */
    void makeCurrent(Object surface);

    void destroyWindowSurface();

    void release();
}
