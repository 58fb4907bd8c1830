/*
 * Robolectric tests of CameraControl against ShadowCamera. Each test registers fake cameras with a
 * facing and a sensor orientation, then creates a control through CameraFactory. The tests check
 * opening by id, sorting preview sizes, flash modes, taking pictures with synchronous callbacks,
 * and the picture orientation that results from the camera facing and the screen rotation. The
 * registered camera infos are static in the shadow, so tearDown clears them after each test.
 */
package com.camera.android.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraControlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers fake camera info under id. facing and orientation are what the control reads to
     * tell front from back and to compute rotations.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps the infos statically; without clearing them, cameras from one test
        // would still exist in the next.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void opensParametrisesAndTakesAPicture() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraControl camera = CameraFactory.createCamera(context);
        camera.openCamera(1);
        assertTrue(camera.isOpened());
        assertEquals(1, camera.getCameraId());
        assertTrue(camera.isFrontCamera());

        // The sizes and flash modes are added on a copy of the parameters, and only the
        // setParameters call below makes the camera see them.
        Camera.Parameters parameters = camera.getCamera().getParameters();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.getCamera().setParameters(parameters);
        List<Camera.Size> sizes = camera.getPreviewSizes();
        // Sorted by area in descending order: 1920x1080 = 2073600, then 1280x720 = 921600, then
        // 640x480 = 307200. The loop checks the order for any other sizes the shadow reports as
        // well.
        assertEquals(1920, sizes.get(0).width);
        for (int i = 1; i < sizes.size(); i++) {
            assertTrue(sizes.get(i - 1).width * sizes.get(i - 1).height >= sizes.get(i).width * sizes.get(i).height);
        }
        assertEquals(2, camera.getFlashModes().size());
        camera.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getCamera().getParameters().getFlashMode());

        camera.startPreview();
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        // One-element arrays act as writable holders the anonymous callbacks can fill.
        final byte[][] jpeg = new byte[1][];
        final boolean[] shutter = new boolean[1];
        camera.takePictureWithShutter(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                shutter[0] = true;
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                jpeg[0] = data;
            }
        }, false);
        // Both callbacks must already have run when takePictureWithShutter returns, because the
        // test checks them straight after the call.
        assertTrue(shutter[0]);
        assertNotNull(jpeg[0]);
    }

    @Test
    public void aFailedPictureReachesTheCallbackWithNoData() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraControl camera = CameraFactory.createCamera(context);
        final boolean[] called = new boolean[1];
        // no camera is open
        camera.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                called[0] = true;
                assertNull(data);
            }
        }, false);
        // Fails if the failure path returns without calling the callback.
        assertTrue(called[0]);
    }

    @Test
    public void aSingleCameraOpensOnlyAsIdZero() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraControl camera = CameraFactory.createCamera(context);
        camera.setCameraId(0);
        try {
            // Only id 0 was registered, so opening id 1 must throw, and the camera must stay
            // closed.
            camera.openCamera(1);
            fail();
        } catch (Exception expected) {
        }
        assertTrue(!camera.isOpened());
        camera.openCamera(0);
        assertTrue(camera.isOpened());
    }

    @Test
    public void pictureOrientationFollowsFacingAndScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraControl camera = CameraFactory.createCamera(context);
        camera.setCameraId(0);
        // The expected values follow (90 - screen degrees + 360) mod 360 for both cameras here:
        // rotation 0 gives 90, rotation 90 gives 0, and rotation 270 gives 180.
        assertEquals(90, camera.getPictureOrientation());
        camera.setCameraId(1);
        assertEquals(90, camera.getPictureOrientation());
        // The display rotation is changed through the shadow display, so the control must read it
        // again on each call.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, camera.getPictureOrientation());
        camera.setCameraId(0);
        assertEquals(0, camera.getPictureOrientation());
        assertEquals(0, camera.getDisplayOrientation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(180, camera.getPictureOrientation());
        camera.setCameraId(1);
        assertEquals(180, camera.getPictureOrientation());
    }
}
