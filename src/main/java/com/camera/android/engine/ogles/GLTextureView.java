/*
 * Runs a GLSurfaceView.Renderer against a TextureView's SurfaceTexture on a private thread.
 * setRenderer starts that thread, and queueEvent and reset post work or a render request to it
 * under its monitor. The SurfaceTextureListener callbacks hand it the current SurfaceTexture and
 * size. The thread runs queued events first. When it first has a surface it creates the EGL state
 * and calls onSurfaceCreated; it calls onSurfaceChanged after size changes and onDrawFrame for
 * each frame, then swaps. Detaching from the window stops the thread, which tears down its EGL
 * state. Attaching again starts a new thread that takes over the events still pending.
 */
package com.camera.android.engine.ogles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a GLSurfaceView.Renderer on its own EGL thread.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Both are read on the GL thread when it first creates a surface, so they must be set before
     * the texture becomes available.
     */
    private GLSurfaceView.EGLConfigChooser configChooser;
    private GLSurfaceView.EGLContextFactory contextFactory;
    private GLSurfaceView.Renderer renderer;
    /**
     * In continuous mode, the default, frames are drawn as long as a surface exists. In
     * RENDERMODE_WHEN_DIRTY a frame is drawn only after reset(), a size change or a new surface.
     */
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private GlThread glThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLConfigChooser(EglConfigChooser chooser) {
        configChooser = chooser;
    }

    public void setEGLContextFactory(EglContextFactory factory) {
        contextFactory = factory;
    }

    /** The context factory decides the version. */
    public void setEGLContextClientVersion(int version) {
    }

    /**
     * Each call starts a new thread. The renderer must be set before any queueEvent, reset or
     * surface callback, because all of them go to glThread.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = new GlThread();
        glThread.start();
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        reset();
    }

    public void queueEvent(Runnable event) {
        // Events run on the GL thread in posting order, ahead of any pending frame.
        glThread.post(event, false);
    }

    public void runOnGlThread(Runnable event) {
        queueEvent(event);
    }

    /** Asks for one more frame. */
    public void reset() {
        // A null event only sets the render request.
        glThread.post(null, true);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Size changes take the same path, so the thread calls onSurfaceChanged with the new size
        // before its next frame.
        glThread.setSurface(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glThread.setSurface(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Blocks until the GL thread has destroyed its EGL surface, so the SurfaceTexture is not
        // released while it is still in use. Returning true lets TextureView release it.
        glThread.setSurface(null, 0, 0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a thread told to exit is replaced. join() waits for it to tear down its EGL state,
        // so two threads never own a context at once.
        if (renderer != null && glThread != null && glThread.exiting) {
            GlThread old = glThread;
            try {
                old.join();
            } catch (InterruptedException ignored) {
            }
            glThread = new GlThread();
            // Events queued after the detach move to the new thread in the same order. The old
            // thread's monitor is taken because it guards that list. The new thread starts with no
            // surface, so it draws only after the next setSurface call.
            synchronized (old) {
                glThread.events.addAll(old.events);
                old.events.clear();
            }
            glThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            // exit() only signals. The thread stops at its next check and tears down its EGL state
            // itself.
            glThread.exit();
        }
        super.onDetachedFromWindow();
    }

    private class GlThread extends Thread {
        /**
         * The fields down to surfaceGone are shared with the UI thread and changed under this
         * thread's monitor. The EGL fields below are used only on the GL thread.
         */
        private final ArrayList<Runnable> events = new ArrayList<>();
        private SurfaceTexture surface;
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean renderRequested = true;
        private boolean exiting;
        /**
         * True while no EGL surface exists. setSurface(null) waits for it, and run() sets it on
         * the way out so that wait can end.
         */
        private boolean surfaceGone = true;

        private EGL10 egl;
        private EGLDisplay display = EGL10.EGL_NO_DISPLAY;
        private EGLConfig config;
        private EGLContext context = EGL10.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

        GlThread() {
            super("GLTextureView");
        }

        synchronized void post(Runnable event, boolean render) {
            if (event != null) {
                events.add(event);
            }
            // Requests accumulate until a drawing pass clears them, so several reset() calls
            // before a frame give one frame.
            renderRequested |= render;
            notifyAll();
        }

        /** A null surface waits until the GL thread has stopped drawing into the old one. */
        synchronized void setSurface(SurfaceTexture surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
            // isAlive() ends the wait if the thread has already finished.
            while (surface == null && !surfaceGone && isAlive()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        synchronized void exit() {
            exiting = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                // The finally block also runs when a renderer callback throws, so the EGL objects
                // are released however loop() ends.
                loop();
            } catch (InterruptedException ignored) {
            } finally {
                destroySurface();
                // A context is only ever created together with the first surface, so egl and
                // display are set whenever this branch runs.
                if (context != EGL10.EGL_NO_CONTEXT) {
                    contextFactory.destroyContext(egl, display, context);
                    egl.eglTerminate(display);
                }
                synchronized (this) {
                    surfaceGone = true;
                    notifyAll();
                }
            }
        }

        private void loop() throws InterruptedException {
            while (true) {
                Runnable event = null;
                SurfaceTexture target;
                boolean changed;
                int w;
                int h;
                synchronized (this) {
                    // Sleeps until one of these holds: an exit request, a queued event, a frame to
                    // draw (a surface plus a request, a size change or continuous mode), or a
                    // surface to tear down (the texture has gone but the EGL surface is still up).
                    while (!exiting && events.isEmpty()
                            && !(surface != null && (renderRequested || sizeChanged
                            || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))
                            && !(surface == null && !surfaceGone)) {
                        wait();
                    }
                    if (exiting) {
                        return;
                    }
                    // One event is taken per pass, and the loop goes round again, so exit is
                    // checked between events.
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    }
                    target = surface;
                    changed = sizeChanged;
                    w = width;
                    h = height;
                    // The flags are cleared only on a drawing pass, so a request made together
                    // with an event survives until the frame after the events.
                    if (event == null) {
                        sizeChanged = false;
                        renderRequested = false;
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                // After setSurface(null) the EGL surface is destroyed here and the waiting UI
                // thread is woken. The context is kept for the next surface.
                if (target == null) {
                    destroySurface();
                    synchronized (this) {
                        surfaceGone = true;
                        notifyAll();
                    }
                    continue;
                }
                GL10 gl = (GL10) context.getGL();
                // A new EGL surface counts as a size change, so onSurfaceChanged always follows
                // onSurfaceCreated. The GL10 is fetched again because the context may have just
                // been created.
                if (eglSurface == EGL10.EGL_NO_SURFACE) {
                    createSurface(target);
                    gl = (GL10) context.getGL();
                    renderer.onSurfaceCreated(gl, config);
                    changed = true;
                }
                // w and h were copied under the lock, so onSurfaceChanged sees one consistent
                // size.
                if (changed) {
                    renderer.onSurfaceChanged(gl, w, h);
                }
                renderer.onDrawFrame(gl);
                egl.eglSwapBuffers(display, eglSurface);
            }
        }

        private void createSurface(SurfaceTexture target) {
            // EGL is set up once per thread, on its first surface. Later surfaces reuse the
            // context, so textures survive a surface change.
            if (context == EGL10.EGL_NO_CONTEXT) {
                egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, new int[2]);
                config = configChooser.chooseConfig(egl, display);
                context = contextFactory.createContext(egl, display, config);
            }
            eglSurface = egl.eglCreateWindowSurface(display, config, target, null);
            // A surface that cannot be created or made current throws, which ends the thread
            // through the finally block in run().
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE
                    || !egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                throw new RuntimeException("EGL surface failed " + egl.eglGetError());
            }
            synchronized (this) {
                // Cleared under the lock, so from now on setSurface(null) waits for the teardown.
                surfaceGone = false;
            }
        }

        private void destroySurface() {
            if (eglSurface != EGL10.EGL_NO_SURFACE) {
                // The context is unbound before the surface is destroyed; createSurface makes it
                // current again with the next surface.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, eglSurface);
                eglSurface = EGL10.EGL_NO_SURFACE;
            }
        }
    }
}
