/*
 * Wraps the legacy android.hardware.Camera API behind CameraControl. openCamera releases any open
 * camera, opens the requested id and records it. That id then drives getCameraInfo and the
 * orientation math, which combines sensor orientation with the window's rotation. Parameter
 * setters read the camera's current Parameters, change one field and write them back, logging or
 * ignoring RuntimeException. Capture calls report failure by invoking the JPEG callback with null
 * data, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.camera.android.engine.device;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.camera.base.util.log.Logger;

class BaseCamera implements Camera.OnZoomChangeListener, CameraControl {

    protected boolean initialized = false;

    private final Context context;

    /**
     * Null while no camera is open; isOpened, release and stopPreview key off this.
     */
    private Camera camera;

    private Camera.OnZoomChangeListener zoomListener;

    /**
     * Id stored after the last successful open; getCameraInfo reads it, so it is 0 before any
     * open.
     */
    private int cameraId;

    public BaseCamera(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    @Override
    public final Camera getCamera() {
        return camera;
    }

    @Override
    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void setCameraId(int camId) {
        cameraId = camId;
    }

    @Override
    public final int getCameraId() {
        return cameraId;
    }

    /**
     * Looks up static info for the stored id, which can differ from the open camera's id if
     * setCameraId was called on its own. It copies facing and orientation into the interface's
     * plain holder.
     */
    public CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(), info);
        CameraInfo wrapperInfo = new CameraInfo();
        wrapperInfo.facing = info.facing;
        wrapperInfo.orientation = info.orientation;
        return wrapperInfo;
    }

    @Override
    public final boolean isFrontCamera() {
        try {
            return getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            Logger.log("isFaceCamera fail e : " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public final boolean isOpened() {
        return camera != null;
    }

    /**
     * Releases first so at most one camera is held, and stores the id only after Camera.open
     * succeeds. Any failure is logged, rewrapped as a checked Exception keeping only its message,
     * and rethrown through sneakyThrow without a throws clause. After a failure camera stays null.
     */
    @Override
    public void openCamera(int camRes) {
        try {
            try {
                release();
                // With one or no camera only id 0 is accepted; other ids fail.
                if (getCameraCount() > 1) {
                    Logger.log("try open Camera : " + camRes);
                    setCamera(Camera.open(camRes));
                    Logger.log("try open Camera success");
                } else {
                    if (camRes == 0) {
                        setCamera(Camera.open(camRes));
                    } else {
                        throw new Exception();
                    }
                }
                setCameraId(camRes);
            } catch (Exception e) {
                Logger.log("try open Camera fail e : " + e.getLocalizedMessage());
                throw new Exception(e.getLocalizedMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The preview is stopped and its callback cleared before release; camera is then nulled, so a
     * second call does nothing.
     */
    @Override
    public final void release() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation from
     * getCameraInfo, reducing the sum modulo 360.
     */
    @Override
    public int getDisplayOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraInfo info = getCameraInfo();
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so display rotation is added and the sum negated; back cameras subtract it.
            // Example: orientation 270, rotation 90 gives 0 for front and 180 for back.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Same arithmetic as getDisplayOrientation; for example, a back camera with orientation 90 and
     * display rotation 0 gives (90 - 0 + 360) % 360 = 90.
     */
    @Override
    public int getPictureOrientation() {
        int rotation = 0;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }

        int result;

        CameraInfo info = getCameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - rotation + 360) % 360;
        }

        return result;
    }

    @Override
    public void setPreviewTexture(Object surfaceTexture) {
        try {
            getCamera().setPreviewTexture((SurfaceTexture) surfaceTexture);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exceptions, including the one from a null camera, are swallowed, so a failed start is
     * silent.
     */
    @Override
    public void startPreview() {
            try {
                camera.startPreview();
            } catch (Exception e) {
            }
    }

    /**
     * Synchronized on this so concurrent stops do not interleave; each step has its own try, so a
     * failure while clearing the preview callback still lets the preview stop.
     */
    @Override
    public final void stopPreview() {
        synchronized (this) {
            if (camera != null) {
                try {
                    camera.setPreviewCallback(null);
                } catch (Exception e) {
                    Logger.log("stopPreview setPreviewCallback fail e : " + e.getLocalizedMessage());
                }
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    Logger.log("stopPreview fail e : " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Runs a garbage collection, then captures with only the JPEG callback. If takePicture throws,
     * the callback is called once with null data so the caller still gets a result.
     */
    @Override
    public void takePicture(Camera.PictureCallback jpegCallback, boolean blocked) {
        try {
            Logger.logTagged("Dev", "!! go takePicture");
            Runtime.getRuntime().gc();
            camera.takePicture(null, null, jpegCallback);
        } catch (Exception e) {
            Logger.logTagged("Dev", "!! go takePicture ERROR : "+e.getLocalizedMessage());
            if( jpegCallback != null ) {
                jpegCallback.onPictureTaken(null, null);
            }
        }

    }

    @Override
    public void takePictureWithShutter(Camera.ShutterCallback shutterCallback, Camera.PictureCallback jpegCallback, boolean blocked) {
        try {
            Logger.logTagged("Dev", "!! go takePicture");
            Runtime.getRuntime().gc();
            camera.takePicture(shutterCallback, null, jpegCallback);
        } catch (Exception e) {
            Logger.logTagged("Dev", "!! go takePicture ERROR : "+e.getLocalizedMessage());
            if( jpegCallback != null) {
                jpegCallback.onPictureTaken(null, null);
            }
        }

    }

    @Override
    public void reset() {

    }

    protected final Camera.Parameters getParameters() {

        return camera.getParameters();
    }

    /**
     * Returns the supported preview sizes sorted largest area first, or null if reading the camera
     * or its parameters throws.
     */
    @Override
    public List<Camera.Size> getPreviewSizes() {
        List<Camera.Size> sizes = null;
        try {
            sizes = getCamera().getParameters().getSupportedPreviewSizes();
            Collections.sort(sizes, new SizeComparator());
        } catch (Exception e) {
        }

        return sizes;
    }

    /**
     * Unlike getPreviewSizes, exceptions propagate here, and a null or empty list is returned
     * unsorted.
     */
    @Override
    public List<Camera.Size> getPictureSizes() {
        List<Camera.Size> sizes = getCamera().getParameters().getSupportedPictureSizes();
        if (sizes != null && sizes.size() > 0) {
            Collections.sort(sizes, new SizeComparator());
        }

        return sizes;
    }

    @Override
    public final Camera.Size getPreviewSize() {
        return getParameters().getPreviewSize();
    }

    @Override
    public List<String> getFlashModes() {
        return getCamera().getParameters().getSupportedFlashModes();
    }

    @Override
    public List<String> getFocusModes() {
        return getCamera().getParameters().getSupportedFocusModes();
    }

    /**
     * Changes only the flash mode; a RuntimeException from a rejected value is ignored, leaving
     * the previous mode in effect.
     */
    @Override
    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setFlashMode(flashMode);
        try {
            getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Same read-modify-write as setFlashMode, applied to the focus mode.
     */
    @Override
    public void setFocusMode(String focusMode) {
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setFocusMode(focusMode);
        try {
            getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public boolean isZoomSupported() {
        try {
            return getParameters().isZoomSupported();
        } catch (RuntimeException e) {
            Logger.log("isZoomSupported FAIL e : "+e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns 1 when the parameters cannot be read.
     */
    @Override
    public int getMaxZoom() {
        try {
            return getParameters().getMaxZoom();
        } catch (RuntimeException e) {
            Logger.log("getMaxZoom FAIL e : "+e.getLocalizedMessage());
        }

        return 1;
    }

    /**
     * zoomValues is an index from 0 to getMaxZoom; a RuntimeException from setting parameters is
     * only logged.
     */
    @Override
    public void setZoom(int zoomValues) {
        try {
            Camera.Parameters parameters = getParameters();
            parameters.setZoom(zoomValues);
            getCamera().setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.log("setZoom FAIL e : "+e.getLocalizedMessage());
        }
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (zoomListener != null) {
            zoomListener.onZoomChange(zoomValue, stopped, getCamera());
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // original Throwable escapes unchanged. The RuntimeException return type only lets callers
        // write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Orders sizes by descending area with nulls last. Example: 1920x1080 against 1280x720
     * compares 2073600 with 921600 and returns -1, so the larger size sorts first; equal areas
     * return 0.
     */
    public static final class SizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size size1, Camera.Size size2) {
            return compareArea(size1, size2);
        }

        public int compareArea(Camera.Size size1, Camera.Size size2) {
            int result = 0;
            // Two nulls compare equal.
            if (size1 != null || size2 != null) {
                if (size1 == null) {
                    result = 1;
                } else if (size2 == null) {
                    result = -1;
                } else {
                    int size1Area = size1.width * size1.height;
                    int size2Area = size2.width * size2.height;
                    if (size1Area < size2Area) {
                        result = 1;
                    } else if (size1Area > size2Area) {
                        result = -1;
                    }
                }
            }

            return result;
        }
    }
}
