/*
 * Runs the camera screen: clicks reach onClickView and fan out to still capture, flash cycling,
 * video recording, the album and the series list. A still picture travels takePicture →
 * captureFilter → onPictureTaken, which either saves through PictureSaver (rendered through the
 * preview's filter when one is set) or opens EditFragment on AppConfig.imgBitmap. A recording
 * starts in toggleRecording, is finished by the shutter, and handler message 5885 opens the editor
 * on the file. The shared transitioning flag, set by takePicture and cleared in onPictureTaken,
 * blocks every click until a capture has come back.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.VideoRecordRenderer;
import com.camera.android.engine.video.common.VideoConfig;
import com.camera.android.engine.video.common.VideoSize;
import com.camera.android.engine.view.CameraPreview;
import com.camera.android.engine.view.CameraPreviewRenderer;
import com.camera.android.engine.view.GLTextureAll;
import com.camera.android.filter.manager.FilterManager;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.BaseActivity;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.EditFragment;
import com.cysavan.android.gpulumera.edit.FilterEditFragment;
import com.cysavan.android.gpulumera.filter.BeautyFilterManager;
import com.cysavan.android.gpulumera.filter.PictureSaver;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.guide.GuideFragment;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VaseCameraManager;
import com.cysavan.android.gpulumera.ui.VideoShutterView;

import java.io.File;
import java.util.List;

/**
 * The camera screen: preview, shutter, video, filter swipe, flash, ratio and the first-run guide.
 */
public class ActivityCameraInternal extends CameraActivity {

    /**
     * Starts as CAMERA; toggleRecording switches to VIDEO_FROM_CAMERA, and nothing in this class
     * switches it back.
     */
    public enum CaptureMode {
        CAMERA, VIDEO_FROM_CAMERA
    }

    /**
     * Cycle order for switchFlash; a mode the camera does not list is skipped.
     */
    private static final String[] FLASH_ORDER = {Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};

    protected CaptureMode captureMode = CaptureMode.CAMERA;
    protected BeautyFilterManager filterManager;
    protected ScaleRotateImageView flashButton;
    protected VideoShutterView videoButton;
    /**
     * Null when the camera reports no flash modes, which hides the button and makes switchFlash do
     * nothing.
     */
    protected List<String> flashModes;
    protected EditFragment editFragment;
    protected FilterEditFragment filterFragment;
    protected FilterSeriesFragment seriesFragment;
    /**
     * Set when a recording starts and read when message 5885 arrives, so the editor opens on the
     * latest recording.
     */
    protected File videoFile;

    /**
     * Both callbacks end in onPictureTaken: the JPEG path in takePicture calls onCaptured with a
     * null thumbnail, while onCollCaptured passes on its second bitmap.
     */
    protected final CameraPreview.CaptureFilter captureFilter = new CameraPreview.CaptureFilter() {
        @Override
        public boolean onCaptured(Bitmap target, Bitmap thumbnail) {
            onPictureTaken(target);
            return true;
        }

        @Override
        public boolean onCollCaptured(Bitmap thumbnail, Bitmap textureImage) {
            onPictureTaken(textureImage);
            return true;
        }
    };

    private final FilterManager.StateListener filterListener = new FilterManager.StateListener() {
        @Override
        public void onReset() {
        }

        @Override
        public void onFilterChanged(EffectFilter filter, FilterVo selected, boolean updateSettings) {
            if (previewView != null) {
                previewView.setShader(filter);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        previewView = (GLTextureAll) findViewById(R.id.preview_view);
        // The camera id comes from the "cameraId" preference, 0 when none is stored.
        cameraView = new VaseCameraManager(this, previewView, preferences.getInt("cameraId", 0));
        // Passing the handler lets the camera manager's messages come back through
        // onCustomMessage.
        cameraView.setActNHandler(this, handler);

        flashButton = (ScaleRotateImageView) findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(this);
        findViewById(R.id.btn_shot).setOnClickListener(this);
        videoButton = (VideoShutterView) findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        videoButton.setMode(VideoShutterView.ModeVideoShutter.SHOW);
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_series).setOnClickListener(this);
        updateRatioIcon(picRatio);

        // The manager comes from getInstance, so the listener added here is removed in onDestroy.
        filterManager = BeautyFilterManager.getInstance(this);
        filterManager.addStateListener(filterListener);
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    @Override
    public void onClickView(View view) {
        super.onClickView(view);
        // Clicks are ignored while a capture is in flight, while input is locked, or before the
        // camera manager exists.
        if (transitioning || isInputLocked() || cameraView == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_shot:
                // During a recording the shutter finishes it instead of taking a photo, and the
                // video button returns to SHOW.
                if (previewView.isRecording()) {
                    previewView.stopRecording(StopMode.FINISH);
                    videoButton.setMode(VideoShutterView.ModeVideoShutter.SHOW, true);
                } else if (!pictureSizeUpdating) {
                    takePicture();
                }
                break;
            case R.id.btn_flash:
                switchFlash();
                break;
            case R.id.btn_video:
                toggleRecording();
                break;
            case R.id.btn_album:
                startActivity(new Intent(this, ActivityAlbum.class));
                break;
            case R.id.btn_series:
                showSeries();
                break;
        }
    }

    /**
     * Mute capture (quality NORMAL, or too little memory) reads the filtered preview frame;
     * otherwise the camera takes a JPEG, turned upright for the portrait screen.
     */
    protected void takePicture() {
        // Cleared again in onPictureTaken, including when the picture is null, so a failed decode
        // does not leave clicks blocked.
        transitioning = true;
        if (AppConfig.isOnlyMute || AppConfig.quality == AppConfig.QualityLevel.NORMAL) {
            cameraView.captureMuteMode(captureFilter, false, 0, false, false);
        } else {
            cameraView.capture(captureFilter, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (picture != null) {
                        // Rotates by the sensor orientation and, for the front camera unless
                        // isFlipLeft is set, mirrors afterwards; for example, front orientation
                        // 270 gives a 270° turn followed by a left-right flip.
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraView.getCameraHelper().getCameraId(), info);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(info.orientation);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !AppConfig.isFlipLeft) {
                            matrix.postScale(-1, 1);
                        }
                        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                    }
                    captureFilter.onCaptured(picture, null);
                }
            });
        }
    }

    /**
     * The picture goes to AppConfig.imgBitmap; with auto-save it is saved at once, else the editor
     * opens on it.
     */
    protected void onPictureTaken(Bitmap picture) {
        transitioning = false;
        if (picture == null) {
            return;
        }
        // The previous picture is recycled unless it is the same object, since the new one
        // replaces it as the shared image.
        if (AppConfig.imgBitmap != null && AppConfig.imgBitmap != picture && !AppConfig.imgBitmap.isRecycled()) {
            AppConfig.imgBitmap.recycle();
        }
        AppConfig.imgBitmap = picture;
        if (AppConfig.IsAutoSave) {
            // One timestamp serves both files, so the original and the filtered copy share a stem
            // such as IMG_…_123_orig.jpg and IMG_…_123.jpg.
            final long taken = System.currentTimeMillis();
            final String name = PictureSaver.formatImageName(taken);
            // The camera's picture is unfiltered: it is kept as the original when the setting asks,
            // and saved through the preview's filter.
            if (AppConfig.IsSaveOrig) {
                autoSave(picture, name + "_orig.jpg", taken);
            }
            if (previewView.getShader() == null) {
                autoSave(picture, name + ".jpg", taken);
            } else {
                // renderFiltered sets up and releases whatever filter it gets, so the saver
                // receives a copy rather than the preview's own instance.
                new PictureSaver(this, handler).loadFullCapturedBitmap(picture, new PictureSaver.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap filtered) {
                        autoSave(filtered, name + ".jpg", taken);
                    }
                }, previewView.getShader().copy());
            }
        } else {
            Bundle args = new Bundle();
            args.putBoolean("isFromCamera", true);
            showEdit(args);
        }
    }

    protected void autoSave(Bitmap picture, String name, long taken) {
        // The name is used as both the media-store title and the file name, and the location is
        // written only when hasLocation is set; no callback is wanted.
        new PictureSaver(this, handler).saveAsync(picture, getContentResolver(), name, taken,
                AppConfig.hasLocation ? AppConfig.location : null, AppConfig.savePath, name, null);
    }

    protected void showEdit(Bundle args) {
        editFragment = new EditFragment();
        editFragment.setArguments(args);
        // Committing synchronously means the fragment is attached when showEdit returns, which
        // onVideoRecorded relies on.
        getSupportFragmentManager().beginTransaction().replace(R.id.ly_edit, editFragment, "frag_edit")
                .commitNowAllowingStateLoss();
    }

    /**
     * Starts a recording; during one the button pauses and resumes it (the engine's pause toggle)
     * and shows which it will do next, while the shutter stops it.
     */
    protected void toggleRecording() {
        // While recording, the button toggles pause, and its new mode shows the next action:
        // RESUME once paused, PAUSE once running.
        if (previewView.isRecording()) {
            previewView.togglePause();
            videoButton.setMode(previewView.isRecordingPaused() ? VideoShutterView.ModeVideoShutter.RESUME
                    : VideoShutterView.ModeVideoShutter.PAUSE, true);
            return;
        }
        // When audio permission is still missing, request code 4 brings the grant back through
        // onAllPermissionsGranted, which calls this method again.
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.RECORD_AUDIO}, 4)
                != BaseActivity.PermissionState.ALL_GRANTED) {
            return;
        }
        captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        previewView.setPreviewMode(CameraPreviewRenderer.PreviewMode.VIDEO);
        // The file is named by start time in milliseconds, for example VID_1700000000123.mp4,
        // inside the save folder, which is created if absent.
        videoFile = new File(AppConfig.savePath, "VID_" + System.currentTimeMillis() + ".mp4");
        videoFile.getParentFile().mkdirs();
        VideoConfig config = new VideoConfig();
        config.outputPath = videoFile.getPath();
        // The audio track goes to the same cache file on every recording.
        config.audioPath = new File(getCacheDir(), "record.m4a").getPath();
        VideoSize size = VideoRecordRenderer.computeEncodeSize(config.rotation, false);
        config.encodeRect = new Rect(0, 0, size.width, size.height);
        // The button shows PAUSE only if the encoder actually started.
        if (previewView.startEncoding(config, true)) {
            videoButton.setMode(VideoShutterView.ModeVideoShutter.PAUSE, true);
        }
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
        if (requestCode == 4) {
            toggleRecording();
        }
    }

    @Override
    protected void onCustomMessage(Message msg) {
        // 5885: the recorder has finished writing the video file.
        if (msg.what == 5885 && videoFile != null) {
            onVideoRecorded(Uri.fromFile(videoFile));
        }
    }

    protected void onVideoRecorded(Uri uri) {
        Bundle args = new Bundle();
        args.putBoolean("isFromVideo", true);
        showEdit(args);
        // Safe to call here because showEdit has already attached editFragment.
        editFragment.setVideoUri(uri, true);
    }

    @Override
    protected void onFlashModeReady(List<String> flashModes, String flashMode) {
        this.flashModes = flashModes;
        // INVISIBLE keeps the button's space in the layout.
        flashButton.setVisibility(flashModes == null ? View.INVISIBLE : View.VISIBLE);
        updateFlashIcon();
    }

    /**
     * Cycles off, on, auto over the modes the camera lists, applies it and stores it as
     * flash_<cameraId>, which applyCameraParameters reads.
     */
    protected void switchFlash() {
        if (flashModes == null) {
            return;
        }
        // If the current mode is none of the three, the search starts after off, so the next pick
        // is on when the camera has it.
        int index = 0;
        for (int i = 0; i < FLASH_ORDER.length; i++) {
            if (FLASH_ORDER[i].equals(flashMode)) {
                index = i;
            }
        }
        // The loop ends at the current mode itself (i equals the length), so the mode is kept when
        // nothing else is listed; for example, with only off and on listed and on current, auto is
        // skipped and off is chosen.
        for (int i = 1; i <= FLASH_ORDER.length; i++) {
            String mode = FLASH_ORDER[(index + i) % FLASH_ORDER.length];
            if (flashModes.contains(mode)) {
                flashMode = mode;
                break;
            }
        }
        cameraView.getCameraHelper().setFlashMode(flashMode);
        // The mode is stored per camera id, so front and back cameras keep their own flash
        // setting.
        preferencesEditor.putString("flash_" + cameraView.getCameraHelper().getCameraId(), flashMode).apply();
        updateFlashIcon();
    }

    protected void updateFlashIcon() {
        // Any mode other than on or auto, including null, shows the off icon.
        flashButton.setImageResource(Camera.Parameters.FLASH_MODE_ON.equals(flashMode) ? R.drawable.camera_flash_on
                : Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode) ? R.drawable.camera_flash_auto
                : R.drawable.camera_flash_off);
    }

    /**
     * Steps 4:3, 1:1, 16:9 in turn; 16:9 is skipped where the camera has no such size.
     */
    @Override
    protected void switchRatio() {
        super.switchRatio();
        int count = PictureRatio.values().length;
        // The next ratio is taken by ordinal with wrap-around; when that ratio is PIC_FULL and
        // 16:9 is unsupported, one more step is taken.
        PictureRatio next = PictureRatio.values()[(picRatio.ordinal() + 1) % count];
        if (next == PictureRatio.PIC_FULL && !supports16x9) {
            next = PictureRatio.values()[(next.ordinal() + 1) % count];
        }
        changePicRatio(next);
    }

    /**
     * A horizontal swipe longer than swipeDistance moves to the next filter (leftwards) or the
     * previous one; an upward one shows the whole filter list. Each answers its guide page.
     */
    @Override
    protected boolean handleFling(MotionEvent e1, MotionEvent e2) {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // An upward swipe needs a rise of at least swipeDistance that beats the sideways travel;
        // for example, dx 30, dy −200 with swipeDistance 100 opens the list.
        if (-dy >= swipeDistance && -dy > Math.abs(dx)) {
            if (isGuideShowing() && guideFragment.getState() == GuideFragment.GuideState.CAMERA_SHOW_FILTER) {
                guideFragment.setFlag(true);
                guideFragment.toggleGuide();
            }
            showFilterList();
            return true;
        }
        // Downward swipes and short or mostly vertical moves fall through here unhandled.
        if (Math.abs(dx) < swipeDistance || Math.abs(dx) < Math.abs(dy)) {
            return false;
        }
        // The guide advances only when it is on the page for this gesture.
        if (isGuideShowing() && guideFragment.getState() == GuideFragment.GuideState.CAMERA_SWITCH_FILTER) {
            guideFragment.setFlag(true);
            guideFragment.toggleGuide();
        }
        if (dx < 0) {
            filterManager.moveToNextFilter(false);
        } else {
            filterManager.moveToPreviousFilter(false);
        }
        return true;
    }

    /**
     * Called once the preview has started: the guide is shown on the first run.
     */
    @Override
    protected void onPreviewStarted() {
        // The flag is cleared before the guide is shown, so it appears once even if this runs
        // again.
        if (!guideShown && preferences.getBoolean("isFirstCameraGuide", true)) {
            preferencesEditor.putBoolean("isFirstCameraGuide", false).apply();
            showFragment("frag_guide", false);
        }
    }

    /**
     * The editor's filter list over the preview, on the same manager: a filter chosen there
     * reaches the preview through filterListener.
     */
    protected void showFilterList() {
        // Shown only once until isBackBlocked removes it and clears the field.
        if (filterFragment == null) {
            filterFragment = new FilterEditFragment();
            filterFragment.setFilterManager(filterManager);
            getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_filter, filterFragment, "frag_filter")
                    .commitNowAllowingStateLoss();
        }
    }

    /**
     * The companion-app list, loaded once (the bundled filter_series.json when no server answers).
     */
    protected void showSeries() {
        // seriesReady is static, so the list loads once per process; on success the method calls
        // itself to show the fragment, and on error nothing is shown.
        if (!FilterSeriesFragment.seriesReady) {
            FilterSeriesFragment.loadSeries(this, preferences, new FilterSeriesFragment.OnSeriesLoadListener() {
                @Override
                public void onLoaded(boolean fromNetwork) {
                    FilterSeriesFragment.seriesReady = true;
                    showSeries();
                }

                @Override
                public void onError(String des) {
                }
            });
        } else if (seriesFragment == null && !isFinishing()) {
            seriesFragment = new FilterSeriesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_series, seriesFragment, "frag_series")
                    .commitNowAllowingStateLoss();
        }
    }

    public void closeSeries() {
        if (seriesFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(seriesFragment).commitNowAllowingStateLoss();
            seriesFragment = null;
        }
    }

    @Override
    public boolean isBackBlocked() {
        // Each back press closes one layer, in this order: editor, filter list, series; only when
        // none is open does it fall back to the base class.
        if (editFragment != null && editFragment.isAdded()) {
            editFragment.removeFragment();
            editFragment = null;
            return true;
        }
        if (filterFragment != null) {
            filterFragment.removeFragment();
            filterFragment = null;
            return true;
        }
        if (seriesFragment != null) {
            closeSeries();
            return true;
        }
        return super.isBackBlocked();
    }

    @Override
    protected void onDestroy() {
        if (filterManager != null) {
            filterManager.removeStateListener(filterListener);
        }
        super.onDestroy();
    }
}
