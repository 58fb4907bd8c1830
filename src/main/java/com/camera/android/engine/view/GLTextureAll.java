/*
 * A GL surface view that owns a CameraPreviewRenderer and acts both as the image render view and
 * as the camera PreviewController that CameraPreview drives. Image setters store the bitmap in
 * image and pass it to the renderer. requestRender, setScaleType and release clear the renderer's
 * texture and recycle that bitmap. setCameraHelper must run before onStartPreview and the picture
 * captures, since those use the helper directly. Mute captures run on the GL thread through
 * queueEvent, and their bitmaps come back through the MessageHandler to captureCallback. Recording
 * calls go straight to the renderer.
 */
package com.camera.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.ogles.GlSurfaceView;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.config.AppFlags;
import com.camera.android.engine.device.CameraControl;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.ogles.EglConfigChooser;
import com.camera.android.engine.ogles.EglContextFactory;
import com.camera.android.engine.processor.PostProcessor;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.common.VideoConfig;
import com.camera.android.engine.video.common.VideoSize;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

import java.util.List;

public class GLTextureAll extends GlSurfaceView implements
		CameraPreview.PreviewController, ImageRenderView {

	/**
	 * Null only in edit mode, because initView then skips initRenderer; the null checks throughout
	 * cover that case.
	 */
	protected CameraPreviewRenderer renderer;

	/**
	 * The last bitmap given to a setter. This view recycles it in setScaleType, requestRender,
	 * recycleImageIfNeeded and release.
	 */
	protected Bitmap image;
	protected MessageHandler handler;
	/**
	 * Set from setupCameraPreview's result in onStartPreview and cleared in
	 * onStopPreviewWithCancel.
	 */
	private boolean previewing;

	private CameraControl cameraHelper;
	/**
	 * Filter from the most recent capture request. It is read when the result runs on the handler,
	 * not when the capture was queued.
	 */
	private CameraPreview.CaptureFilter captureCallback;

	public GLTextureAll(Context context) {
		super(context);
		initView();
	}

	public GLTextureAll(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		// Layout tools skip EGL and renderer setup, leaving renderer null.
		if (!isInEditMode()) {
			// EGL settings go in before initRenderer attaches the renderer.
			setEGLConfigChooser(new EglConfigChooser(false));
			setEGLContextFactory(new EglContextFactory());
			setEGLContextClientVersion(2);
			initRenderer();
		}
	}

	protected void initRenderer() {
		renderer = new CameraPreviewRenderer(null, this);
		setRenderer(renderer);
		setRenderMode(0);
	}

	public void setPreviewMode(CameraPreviewRenderer.PreviewMode mode) {
		if (renderer != null) {
			renderer.setPreviewMode(mode);
		}
	}

	@Override
	public void setShader(EffectFilter shader) {
		if (shader == null) {
			Logger.error("setShader error : shader is null");
		} else {
			if (renderer != null) {
				renderer.setShader(shader);
			}
		}
	}

	@Override
	public EffectFilter getShader() {
		return renderer == null ? null : renderer.getEffectFilter();
	}

	/**
	 * Sends the kept bitmap to the renderer again; a null or recycled bitmap is skipped.
	 */
	public void refreshImage() {
		if (image != null && !image.isRecycled()) {
			if (renderer != null) {
				renderer.setImageBitmap(image, false, null);
			}
		}
	}

	public void setImage(Bitmap image) {
		this.image = image;
		if (renderer != null) {
			renderer.setImageBitmap(image, false, null);
		}
	}

	@Override
	public void setImageBitmap(Bitmap image, EffectFilter effectFilter) {
		// A null filter is logged and the whole call is ignored, including the new bitmap.
		if (effectFilter == null) {
			Logger.error("setImageAllParam error : filter is null");
		} else {
			this.image = image;
			if (renderer != null) {
				renderer.setImageBitmap(image, false, null, effectFilter, null, false, false);
			}
		}
	}

	/**
	 * Same as the full setImageBitmap, but it passes a null filter and does not check one.
	 */
	public void setImageWithParams(Bitmap image, MessageHandler handler,
			DisplayRotation orgRotation, boolean needsMirror, boolean isFlipVertical) {
		this.image = image;
		if (renderer != null) {
			renderer.setImageBitmap(image, false, handler, null, orgRotation,
					needsMirror, isFlipVertical);
		}
	}

	@Override
	public void setImageBitmap(Bitmap image, MessageHandler handler,
			EffectFilter effectFilter, DisplayRotation orgRotation, boolean needsMirror,
			boolean isFlipVertical) {
		if (effectFilter == null) {
			Logger.error("setImageAllParam error : filter is null");
		} else {
			this.image = image;
			if (renderer != null) {
				renderer.setImageBitmap(image, false, handler,
						effectFilter, orgRotation, needsMirror, isFlipVertical);
			}
		}
	}

	public boolean isRendering() {
		// True while the renderer holds an image texture; CameraPreview uses this to keep the
		// camera closed when the surface is created.
		return renderer != null ? renderer.hasImageTexture() : false;
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * Changing the scale type also drops the texture and recycles and forgets the bitmap, so an
	 * image must be set again; setScaleTypeOnly keeps both.
	 */
	public void setScaleType(ScaleType scaleType) {
		if (renderer != null) {
			renderer.setScaleType(scaleType);
			renderer.clearImageTexture();
		}
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
	}

	public void setScaleTypeOnly(ScaleType scaleType) {
		if (renderer != null) {
			renderer.setScaleType(scaleType);
		}
	}

	public void setRotation(DisplayRotation rotation) {
		if (renderer != null) {
			renderer.setRotation(rotation);
		}
	}

	@Override
	public void requestRender() {
		if (renderer != null) {
			renderer.clearImageTexture();
		}
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
	}

	@Override
	public MessageHandler getHandler() {
		return handler;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
		if (renderer != null) {
			renderer.setHandler(handler);
		}
	}

	public void recycleImageIfNeeded() {
		// Unlike requestRender, this leaves image set when the bitmap is already recycled.
		if (image != null && !image.isRecycled()) {
			image.recycle();
			image = null;
		}
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public void release() {
		// The bitmap is recycled and message 5863 sent right away, while the renderer's release
		// runs later on the GL thread. setHandler(null) then detaches the handler from the view
		// and the renderer.
		recycleImageIfNeeded();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (renderer != null) {
					renderer.release();
				}
			}
		});
		if (handler != null) {
			handler.sendEmptyMessage(5863);
		}
		setHandler(null);
	}

	public static enum ScaleType {
		CENTER_INSIDE, CENTER_CROP
	};

	public DisplayRotation getIRotation() {
		return renderer.getRotation();
	}

	public void setFinalWidth(int width) {
		renderer.setDisplayWidth(width);
	}

	public void setFinalHeight(int height) {
		renderer.setDisplayHeight(height);
	}

	public int getFinalWidth() {
		return renderer.getDisplayWidth();
	}

	public int getFinalHeight() {
		return renderer.getDisplayHeight();
	}
	
	
	public void setFps(PostProcessor post){
		// Installs the given post processor on the renderer.
		if (renderer!=null)
		renderer.setPostProcessor(post);
	}
		
	// Camera control

	@Override
	public void onStartPreview() {
		// Clears the previewing flag if the renderer could not set up the camera preview, so
		// isPreviewing reports false.
		previewing = renderer.setupCameraPreview();
		// Focus is set before the fps range is read and before startPreview.
		initFocusMode();
		if (cameraHelper != null) {
			try {
				// getPreviewFpsRange fills the minimum and maximum in frames per second times
				// 1000, for example {15000, 30000}.
				int[] fpsRange = new int[2];
				cameraHelper.getCamera().getParameters()
						.getPreviewFpsRange(fpsRange);
				Logger.debug("startPreviewTry:camFPS:" + fpsRange[0] + "~"
								+ fpsRange[1]);
				EngineSettings.defaultLimit = fpsRange[1] / 1000;
				// Integer division in fps. For {24000, 30000}: limit 30, window 6, but 30 is not
				// above 30, so 9999. For {60000, 60000}: limit 60, window 0, capped to 30. Any
				// window of 10 fps or more gives 9999.
				boolean hasSmallWindow = (fpsRange[1] - fpsRange[0]) / 1000 < 10;
				if (hasSmallWindow && (EngineSettings.defaultLimit > 30)) {
					EngineSettings.defaultLimit = 30;
				} else {
					EngineSettings.defaultLimit = 9999;
				}
			} catch (RuntimeException e) {
				// Failures while reading parameters, including a null camera, leave defaultLimit
				// unchanged, and startPreview still runs.
				e.printStackTrace();
			}
			cameraHelper.startPreview();
		}
		Logger.error("onStartPreviewFinished");
	}
	
	/**
	 * Switches to continuous-picture focus only when the camera lists it. Otherwise, or on a
	 * RuntimeException, the focus mode stays as it was.
	 */
	public void initFocusMode() {

		if (cameraHelper != null && cameraHelper.getCamera() != null)
			try {
				List<String> focusList = cameraHelper.getCamera()
						.getParameters().getSupportedFocusModes();
				if (focusList != null
						&& focusList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

					// A fresh Parameters object is fetched, changed and written back with
					// setParameters; the change takes effect only once written back.
					Camera.Parameters cParam = cameraHelper.getCamera()
							.getParameters();
					cParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					Logger.info("Lumo", "initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
					cameraHelper.getCamera().setParameters(cParam);
				}
			} catch (RuntimeException e) {
			}
	}

	@Override
	public void onRestartPreview() {
		// Holds the same lock as onStopPreviewWithCancel. It does not call setupCameraPreview, so
		// previewing and the fps limit keep their values.
		synchronized (this) {
			if (renderer != null) {
				renderer.resetFrameCounter();
			}
			initFocusMode();
			if (cameraHelper != null) {
				cameraHelper.startPreview();
			}
		}
	}

	public void setOnFaceDetectionListener(CameraPreviewRenderer.FaceListener listener) {
		if (renderer != null) {
			renderer.setOnFaceDetectionListener(listener);
		}
	}

	@Override
	public void onStopPreview() {
		// Always cancels any running recording.
		onStopPreviewWithCancel(true);
	}

	@Override
	public void onStopPreviewWithCancel(boolean cancel) {
		synchronized (this) {
			previewing = false;
			// Face detection is stopped only for the front camera that reports support for
			// detected faces, and its listener is cleared first. Any failure, including a null
			// helper, is logged.
			if (AppFlags.faceDetectionEnabled) {
				try {
					if (cameraHelper.isFrontCamera()) {
						Camera cam = cameraHelper.getCamera();
						if (cam.getParameters().getMaxNumDetectedFaces() > 0) {
							cam.setFaceDetectionListener(null);
							cam.stopFaceDetection();
						}
					}
				} catch (Exception e) {
					Logger.error("onStopPreview() facedetection stop error : "
							+ e.getLocalizedMessage());
				}
			}
			// A running recording is cancelled only when cancel is true. With false, it is left
			// running.
			if (cancel && renderer != null) {
				renderer.stopRecording(StopMode.CANCEL);
			}
		}
	}

	public boolean isPreviewing() {
		return previewing;
	}

	@Override
	public void setCameraHelper(CameraControl cameraHelper) {
		this.cameraHelper = cameraHelper;
		// The helper goes to both this view and the renderer; CameraPreview passes null here from
		// removePreview.
		renderer.setCameraHelper(cameraHelper);
	}

	@Override
	public void capturePicture(CameraPreview.CaptureFilter filter, boolean blueMode,
			Camera.PictureCallback captureCallback2) {
		this.captureCallback = filter;
		Logger.info("Lumo", "takePicture " + captureCallback + blueMode);
		 try {
			// A failing reset is ignored; takePicture still runs, and the helper is given
			// captureCallback2.
			cameraHelper.reset();
		} catch (Exception e) {
		}
		cameraHelper.takePicture(captureCallback2, blueMode);
	}

	@Override
	public void capturePictureWithShutter(Camera.ShutterCallback shutterCallback,
			CameraPreview.CaptureFilter filter, boolean blueMode, Camera.PictureCallback captureCallback2) {
		this.captureCallback = filter;
		Logger.info("Lumo", "takePicture " + captureCallback + blueMode);
		try {
			// A failing reset is ignored before takePictureWithShutter.
			cameraHelper.reset();
		} catch (Exception e) {
		}
		cameraHelper.takePictureWithShutter(shutterCallback, captureCallback2,
				blueMode);
	}

	@Override
	public void captureMuteMode(CameraPreview.CaptureFilter filter, boolean blueMode, int quality,
			boolean highQ, boolean forceSquare) {
		captureMuteModeInternal(filter, blueMode, quality, highQ, forceSquare);
	}

	@Override
	public void captureMuteModeColl(CameraPreview.CaptureFilter filter, int num,
			boolean blueMode, boolean highQ) {
		captureMuteModeCollInternal(filter, num, blueMode, highQ);
	}

	public void captureMuteModeInternal(CameraPreview.CaptureFilter filter, final boolean blueMode, final int quality,
			final boolean highQ, final boolean forceSquare) {
		// The filter is stored on the calling thread, and the renderer capture runs on the GL
		// thread. Its bitmaps reach the filter through notifyCaptured on the handler's thread.
		this.captureCallback = filter;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.captureMuteMode(blueMode, quality, highQ, forceSquare, new CameraPreviewRenderer.BitmapCallback() {
					@Override
					public void onBitmapsReady(Bitmap target, Bitmap thumbnail) {
						notifyCaptured(target, thumbnail);
					}
				});

			}
		});
	}

	void notifyCaptured(final Bitmap bitmap, final Bitmap thumb) {
		// The GL thread hands the result to the handler, so onCaptured runs on the handler's
		// thread. If release has cleared the handler by the time the capture ends, the result is
		// dropped.
		final MessageHandler currentHandler = handler;
		if (currentHandler == null) {
			return;
		}
		currentHandler.post(new Runnable() {
			@Override
			public void run() {
				captureCallback.onCaptured(bitmap, thumb);
			}
		});
	}

	public void captureMuteModeCollInternal(CameraPreview.CaptureFilter filter, final int collMode, final boolean blueMode, final boolean highQMode) {
		// The filter is stored on the calling thread, and the collection capture runs on the GL
		// thread; its result goes through notifyCapturedColl.
		this.captureCallback = filter;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.captureMuteModeColl(collMode, blueMode, highQMode, new CameraPreviewRenderer.BitmapCallback() {
					@Override
					public void onBitmapsReady(Bitmap target, Bitmap thumbnail) {
						notifyCapturedColl(target, thumbnail);
					}
				});
			}
		});
	}

	void notifyCapturedColl(final Bitmap bitmap, final Bitmap thumb) {
		// Relays the collection result to captureCallback.onCollCaptured on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				captureCallback.onCollCaptured(bitmap, thumb);
			}
		});
	}

	public boolean isRecorderInitDone() {
		return renderer.isRecorderInitDone();
	}

	public boolean isRecording() {
		return renderer.isRecording();
	}

	public boolean startEncoding(VideoConfig config, boolean recordAudio) {
		// Passes config and recordAudio to the renderer unchanged and returns its result.
		return renderer.startRecording(config, recordAudio);
	}

	public void togglePause() {
		renderer.togglePause();
	}

	public VideoSize getPreviewSize() {
		return renderer.getVideoFrameSize();
	}

	public VideoSize getOutputSize() {
		return renderer.getVideoOutputSize();
	}

	public boolean isRecordingPaused() {
		return renderer != null ? renderer.isRecordingPaused() : false;
	}

	public void stopRecording(StopMode state) {
		if (renderer != null) {
			renderer.stopRecording(state);
		}
	}

	public void setRecordingPreviewMode(boolean isRecordingPreviewMode) {
		if (renderer != null) {
			// Recording-preview mode maps to pausing the renderer.
			renderer.setPaused(isRecordingPreviewMode);
		}
	}

	public void setScreenShaderScaleRatio(float inputCameraRatio) {
		if (renderer != null) {
			renderer.setVideoScale(inputCameraRatio);
		}
	}

	public void setMaxScreenSizeRatio(float sceenRatio) {
		if (renderer != null) {
			// The screen ratio becomes the renderer's aspect ratio.
			renderer.setAspectRatio(sceenRatio);
		}
	}

	public void resetRenderer() {
		if (renderer != null) {
			// Asks the renderer to refresh the preview and leaves the image bitmap alone.
			renderer.requestPreviewRefresh();
		}
	}


}
