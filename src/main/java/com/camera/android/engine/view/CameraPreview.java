/*
 * Joins a camera controller to a GLTextureAll view, which serves both as the GL surface and as the
 * PreviewController that preview and capture requests are forwarded to. The constructor registers
 * this object as the view's SurfaceHolder callback. Surface creation opens the camera unless the
 * view already holds an image texture or recording-preview mode is on. Surface destruction
 * releases the camera and sends a message to the view's handler. Once removePreview has cleared
 * mPreview, every forwarding method does nothing, but mGPUImage stays set, so isPreviewing and the
 * surface callbacks still reach the view.
 */
package com.camera.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.camera.android.engine.device.CameraControl;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

public class CameraPreview extends CameraController implements
		SurfaceHolder.Callback {
	
	protected Activity mActivity;
	/**
	 * When true, surfaceCreated does not open the camera; setRecordingPreviewMode also forwards
	 * the flag to the view.
	 */
	private boolean mIsRecordingPreviewMode;
	/**
	 * The same object as mGPUImage after construction, seen through the PreviewController
	 * interface; a null value turns each forwarding method into a no-op.
	 */
	private PreviewController mPreview;
	private GLTextureAll mGPUImage;

	public CameraPreview(Context context, GLTextureAll view, int cameraId) {
		// setPreview runs after super, so mCameraHelper is read only once the superclass
		// constructor has finished.
		super(context, cameraId);
		mGPUImage = view;

		setPreview(mGPUImage);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera opens only when the view exists, holds no image texture and
			// recording-preview mode is off; any failure is logged, not thrown.
			if (mGPUImage != null && !mGPUImage.isRendering() && !mIsRecordingPreviewMode) {
				Logger.error("open camera " + mCameraHelper.getCameraId());
				openCamera(mCameraHelper.getCameraId());
			}
		} catch (Exception e) {
			Logger.error("error " + e.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.error("width :  " + width + " height : " + height
				+ " isCapturedImage ? " + mGPUImage.isRendering());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is released first, then message 5860 goes to the view's handler, if there is
		// one.
		releaseCamera();
		Logger.error("release camera " + mCameraHelper.getCameraId());
		if (mGPUImage != null && mGPUImage.getHandler() != null) {
			mGPUImage.getHandler().sendEmptyMessage(5860);
		}
	}

	private void setPreview(PreviewController textureLayout) {
		// Unhooks this object and the old controller before attaching the new one, so the callback
		// is registered once.
		removePreview();
		mPreview = textureLayout;
		mPreview.setCameraHelper(mCameraHelper);
		if (mGPUImage != null) {
			mGPUImage.getHolder().addCallback(this);
		}
	}

	@Override
	protected void removePreview() {
		if (mGPUImage != null && mGPUImage instanceof SurfaceView) {
			mGPUImage.getHolder().removeCallback(this);
		}
		if (mPreview != null) {
			// The old controller's camera helper is set to null before the reference is dropped.
			mPreview.setCameraHelper(null);
			mPreview = null;
		}
	}

	@Override
	protected void startPreviewTry() {
		if (mPreview != null) {
			mPreview.onStartPreview();
		}
	}

	@Override
	public void restartPreview() {
		if (mPreview != null) {
			mPreview.onRestartPreview();
		}
	}

	@Override
	public void stopPreview() {
		// The superclass stops first; the controller's no-argument stop then cancels any
		// recording, since GLTextureAll.onStopPreview passes true.
		super.stopPreview();
		if (mPreview != null) {
			mPreview.onStopPreview();
		}
	}

	public void stopPreview(boolean isAudioWorking) {
		super.stopPreview();
		if (mPreview != null) {
			// isAudioWorking becomes the cancel flag. In GLTextureAll, true cancels a running
			// recording and false leaves it running.
			mPreview.onStopPreviewWithCancel(isAudioWorking);
		}
	}

	@Override
	public boolean isPreviewing() {
		// Asks the view rather than mPreview, so it still answers after removePreview.
		return mGPUImage != null ? mGPUImage.isPreviewing() : false;
	}

	@Override
	public void setActNHandler(Activity activity, MessageHandler handler) {
		mActivity = activity;
		if (mGPUImage != null) {
			// The handler goes to the view, which hands it to its renderer and uses it to deliver
			// capture results.
			mGPUImage.setHandler(handler);
		}
	}

	public void capture(CaptureFilter filter, Camera.PictureCallback captureCallback2) {
		// blueMode defaults to false.
		capture(filter, false, captureCallback2);
	}

	public void capture(CaptureFilter filter, boolean blueMode,
			Camera.PictureCallback captureCallback2) {
		if (mPreview != null) {
			mPreview.capturePicture(filter, blueMode, captureCallback2);
		}
	}

	public void capture(Camera.ShutterCallback shutterCallback, CaptureFilter filter,
			Camera.PictureCallback captureCallback2) {
		// blueMode defaults to false.
		capture(shutterCallback, filter, false, captureCallback2);
	}

	public void capture(Camera.ShutterCallback shutterCallback, CaptureFilter filter,
			boolean blueMode, Camera.PictureCallback captureCallback2) {
		if (mPreview != null) {
			mPreview.capturePictureWithShutter(shutterCallback, filter,
					blueMode, captureCallback2);
		}
	}

	public void captureMuteMode(CaptureFilter filter, boolean blueMode, int quality,
			boolean highQuality, boolean forceSquare) {
		if (mPreview != null) {
			mPreview.captureMuteMode(filter, blueMode, quality, highQuality, forceSquare);
		}
	}

	public void captureMuteModeColl(CaptureFilter filter, int collNum,
			boolean blueMode, boolean highQuality) {
		if (mPreview != null) {
			mPreview.captureMuteModeColl(filter, collNum, blueMode,
					highQuality);
		}
	}

	/**
	 * Receives the preview and capture requests this class forwards; GLTextureAll implements it.
	 */
	public static interface PreviewController {

		void capturePictureWithShutter(Camera.ShutterCallback shutterCallback,
				CaptureFilter filter, boolean blueMode, Camera.PictureCallback captureCallback2);

		void captureMuteModeColl(CaptureFilter filter, int collNum,
				boolean blueMode, boolean highQuality);

		void captureMuteMode(CaptureFilter filter, boolean blue, int quality,
				boolean highQuality, boolean forceSquare);

		void capturePicture(CaptureFilter filter, boolean blueMode, Camera.PictureCallback captureCallback2);

		void onStopPreviewWithCancel(boolean isAudioWorking);

		void onStopPreview();

		void onStartPreview();

		void onRestartPreview();

		void setCameraHelper(CameraControl cameraHelper);

	}

	public void setRecordingPreviewMode (boolean flag)
	{
		// Stored here for surfaceCreated and also sent to the view, which pauses or resumes its
		// renderer with it.
		mIsRecordingPreviewMode = flag;
		if (mGPUImage != null)
		mGPUImage.setRecordingPreviewMode(flag);
	}
	
	public boolean isRecordingPreviewMode ()
	{
		return mIsRecordingPreviewMode;
	}

	/**
	 * Receives mute-capture bitmaps: onCaptured for a single capture, onCollCaptured for a
	 * collection capture. GLTextureAll calls both on its handler's thread.
	 */
	public static interface CaptureFilter {

		boolean onCaptured(Bitmap target, Bitmap thumbnail);

		boolean onCollCaptured(Bitmap thumbnail, Bitmap textureImage);

	}
}
