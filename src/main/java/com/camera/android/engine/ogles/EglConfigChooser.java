/*
 * The constructor builds a fixed attribute list, and chooseConfig asks EGL for one matching config
 * and returns the first one it gets.
 */
package com.camera.android.engine.ogles;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA 8888 config for OpenGL ES 2, with a 16 bit depth buffer if asked.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int[] attribs;

    /**
     * A depth size of 0 means no depth buffer is required. EGL treats sizes as minimums, so a
     * config with a depth buffer may still come back.
     */
    public EglConfigChooser(boolean withDepthBuffer) {
        attribs = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; if none matches, this throws instead of returning null.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] == 0) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        return configs[0];
    }
}
