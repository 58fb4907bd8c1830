/*
 * Runs one dedicated GL thread that makes the context of the given EglEnvironment current on a 1x1
 * surface and then executes queued GlWork items one at a time, so all their GL calls happen on
 * this thread. Other threads hand work in through enqueue(), which adds to a bounded WorkQueue,
 * and run() takes each item and calls prepare(), draw(true) and finish() in that order. quit()
 * sets the stop flag, cancels the item being run, drops the waiting items and interrupts the
 * blocking take(). initialized reports whether setup succeeded, and a normal end of the loop
 * destroys the window surface and releases EGL.
 */
package com.camera.android.engine.base.ogles.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.camera.android.engine.base.ogles.EglEnvironment;
import com.camera.android.engine.base.util.ThreadPriority;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;

/**
 * OpenGLの描画を単一スレッド化する為のクラスです。
 * OpenGLの描画処理を引数とするキューを1つ保有し、
 * キューから取り出した描画処理を順に実行します。
 */
public class RenderThread extends Thread {

    private final static String TAG = RenderThread.class.getSimpleName();

    private WorkQueue<GlWork> workQueue;
    private EglEnvironment eglHelper;
    /**
     * Boolean rather than boolean so that null can mean setup has not finished.
     */
    private Boolean initialized;
    private AtomicBoolean stopped;
    /**
     * Item being run; quit() reads it from the calling thread to cancel it.
     */
    private GlWork currentWork;

    /**
     * GLスレッドを作成します。
     *
     * @param eglHelper このスレッドで使用するEGLの管理クラス
     */
    public RenderThread(final EglEnvironment eglHelper) {
        this.eglHelper = eglHelper;
        this.eglHelper = eglHelper;
        // Capacity 180; offerLast without a timeout does not block, it returns false when the
        // queue is full.
        workQueue = new WorkQueue<>(180);
        stopped = new AtomicBoolean(false);
        initialized = null;
    }

    @Override
    public void run() {
        this.setName(TAG);
        ThreadPriority.apply(TAG);

        // プレビューサーフェイスなしでも描画できるよう、ダミーのテクスチャーからサーフェイスを作成する
        int[] dummyTexture = {0};
        GLES20.glGenTextures(1, dummyTexture, 0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // The SurfaceTexture gives EGL a window to draw to when no preview surface exists; 1x1
        // keeps it as small as possible.
        SurfaceTexture mSurfaceTexture = new SurfaceTexture(dummyTexture[0]);
        mSurfaceTexture.setDefaultBufferSize(1, 1);
        Object mWindowSurface = eglHelper.createWindowSurface(mSurfaceTexture);
        eglHelper.setWindowSurface(mWindowSurface);

        // EGL_BAD_NATIVE_WINDOW ends the thread quietly with initialized still null; any other
        // failure throws out of run().
        if (mWindowSurface == null || mWindowSurface == EGL10.EGL_NO_SURFACE) {
            int error = eglHelper.getError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Log.e(TAG, "Error: createWindowSurface() Returned EGL_BAD_NATIVE_WINDOW.");
                return;
            }
            throw new RuntimeException("Error: createWindowSurface() Failed " + error);
        }
        try {
            // If the context cannot be made current, initialized becomes false and the thread ends
            // without entering the loop.
            eglHelper.makeCurrent(mWindowSurface);
        } catch (RuntimeException e) {
            e.printStackTrace();
            initialized = false;

            return;
        }
        initialized = true;

        while (!stopped.get()) {
            try {
                Log.e(TAG, "mWorkQueue.take() ++++");
                // Blocks until an item arrives; the interrupt sent by quit() surfaces here as
                // InterruptedException and breaks the loop.
                currentWork = workQueue.take();
                Log.e(TAG, "mWorkQueue.take() ----");

                Log.e(TAG, "glWorkPre()");
                currentWork.prepare();
                Log.e(TAG, "glWorkBody()");
                currentWork.draw(true);
                Log.e(TAG, "glWorkEnd()");
                currentWork.finish();
                // Cleared before the error check so that quit() does not cancel an item that has
                // already finished.
                currentWork = null;

                // An EGL error after any item returns from run() directly, without reaching the
                // release steps after the loop.
                int error = eglHelper.getError();
                if (error != EGL10.EGL_SUCCESS) {
                    Log.e(TAG, "EglError: " + error);
                    return;
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "threadLoop: interruped");
                // Leaving by interruption still runs the surface destruction and EGL release
                // below.
                break;
            }
        }

        Log.d(TAG, "ended");
        eglHelper.destroyWindowSurface();
        eglHelper.release();

    }


    /**
     * 描画処理（インタフェース）処理をキューに詰め込みます。
     * @param glWork 実行する描画処理
     */
    public void enqueue(GlWork glWork) {
        if (workQueue != null) {
            Log.d(TAG, "offerLast()");
            workQueue.offerLast(glWork);
        } else {
            Log.e(TAG, "fail:mWorkQueue is null");
        }
    }

    /**
     * OpenGLスレッドの終了フラグを立て、現在描画処理をキャンセルします。
     * キャンセル後、キューを空にしてスレッドに割り込みます。
     */
    public void quit() {
        // The flag is set before interrupting so the loop also stops when the interrupt arrives
        // while an item is running rather than inside take().
        stopped.set(true);
        if (currentWork != null) {
            currentWork.cancel();
        }
        if (workQueue != null) {
            // Waiting items are dropped without cancel() or finish() being called on them.
            workQueue.clear();
        }
        this.interrupt();
    }

    /**
     * OpenGL初期化の成否を取得します。
     * @return 初期化されたらtrue、されてないならfalse、まだスレッド起動してないならnull.
     */
    public Boolean isInitialized() {
        // Null until run() finishes setup, and stays null if surface creation failed with
        // EGL_BAD_NATIVE_WINDOW.
        return initialized;
    }
}
