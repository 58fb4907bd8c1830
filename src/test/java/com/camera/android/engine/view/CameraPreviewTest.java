/*
 * Tests CameraPreview over a GLTextureAll view, using Robolectric's shadow camera with one
 * back-facing camera at id 0. setUp builds a fresh preview and sets EngineSettings.maxSize to 0.
 * createSurface calls the renderer's surface callbacks by hand and raises maxSize to 2048, and
 * only after that do the tests expect a preview to start. The camera and GL work run on real
 * threads while the main looper stays paused, so the tests poll with await and idle the looper
 * until the preview's state changes. The cases cover opening, start and stop, a start that waits
 * for the camera, a ratio change, mute capture, and a capture that arrives after release.
 */
package com.camera.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Looper;

import com.camera.android.engine.base.EngineSettings;
import com.camera.base.util.MessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = CameraPreviewTest.NamedGles.class)
public class CameraPreviewTest {

    /** A GPU that names itself, as a GL context does. */
    @Implements(GLES20.class)
    public static class NamedGles extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            // Returns the same fixed, non-null string for every name constant it is asked for.
            return "test";
        }
    }

    private Activity activity;
    private GLTextureAll view;
    private CameraPreview preview;

    @Before
    public void setUp() {
        // Camera 0 must be registered with the shadow before the preview is built, because the
        // constructor is given id 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLTextureAll(activity);
        preview = new CameraPreview(activity, view, 0);
        preview.setActNHandler(activity, new MessageHandler());
        // maxSize is static, so each test starts from 0; startPreview is expected to refuse until
        // createSurface raises it.
        EngineSettings.maxSize = 0;
    }

    @After
    public void tearDown() {
        // The camera and the static state are reset after each test so the next test cannot see a
        // camera or limit left over from this one.
        preview.releaseCamera();
        ShadowCamera.clearCameraInfo();
        EngineSettings.maxSize = 0;
    }

    /** Runs the main looper until the condition holds; the camera and GL threads are real. */
    private static void await(Condition condition) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about 5 s in all. Each round idles the main
        // looper so callbacks posted from the camera and GL threads can run. The final assertTrue
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    private interface Condition {
        boolean holds();
    }

    /** What onSurfaceCreated/onSurfaceChanged of the GL thread do once the view has a surface. */
    private void createSurface() {
        // The GL objects are passed as null and the surface is 720x1280 in portrait; the
        // mute-capture test expects a 720-pixel-wide frame from this size.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 720, 1280);
        // maxSize is set only after both callbacks have run, so a nonzero value here is what the
        // tests treat as a ready GL surface.
        EngineSettings.maxSize = 2048;
    }

    @Test
    public void surfaceOpensTheCameraAndPreviewStartsOnceGlIsReady() throws InterruptedException {
        // The surface callback opens the camera without blocking, so the test must wait before it
        // can check isOpenedCamera.
        preview.surfaceCreated(view.getHolder());
        await(new Condition() {
            public boolean holds() {
                return preview.isOpenedCamera();
            }
        });
        // no GL surface yet: the engine limits are unknown
        assertFalse(preview.startPreview());

        createSurface();
        // The same call that returned false above succeeds once createSurface has run, and the
        // shadow camera then reports that it is previewing.
        assertTrue(preview.startPreview());
        Camera camera = preview.getCameraHelper().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(preview.isPreviewing());

        // A one-element array lets the anonymous callback hand its result back to the test.
        final byte[][] jpeg = new byte[1][];
        // The shutter callback is null. The assertion right after this call expects the picture
        // data to have arrived before capture returns.
        preview.capture(null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                jpeg[0] = data;
            }
        });
        assertNotNull(jpeg[0]);

        // Stopping must clear both the preview's own flag and the shadow camera's previewing
        // state.
        preview.stopPreview();
        assertFalse(preview.isPreviewing());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void previewStartWaitsForTheCameraToOpen() throws InterruptedException {
        createSurface();
        // Without an open camera, startPreview still returns true but nothing is previewing yet,
        // so true means the start was accepted, not that it is done.
        assertTrue(preview.startPreview());
        assertFalse(preview.isPreviewing());
        preview.openCamera(0);
        // the retry every 100 ms starts the preview once the camera is open
        await(new Condition() {
            public boolean holds() {
                // Each poll moves the main looper's clock forward by 100 ms so that a delayed
                // retry can come due.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return preview.isPreviewing();
            }
        });
        assertTrue(shadowOf(preview.getCameraHelper().getCamera()).isPreviewing());
    }

    @Test
    public void aRatioChangeReopensTheCameraAndStartsThePreview() throws InterruptedException {
        createSurface();
        preview.openCamera(0);
        await(new Condition() {
            public boolean holds() {
                return preview.isOpenedCamera();
            }
        });
        // The old Camera object is kept so the test can check that a ratio change opens a new one
        // instead of reusing it.
        Camera old = preview.getCameraHelper().getCamera();
        // A null ratio is enough to make the preview reopen the camera and restart the preview.
        preview.changeCameraRatio(null);
        await(new Condition() {
            public boolean holds() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return preview.isPreviewing();
            }
        });
        assertTrue(shadowOf(preview.getCameraHelper().getCamera()).isPreviewing());
        assertTrue(old != preview.getCameraHelper().getCamera());
    }

    @Test
    public void muteCaptureHandsTheFrameToTheCaptureFilter() throws InterruptedException {
        createSurface();
        // Index 0 holds the target bitmap and index 1 the thumbnail, as the filter receives them.
        final Bitmap[] captured = new Bitmap[2];
        final boolean[] called = new boolean[1];
        preview.captureMuteMode(new CameraPreview.CaptureFilter() {
            @Override
            public boolean onCaptured(Bitmap target, Bitmap thumbnail) {
                captured[0] = target;
                captured[1] = thumbnail;
                called[0] = true;
                // Returns true from onCaptured; onCollCaptured is not expected to be reached and
                // returns false.
                return true;
            }

            @Override
            public boolean onCollCaptured(Bitmap thumbnail, Bitmap textureImage) {
                return false;
            }
        }, true, 0, false, true);
        await(new Condition() {
            public boolean holds() {
                return called[0];
            }
        });
        // the filtered frame before (target) and after the effect (thumbnail); square asked
        assertEquals(720, captured[0].getWidth());
        // 720 is the surface width from createSurface, and the frame is expected to be square at
        // that size.
        assertEquals(720, captured[0].getHeight());
        assertEquals(720, captured[1].getWidth());
    }

    @Test
    public void aMuteCaptureEndingAfterReleaseIsDropped() {
        // The view is released first. The test has no assertion and passes as long as the late
        // notifyCaptured call does not throw.
        view.release();
        // the GL thread hands over the capture only now
        view.notifyCaptured(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null);
    }
}
