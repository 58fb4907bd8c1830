/*
 * Owns a CameraControl built by CameraFactory and orders its open, release and preview steps,
 * leaving the actual preview work to subclasses through startPreviewTry, removePreview and
 * restartPreview. Opening is asynchronous: openCamera posts the open to a single lazily created
 * HandlerThread. startPreview polls isOpened every 100 ms through mHandler until the camera is
 * open. reopenCameraOnBackground releases and reopens on a separate thread while holding the lock
 * on this; preview requests that arrive while mIsCameraReopening is set are only recorded, and the
 * reopen thread replays them when it finishes.
 */
package com.camera.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.device.CameraControl;
import com.camera.android.engine.device.CameraFactory;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

/**
 * Camera 설정 및 제어 클래스
 */
public abstract class CameraController {
	/**
	 * Schedules the 100 ms preview retry (mStartPreviewRunnable); created once in initialize.
	 */
	private MessageHandler mHandler;
	protected CameraControl mCameraHelper;

	/**
	 * 카메라 리오픈 여부
	 */
	private boolean mIsCameraReopening = false;
	/**
	 * Saved by startPreviewOnly during a reopen, then handed back to startPreviewOnly by the
	 * reopen thread.
	 */
	private CameraReopenListener mCameraReOpenedListener;
	/**
	 * Cleared at the start of each startPreview/startPreviewOnly call and set only when that call
	 * lands during a reopen, so the reopen thread starts preview just for the latest pending
	 * request.
	 */
	private boolean mIsRequestCameraStart = false;
	/**
	 * Set only by release and never cleared, so after release no queued open or background reopen
	 * runs.
	 */
	private boolean mIsRelease;

	public CameraController(Context context, int cameraId) {
		super();
		initialize(context, cameraId);
	}

	/**
	 * 카메라 기본 설정 설정
	 * 
	 * @param context
	 * @param cameraId
	 */
	private void initialize(Context context, int cameraId) {
		mCameraHelper = CameraFactory.createCamera(context);
		mCameraHelper.setCameraId(cameraId);
		mHandler = new MessageHandler();
	}

	public CameraControl getCameraHelper() {
		return mCameraHelper;
	}

	public void setCameraId(int cameraId) {
		if (mCameraHelper != null) {
			mCameraHelper.setCameraId(cameraId);
		}
	}

	public void setCamera(Camera camera) {
		if (mCameraHelper != null) {
			mCameraHelper.setCamera(camera);
		}
	}

	/**
	 * Nothing happens when the id is unchanged; otherwise openCamera returns before the open
	 * finishes, and startPreview keeps retrying until it does.
	 */
	public void switchCamera(int cameraId) {
		if (mCameraHelper != null) {
			if (mCameraHelper.getCameraId() != cameraId) {
				releaseCamera();
				openCamera(cameraId);
				startPreview();
			}
		}
	}

	/**
	 * Passes isReset true, so onActivitySetting reapplies settings before the preview restarts.
	 */
	public void changeCameraRatio(CameraReopenListener listener) {
		if (mCameraHelper != null) {
			releaseCamera();
			startPreviewOnly(true, listener);
		}
	}

	public void changeCameraRatio(int cameraId, CameraReopenListener listener) {
		if (mCameraHelper != null) {
			releaseCamera();
			startPreviewOnly(true, cameraId, listener);
		}
	}

	/**
	 * The constructor starts the thread before building the handler, because getLooper blocks
	 * until the looper exists; all opens then run one after another on this thread.
	 */
	private class CameraOpenThread extends HandlerThread {
		private MessageHandler handler = null;

		public CameraOpenThread(String name) throws InterruptedException {
			super(name);
			start();
			handler = new MessageHandler(getLooper());
		}

		public void requestOpen(final int cameraId) {
			// mIsRelease is checked both here and inside the task, so a release between posting
			// and running skips the open.
			if (mIsRelease) {
				return;
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (mIsRelease) {
						return;
					}
					try {
						Logger.e("thread open start " + cameraId);
						mCameraHelper.openCamera(cameraId);
						Logger.e("thread open end " + cameraId);
					} catch (Exception e) {
						Logger.e("thread open error : " + e.toString());
						// On failure the thread is interrupted and the onFailedOpenCamera hook
						// gets the message; signalDone still runs afterwards.
						interrupt();
						onFailedOpenCamera(e.toString());
					}
					signalDone();
				}
			});
		}

		synchronized void signalDone() {
			notify();
		}
	}

	private CameraOpenThread mThread = null;

	/**
	 * 카메라 열기
	 * 
	 * @param cameraId
	 */
	public void openCamera(int cameraId) {
		// One open thread is created lazily and reused for every later open request.
		if (mThread == null) {
			try {
				Logger.e("camera make open thread");
				mThread = new CameraOpenThread("");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (mThread) {
			Logger.e("camera open request");
			mThread.requestOpen(cameraId);
		}

	}

	public boolean isOpenedCamera() {
		return mCameraHelper != null && mCameraHelper.isOpened();
	}

	/**
	 * Reopens with the stored id only when the camera is not already open.
	 */
	public void openCameraFromPerm() {
		if (mCameraHelper != null && !mCameraHelper.isOpened()) {
			openCamera(mCameraHelper.getCameraId());
		}
	}

	/**
	 * 카메라 백그라운드에서 리오픈 하기
	 */
	public void reopenCameraOnBackground() {
		// A second call while a reopen is in progress, or any call after release, is ignored.
		if (mIsCameraReopening || mIsRelease) {
			return;
		}

		mIsCameraReopening = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mIsRelease) {
					return;
				}
				try {
					// Holding this lock makes the startPreview variants wait; any request that got
					// in while the flag was set has already been recorded in
					// mIsRequestCameraStart.
					synchronized (CameraController.this) {
						long t = System.currentTimeMillis();
						releaseCamera();
						// Opens synchronously on this thread, unlike openCamera, so the pending
						// start below sees an opened camera.
						mCameraHelper.openCamera(mCameraHelper.getCameraId());
						Logger.e("relase camera " + (System.currentTimeMillis() - t));
						mIsCameraReopening = false;

						if (mIsRelease == false && mIsRequestCameraStart) {
							Logger.e("relase camera end - request start ");
							startPreviewOnly(true, mCameraReOpenedListener);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The flag is cleared so a later reopen is possible, but a recorded start
					// request is not replayed after a failure.
					mIsCameraReopening = false;
				}
			}
		}).start();
	}

	/**
	 * 카메라 종료
	 */
	public void releaseCamera() {
		// Preview is stopped before the device is released, each under the lock on this.
		stopPreview();
		synchronized (this) {
			mCameraHelper.release();
		}
	}

	/**
	 * 카메라 미리보기 중인지 여부
	 */
	public abstract boolean isPreviewing();

	/**
	 * 카메라 미리보기 제거
	 */
	protected abstract void removePreview();

	/**
	 * 카메라 미리보기 시작
	 */
	protected abstract void startPreviewTry();

	/**
	 * 카메라 미리보기 다시 시작
	 */
	public abstract void restartPreview();

	public abstract void setActNHandler(Activity activity, MessageHandler handler);

	/**
	 * 미리보기 시작 전 카메라 설정 적용 시 호출
	 */
	public void onActivitySetting() {

	}

	/**
	 * camera open 실패시
	 */
	public void onFailedOpenCamera(String message) {

	}

	public boolean startPreview() {
		return startPreview(true);
	}

	private boolean mIsReset = false;

	/**
	 * Reruns startPreview with the isReset value saved by the call that scheduled it.
	 */
	private Runnable mStartPreviewRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Logger.e("comm check retry startpreview");
				startPreview(mIsReset);
			} catch (Exception e) {
				new Throwable(e);
			}
		}
	};

	/**
	 * 카메라 미리보기 시작 (카메라가 아직 열리지 않았으면 잠시 후 다시 시도)
	 */
	public boolean startPreview(boolean isReset) {
		if (EngineSettings.maxSize == 0) {
			return false;
		}

		// Drops any retry already queued, so at most one retry is pending at a time.
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}

		boolean isAvailableToOpenCamera = true;

		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mIsRequestCameraStart = true;
				return true;
			} else {
				Logger.e("comm check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
				if (mCameraHelper.isOpened()) {
					if (isReset) {
						onActivitySetting();
					}
					startPreviewTry();
				} else {

					// Example: a closed camera and isReset true stores true, then every 100 ms
					// startPreview(true) runs again until isOpened holds or release/releaseHandler
					// cancels it; the method still returns true.
					mIsReset = isReset;
					if (mHandler != null) {
						mHandler.removeCallbacks(mStartPreviewRunnable);
						mHandler.postDelayed(mStartPreviewRunnable, 100);
					}
				}
				return isAvailableToOpenCamera;
			}
		}
	}

	public boolean startPreviewOnly(boolean isReset) {
		return startPreviewOnly(isReset, null);
	}

	/**
	 * 카메라 미리보기 시작 (필요하면 카메라를 먼저 연다)
	 */
	public boolean startPreviewOnly(boolean isReset, CameraReopenListener listener) {
		if (EngineSettings.maxSize == 0) {
			return false;
		}

		boolean isAvailableToOpenCamera = true;

		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mCameraReOpenedListener = listener;
				mIsRequestCameraStart = true;
				return true;
			} else {
				Logger.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
				if (!mCameraHelper.isOpened()) {

					// The open is asynchronous, so the check below may still see a closed camera.
					// In that case the preview start is retried later, and the listener is still notified.
					openCamera(mCameraHelper.getCameraId());
				}
				if (mCameraHelper.isOpened()) {
					if (isReset) {
						onActivitySetting();
					}
					startPreviewTry();
				} else {
					// The open requested above is usually still running, so this falls back to the
					// 100 ms polling in startPreview.
					startPreview(isReset);
				}

				if (listener != null) {
					listener.onReopened();
				}

				return isAvailableToOpenCamera;
			}
		}
	}

	/**
	 * Same flow as the two-argument version, except that a closed camera is opened with the given
	 * id instead of the stored one.
	 */
	public boolean startPreviewOnly(boolean isReset, int cameraId, CameraReopenListener listener) {
		if (EngineSettings.maxSize == 0) {
			return false;
		}

		boolean isAvailableToOpenCamera = true;

		mIsRequestCameraStart = false;
		synchronized (this) {
			if (mIsCameraReopening) {
				mCameraReOpenedListener = listener;
				mIsRequestCameraStart = true;
				return true;
			} else {
				Logger.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());
				if (!mCameraHelper.isOpened()) {
					openCamera(cameraId);
				}
				if (mCameraHelper.isOpened()) {
					if (isReset) {
						onActivitySetting();
					}
					startPreviewTry();
				} else {
					startPreview(isReset);
				}

				if (listener != null) {
					listener.onReopened();
				}

				return isAvailableToOpenCamera;
			}
		}
	}

	/**
	 * Never opens or retries: returns false at once when the camera is not open.
	 */
	public boolean startPreviewOnly() {
		synchronized (this) {
			if (EngineSettings.maxSize == 0 || !mCameraHelper.isOpened()) {
				return false;
			}

			boolean isAvailableToOpenCamera = true;

			Logger.e("check opend camera : " + mCameraHelper.isOpened() + " " + mCameraHelper.getCameraId());

			startPreviewTry();

			return isAvailableToOpenCamera;
		}
	}

	public void stopPreview() {
		synchronized (this) {
			mCameraHelper.stopPreview();
			Logger.e("stopPreview ");
		}
	}

	/**
	 * 예약된 미리보기 재시도를 취소하고 해제 상태로 표시
	 */
	public void release() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}
		mIsRelease = true;
		if (mThread != null) {
			mThread.quit();
		}
	}

	/**
	 * Cancels only the pending retry; mIsRelease is left unchanged.
	 */
	public void releaseHandler() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartPreviewRunnable);
		}
	}

	public interface CameraReopenListener {
		void onReopened();
	}
}
