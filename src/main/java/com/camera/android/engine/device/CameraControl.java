/*
 * Contract for a camera wrapper: opening and releasing by id, orientation in degrees, preview on a
 * SurfaceTexture passed as Object, still capture through callbacks, and access to sizes, flash,
 * focus and zoom. BaseCamera implements it on the legacy Camera API.
 */
package com.camera.android.engine.device;

import android.hardware.Camera;

import java.util.List;

public interface CameraControl {

    Camera getCamera();

    void setCamera(Camera camera);

    int getCameraCount();

    int getCameraId();

    void setCameraId(int camId);

    void openCamera(int cameraId);

    boolean isOpened();

    boolean isFrontCamera();

    void release();

    int getDisplayOrientation();

    int getPictureOrientation();

    void setPreviewTexture(Object surfaceTexture);

    void startPreview();

    void stopPreview();

    void takePicture(Camera.PictureCallback jpegCallback, boolean blocked);

    void takePictureWithShutter(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback, boolean blocked);

    void reset();

    List<Camera.Size> getPreviewSizes();

    List<Camera.Size> getPictureSizes();

    Camera.Size getPreviewSize();

    List<String> getFlashModes();

    List<String> getFocusModes();

    void setFlashMode(String flashMode);

    void setFocusMode(String focusMode);

    boolean isZoomSupported();

    int getMaxZoom();

    void setZoom(int zoomValues);

    /**
     * Plain holder that BaseCamera.getCameraInfo fills with facing and orientation copied from
     * Camera.CameraInfo.
     */
    class CameraInfo {

        public int facing;

        public int orientation;
    }
}
