package com.camera.android.engine.processor;

/**
 * Drawn on the GL thread after every preview frame.
 */
public interface PostProcessor {

    void init();

    boolean isInitialized();

    void draw();

    void release();
}
