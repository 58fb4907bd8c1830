/*
 * Runs the shared camera screen that subclasses build on. At creation it picks the camera and
 * picture ratio, then sizes the preview view, sets camera parameters, and turns taps, keys and
 * pinches into focus and zoom. Surface and focus events arrive as integer messages on the handler.
 * It updates surfaceReady, frameAvailable and autoFocusing, starts the preview, and passes every
 * message on to onCustomMessage. Focus runs as a loop: a request arms a timeout message, the
 * auto-focus callback schedules a message that restores continuous focus, and a detected rotation
 * triggers that restore again. Ratio changes are saved per camera facing, recompute finalWidth and
 * finalHeight, relayout the preview behind a black cover and reapply camera sizes.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.util.DeviceInfo;
import com.camera.android.engine.view.CameraPreview;
import com.camera.android.engine.view.GLTextureAll;
import com.camera.base.CameraApp;
import com.camera.base.BaseActivity;
import com.camera.base.PermissionDialog;
import com.camera.base.ui.BaseDialog;
import com.camera.base.ui.ScaleLinearLayout;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CameraBaseActivity;
import com.cysavan.android.gpulumera.camera.setting.SettingFragment;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.guide.GuideFragment;
import com.cysavan.android.gpulumera.guide.GuideFragment.GuideState;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.util.LocationService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * setContentView registers this activity as the touch listener of the touch layout, so onTouch
 * feeds both gesture detectors. Subclasses supply previewView and cameraView, which most methods
 * here null-check before use.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CameraActivity extends CameraBaseActivity implements View.OnTouchListener {
    /**
     * Picks the first guide page when guideMode is null: true starts at CAMERA_SWITCH_FILTER. The
     * guide callback clears it once that page reports back, so later guide shows start at
     * CAMERA_SHOW_FILTER.
     */
    private boolean showSwitchFilterGuide = true;
    protected GLTextureAll previewView;
    protected CameraPreview cameraView;
    protected FocusCirclularView focusView;
    protected ScaleRotateImageView dynamicPlusButton;
    protected ScaleRotateImageView ratioButton;

    protected View touchLayout;
    protected ScaleLinearLayout settingButton;
    protected RotateImageView settingIcon;

    protected TextView settingLabel;
    protected ScaleRotateImageView switchCamButton;
    protected int previewHeight;
    protected int previewWidth;
    /**
     * True from the start of a focus request until the auto-focus callback or the 5862 timeout
     * clears it. handleTapFocus and the focus key refuse new requests while it is set, and the
     * timeout cancels focusing only if it is still set.
     */
    protected boolean autoFocusing;

    /**
     * Set by handleTapFocus when it sends a tap through focusAt; resetFocusFlags does not clear
     * it.
     */
    protected boolean tapFocusPending;
    /**
     * While true, onClickView ignores every click, the focus key is swallowed and isBackBlocked
     * blocks back. resetFocusFlags clears it on each resume.
     */
    protected boolean transitioning = false;
    /**
     * Zoom state for the rear camera. maxZoom comes from the camera helper and zoomLevel is the
     * integer level last sent to the camera. zoomRatio is the clamped target, compared with
     * zoomLevel before anything is sent.
     */
    protected int maxZoom;
    protected float zoomRatio = 1;
    protected int zoomLevel = 0; // 현재 zoom 레벨
    protected boolean zoomSupported;
    /**
     * Set by applyCameraParameters for a rear camera with zoom support, and makes it write zoom 0
     * into the parameters. It is false for the front camera, so the front camera's zoom is left as
     * the driver has it.
     */
    protected boolean zoomReset = false;
    /**
     * While true, onTouch passes events only to the scale detector, so a finger lifted after a
     * pinch is not read as a tap. onScaleEnd clears it 200 ms after the pinch ends.
     */
    protected boolean zooming = false;
    /**
     * Last size chosen by selectPictureSize, written by both applyCameraParameters and
     * updatePictureSize.
     */
    protected Camera.Size pictureSize;
    protected RotationDetector orientationSensor;
    protected boolean enabled = true;
    /**
     * onCreate overwrites this from a dimension resource; 120 only holds until then.
     */
    protected int swipeDistance = 120;
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    protected PermissionDialog permissionDialog2;
    protected int cameraCount;
    /**
     * Fires on each rotation the sensor detects. It disables the sensor, so further rotations are
     * ignored until a successful focus re-enables it in autoFocusCallback. It then asks the
     * handler to restore continuous focus 100 ms later.
     */
    private RotationDetector.OnRotationListener orientationListener = new RotationDetector.OnRotationListener() {

        @Override
        public void onRotated() {
            if (CameraActivity.this.orientationSensor != null) {
                CameraActivity.this.orientationSensor.disable();
            }
            requestRestartAutoFocus(100);
        }

    };
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    protected String flashMode;
    protected CandyDialog previewSaveDialog;
    protected View blackView;
    protected LocationService locationService;
    /**
     * Set at the end of applyCameraParameters and cleared by onCameraFailed; onTouch ignores all
     * gestures while it is false.
     */
    private boolean cameraReady;
    protected int retryCount = 0;
    protected SettingFragment settingFragment = null;
    protected GuideFragment guideFragment;
    protected boolean guideShown;
    protected GuideState guideMode;
    protected PictureRatio picRatio;
    /**
     * Size in pixels of the picture area: the width is the screen width, and the height is that
     * width times the ratio, kept even. onLayoutReady and both ratio-change methods recompute
     * them, and selectPictureSize uses them as the minimum picture size.
     */
    protected int finalWidth;
    protected int finalHeight;
    /**
     * Starts true and is cleared in onCreate on screens narrower than 16:9. applyCameraParameters
     * recomputes it from the preview sizes. When it is false, applyPreviewScale turns a PIC_FULL
     * ratio into PIC_1X1.
     */
    protected boolean supports16x9 = true;
    protected boolean hasWindowFocus = false;
    protected boolean frameAvailable;
    protected boolean tapFocusReady;
    protected boolean settingEnabled = true;
    protected DisplayHelper unitConverter;
    protected boolean settingShown = false;
    protected boolean cameraSwitching = false;
    protected boolean surfaceReady;
    /**
     * Guards updatePictureSize against running twice at once. It is volatile because the io thread
     * sets it while onClickView reads it on the main thread to ignore the shot button.
     */
    protected volatile boolean pictureSizeUpdating = false;
    protected boolean restartPending;
    protected boolean flashFlag = false;
    /**
     * Filled once, in applyCameraParameters, while still 0.
     */
    protected int cachedScreenWidth;

    /**
     * Routes camera-surface and focus messages by their what code. After the switch every message,
     * handled or not, also goes to onCustomMessage, so subclasses see these codes as well as their
     * own.
     */
    protected MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The first preview frame has arrived: frameAvailable is set, the black cover
                // fades out and the subclass hook runs.
                case 807:
                    Logger.e("frame available");
                    CameraActivity.this.frameAvailable = true;
                    CameraActivity.this.setBlackViewVisible(false);
                    CameraActivity.this.onPreviewFrameAvailable();
                    break;
                // Surface creation alone does not make the surface ready. surfaceReady waits for
                // 5859, which applyPicRatioForCamera also sends after a camera change.
                case 5858:
                    CameraActivity.this.surfaceReady = false;
                    Logger.e("SURFACE_CREATED");
                    break;
                // Marks the surface ready and starts the preview. skipsPreviewStart can veto the
                // start: when the app came back to the foreground with rendering still running, or
                // in recording preview mode.
                case 5859:
                    CameraActivity.this.surfaceReady = true;
                    if (!CameraActivity.this.skipsPreviewStart()) {
                        CameraActivity.this.startPreviewIfNeeded();
                    }
                    break;
                // With the surface gone, both flags drop, so nothing counts as live until a new
                // frame and a new 5859 arrive.
                case 5860:
                    if (CameraActivity.this.getApplication() != null
                            && CameraActivity.this.getApplication() instanceof CameraApp) {
                        Logger.e("SURFACE_DESTROYED - app status : "
                                + ((CameraApp) CameraActivity.this.getApplication()).getAppState()
                                + " from " + CameraActivity.this.getLocalClassName());
                    }
                    CameraActivity.this.frameAvailable = false;
                    CameraActivity.this.surfaceReady = false;
                    break;
                // requestRestartAutoFocus schedules this message. It acts only while the preview
                // is live and previewView is not rendering. The cleared focus and metering areas
                // reach the camera only in the continuous-picture branch, because setParameters is
                // called only there. cancelAutoFocus runs before setParameters so any auto pass
                // still running is stopped first.
                case 5861:
                    // restore continuous focus after a tap focus
                    if (CameraActivity.this.cameraView != null && CameraActivity.this.cameraView.getCameraHelper() != null) {
                        Camera camera = CameraActivity.this.cameraView.getCameraHelper().getCamera();
                        if (camera != null
                                && (CameraActivity.this.cameraView == null || CameraActivity.this.cameraView.isPreviewing())
                                && (CameraActivity.this.previewView == null || !CameraActivity.this.previewView.isRendering())) {
                            try {
                                List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                                if (supportedFocusModes != null) {
                                    Camera.Parameters params = camera.getParameters();
                                    if (params != null) {
                                        if (params.getMaxNumFocusAreas() > 0) {
                                            params.setFocusAreas(null);
                                            params.setFocusAreas(null);
                                        }
                                        if (params.getMaxNumMeteringAreas() > 0) {
                                            params.setMeteringAreas(null);
                                        }
                                    }
                                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                        Logger.log("Robin", "setFocusMode : Continuous-picture");
                                        Logger.e("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                                        camera.cancelAutoFocus();
                                        camera.setParameters(params);
                                    }
                                }
                            } catch (RuntimeException e) {
                                Logger.e("initializeFocusMode : " + e.toString());
                            }
                        }
                    }
                    break;
                // sendFocusPoint schedules this 2000 or 2500 ms after a focus request; the
                // arg1/arg2 coordinates it carries are not read here. If a pass is still running,
                // the pending restore message is dropped, the flag is cleared and the camera is
                // told to stop, so a stuck pass does not keep blocking new taps.
                case 5862:
                    // focusing took too long: cancel it
                    if (CameraActivity.this.cameraView != null && CameraActivity.this.cameraView.getCameraHelper() != null
                            && CameraActivity.this.cameraView.getCameraHelper().getCamera() != null
                            && (CameraActivity.this.cameraView == null || CameraActivity.this.cameraView.isPreviewing())
                            && (CameraActivity.this.previewView == null || !CameraActivity.this.previewView.isRendering())
                            && CameraActivity.this.autoFocusing) {
                        if (CameraActivity.this.handler != null) {
                            CameraActivity.this.handler.removeMessages(5861);
                        }
                        try {
                            CameraActivity.this.autoFocusing = false;
                            CameraActivity.this.cameraView.getCameraHelper().getCamera().cancelAutoFocus();
                        } catch (RuntimeException e) {
                            Logger.e("CANCEL_FOCUSING fail e : " + e.toString());
                        }
                    }
                    break;
                // Releases shared resources on request, through the same call onDestroy makes.
                case 5863:
                    ResourceReleaser.release();
                    break;
                default:
                    break;
            }
            CameraActivity.this.onCustomMessage(msg);
        }
    };

    /**
     * Receives the result of every camera.autoFocus call made in this class. It first drops the
     * pending timeout. If the pass succeeded and the sensor is registered, the next rotation will
     * trigger the restore; otherwise the restore is scheduled after 5000 ms. A failed pass
     * schedules it after 3000 ms.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public void onAutoFocus(final boolean success, final Camera camera) {
            if (CameraActivity.this.handler != null) {
                CameraActivity.this.handler.removeMessages(5862);
            }
            CameraActivity.this.autoFocusing = false;
            if (success) {
                // resetFilter and enable re-arm orientationListener, which disabled the sensor on
                // the last rotation, so moving the phone after a good focus brings continuous
                // focus back.
                if (CameraActivity.this.orientationSensor != null && CameraActivity.this.orientationSensor.isRegistered()) {
                    CameraActivity.this.orientationSensor.resetFilter();
                    CameraActivity.this.orientationSensor.enable();
                } else {
                    CameraActivity.this.requestRestartAutoFocus(5000);
                }
            } else {
                CameraActivity.this.requestRestartAutoFocus(3000);
            }
            // The camera may call back on a thread other than the main one. onFocusDone can show a
            // message, so it is moved to the UI thread when needed.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                CameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraActivity.this.onFocusDone(success, camera);
                    }
                });
            } else {
                CameraActivity.this.onFocusDone(success, camera);
            }
        }
    };

    /**
     * Centre focus for the focus key, posted 250 ms after key down. It uses the preview centre and
     * arms the 2000 ms timeout. Any exception cancels auto-focus and is otherwise ignored.
     */
    protected Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            Camera camera = CameraActivity.this.cameraView.getCameraHelper().getCamera();
            if (camera != null) {
                CameraActivity.this.autoFocusing = true;
                // getWidth() / 2 is integer division before widening to float, so odd sizes round
                // down: a 1081 px wide view gives 540.
                float x = CameraActivity.this.previewView.getWidth() / 2;
                float y = CameraActivity.this.previewView.getHeight() / 2;
                CameraActivity.this.focusView.setFocusState(FocusCirclularView.FOCUS_ING, (int) x, (int) y);
                try {
                    camera.cancelAutoFocus();
                    CameraActivity.this.setFocusArea(camera, (int) x, (int) y, 100, false,
                            new Point(CameraActivity.this.previewView.getWidth(), CameraActivity.this.previewView.getHeight()));
                    camera.autoFocus(CameraActivity.this.autoFocusCallback);
                    CameraActivity.this.sendFocusPoint((int) x, (int) y, 2000);
                } catch (Exception e) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException e2) {
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window uses 32-bit RGBA with dithering and is locked to portrait before any views or
        // sensors are set up.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created and registered here, so a rotation can trigger the focus restore from the start.
        // onPause and onResume unregister it and register it again.
        orientationSensor = new RotationDetector((SensorManager) this.getSystemService(SENSOR_SERVICE));
        orientationSensor.register();
        orientationSensor.setListener(orientationListener);

        // The start page picks the camera that opens (Main keeps the last one); the ratio is the
        // one stored for that camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop condition also tests the start page, so for the main page it runs zero times
        // and the stored cameraId stays. Otherwise it stores the first camera whose facing
        // matches: front for BEAUTY_CAMERA_FRONT, rear for any other page. With rear at id 0 and
        // front at id 1, a front start page saves 1.
        for (int id = 0; AppConfig.CurrentStartPage != AppConfig.StartPage.START_PAGE_MAIN && id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == (AppConfig.CurrentStartPage == AppConfig.StartPage.BEAUTY_CAMERA_FRONT)) {
                this.preferencesEditor.putInt("cameraId", id).apply();
                break;
            }
        }
        // The stored id is read only when it is in range. Otherwise info keeps the default values
        // of a new CameraInfo, whose facing is not CAMERA_FACING_FRONT, so front ends up false.
        if (this.preferences.getInt("cameraId", 0) < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(this.preferences.getInt("cameraId", 0), info);
        }
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        // The two literals are compared as written, so this condition is always true and the rear
        // camera's ratio defaults to PIC_FULL (the front camera's to PIC_4X3).
        if (!"sub1".equalsIgnoreCase("sub8")) {
            // The ratio is stored as an enum ordinal under one key per facing, so reordering
            // PictureRatio changes what stored values mean. A stored number outside the ordinal
            // range makes values()[] throw ArrayIndexOutOfBoundsException.
            picRatio = PictureRatio.values()[this.preferences.getInt(front ? "frontPicMode" : "rearPicMode", (front ? PictureRatio.PIC_4X3 : PictureRatio.PIC_FULL).ordinal())];
        } else {
            picRatio = PictureRatio.values()[this.preferences.getInt(front ? "frontPicMode" : "rearPicMode", (front ? PictureRatio.PIC_4X3 : PictureRatio.PIC_1X1).ordinal())];
        }

        // On screens narrower than 16:9 the stored ratio is overridden and the session starts at
        // 1:1; isWideScreen holds the threshold.
        if (!isWideScreen()) {
            supports16x9 = false;
            picRatio = PictureRatio.PIC_1X1;
        }

        this.swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

        Logger.e("e1e1 : " + System.getProperty("os.arch"));

        // onTouch feeds both detectors: TapGestureListener handles single taps and flings,
        // ZoomGestureListener handles pinch zoom.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener());
        Logger.e("e1e1 : convertJPPXtoPX : " + DisplayHelper
                .getInstance(this).convertJppxToPx((float) this.swipeDistance) + "convertJPPXtoPX : " + DisplayHelper.getInstance(this).convertJppxToPxInt(50) +  " orig : " + this.swipeDistance);

        // setContentView reads this count to disable the switch button. With a single camera the
        // stored id is forced to 0, so the only camera is the one that opens.
        cameraCount = Camera.getNumberOfCameras();
        // 카메라가 하나일 경우 설정 값 변경
        if (cameraCount == 1 && this.preferencesEditor != null) {
            this.preferencesEditor.putInt("cameraId", 0);
            this.preferencesEditor.apply();
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        this.blackView = findViewById(R.id.iv_black);
        this.touchLayout = findViewById(R.id.layout_touch);
        this.touchLayout.setOnTouchListener(this);
        this.focusView = (FocusCirclularView) findViewById(R.id.focus_view);
        this.settingButton = (ScaleLinearLayout) findViewById(R.id.btn_setting);
        this.settingIcon = (RotateImageView) findViewById(R.id.iv_setting);
        this.settingLabel = (TextView) findViewById(R.id.tv_setting);

        settingLabel.setTypeface(AppFonts.typeface);

        if (this.settingButton != null) {
            this.settingButton.setOnClickListener(this);
        }
        this.ratioButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_ratio);
        this.ratioButton.setOnClickListener(this);
        this.switchCamButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_cam);
        this.switchCamButton.setOnClickListener(this);

        // 카메라가 하나일 경우 카메라 스위칭 버튼을 비활성화
        if (cameraCount == 1) {
            this.switchCamButton.setEnabled(false);
        }
    }

    @Override
    protected void onLayoutReady() {
        // 화면 width, height 설정하는 부분이므로 onLayoutReady 에서 호출
        Logger.trace("");
        // A 1080 px wide screen gives 1080 * 1.33333333333333 = 1439.99…, truncated to 1439, for
        // 4:3. Full gives 1920 and 1:1 gives 1080.
        finalWidth = AppConfig.screenSize.x;
        finalHeight = (int) (AppConfig.screenSize.x *
                (picRatio == PictureRatio.PIC_4X3 ?
                        1.33333333333333 :
                        picRatio == PictureRatio.PIC_FULL ?
                                1.77777777777778 :
                                1.0)
        );
        // Keeps the height even, so the truncated 4:3 height of 1439 becomes 1440.
        if (finalHeight % 2 == 1) {
            finalHeight = finalHeight + 1;
        }

        // Passes finalHeight as surfaceWidth and finalWidth as surfaceHeight, so onSurfaceLayout
        // receives the picture height first. The screen height passed includes the bottom bar,
        // through getDisplayHeight.
        layoutPreview(finalHeight, finalWidth, true,
                AppConfig.screenSize.x, getDisplayHeight());

        // Request code 3 marks the camera permission; if it is granted later,
        // onAllPermissionsGranted opens the camera and runs applyPreviewScale instead.
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA},
                3) == BaseActivity.PermissionState.ALL_GRANTED) {

            // isGeoTag 값이 true 이고 coarse-location permission 이 허용되었을 때만
            // LocationManager 동작하도록 하며 provider가 available 한 경우에만
            // 사용할 수 있도록 한다.
            if (AppConfig.isGeoTag) {
                // coarse-location permission 이 허용된 경우에만 LocationService 를 initialize 한다
                if (hasPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationService = new LocationService(this);
                        locationService.init();
                        locationService.requestLocation();
                    } else {
                        // provider not available - turn-off isGeoTag option
                        this.preferencesEditor.putBoolean("isGeoTag", false).apply();
                        AppConfig.isGeoTag = false;
                    }
                } else {
                    this.preferencesEditor.putBoolean("isGeoTag", false).apply();
                    AppConfig.isGeoTag = false;
                }
            }

            applyPreviewScale();
        }
    }

    /**
     * Sets the preview's shader scale and maximum screen size ratio for the current ratio. Full
     * uses getPreviewScale, for example 2280 / 1920 = 1.1875. 1:1 uses 1 and 0, and 4:3 uses 1 and
     * 1. A full ratio without 16:9 support leaves the preview as it is.
     */
    protected void applyPreviewScale() {
        // The delayed check reads supports16x9 200 ms later, so a value set meanwhile by
        // applyCameraParameters decides whether full is turned into 1:1 through changePicRatio,
        // which also saves that choice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!supports16x9 && picRatio == PictureRatio.PIC_FULL) {
                    changePicRatio(PictureRatio.PIC_1X1);
                }
            }
        }, 200);

        if (!supports16x9 && picRatio == PictureRatio.PIC_FULL) {
            // do nothing
        } else {
            if (picRatio == PictureRatio.PIC_FULL) {
                previewView.setScreenShaderScaleRatio(getPreviewScale());
                previewView.setMaxScreenSizeRatio(getPreviewScale());
            } else if (picRatio == PictureRatio.PIC_1X1) {
                previewView.setScreenShaderScaleRatio(1);
                previewView.setMaxScreenSizeRatio(0);
            } else {
                previewView.setScreenShaderScaleRatio(1);
                previewView.setMaxScreenSizeRatio(1);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean eventHandled = false;

        if (scaleDetector != null && gestureDetector != null && cameraReady) {
            try {
                boolean scaleDetected = scaleDetector.onTouchEvent(event);

                if (event.getPointerCount() > 1 || zooming) {
                    eventHandled = scaleDetected;
                } else {
                    if (gestureDetector.onTouchEvent(event) || scaleDetected) {
                        eventHandled = true;
                    }
                }
                eventHandled = true;
            } catch (Exception e) {

            }
        }
        return eventHandled;
    }

    /**
     * Focuses at a point in view coordinates, falling back to the preview centre when x or y is
     * negative or NaN; the !(x >= 0) form is also true for NaN. Unlike handleTapFocus it applies
     * no 1:1 offset and does not set autoFocusing. It arms a 2000 ms timeout and then calls
     * onTapFocusStarted even if the camera calls failed.
     */
    private void focusAt(float x, float y) {
        if (this.cameraView == null ||
                this.focusView == null ||
                this.previewView == null ||
                this.cameraView.getCameraHelper() == null) {
            return;
        }

        Camera camera = this.cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return;
        }

        // Stops any running pass before the new area is set; a failure is ignored so the new
        // request still goes ahead.
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
        }

        int w = this.previewView.getWidth() / 2;
        int h = this.previewView.getHeight() / 2;

        if (!(x >= 0) || !(y >= 0)) {
            x = w;
            y = h;
        }

        this.focusView.setFocusState(FocusCirclularView.FOCUS_ING, (int) x, (int) y);

        try {
            setFocusArea(camera,
                    (int) x,
                    (int) y,
                    100,
                    false,
                    new Point(this.previewView.getWidth(), this.previewView.getHeight()));

            camera.autoFocus(this.autoFocusCallback);
            sendFocusPoint((int) x, (int) y, 2000);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e2) {
            }
        }
        this.onTapFocusStarted();
    }

    /**
     * Changes the focus mode through the camera helper only when the helper lists that mode as
     * supported. Unsupported modes and helper exceptions are logged and otherwise ignored.
     */
    protected boolean setFocusMode(String mode) {
        Logger.log("Robin", "SET FOCUS MODE : " + mode);
        if (this.cameraView == null || this.cameraView.getCameraHelper() == null) {
            return false;
        }

        try {
            List<String> supportedFocusModes = this.cameraView.getCameraHelper().getFocusModes();

            if (supportedFocusModes != null) {
                if (supportedFocusModes.contains(mode)) {
                    this.cameraView.getCameraHelper().setFocusMode(mode);
                }
            }
        } catch (Exception e) {
            Logger.log("Robin", "Can't set focus mode : " + mode + " cause by " + e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Hook run by focusAt after each tap focus request; empty here.
     */
    protected void onTapFocusStarted() {

    }

    /**
     * Handles a confirmed single tap. It switches to auto focus, then either hands the tap to
     * focusAt when tapFocusReady is set, or runs its own focus pass with the 1:1 offset applied.
     * The return value tells the gesture detector whether the tap was consumed.
     */
    protected boolean handleTapFocus(MotionEvent event) {
        // Auto mode is requested before anything else, so a tap leaves continuous-picture focus;
        // the 5861 message sent after the pass puts continuous focus back.
        setFocusMode("auto");

        if (this.tapFocusReady) {
            this.tapFocusPending = true;
            this.focusAt(event.getX(), event.getY());

            return true;
        }

        // While a pass is running the tap is left unconsumed. With no camera the tap still counts
        // as handled.
        if (autoFocusing) {
            return false;
        }

        Camera camera = this.cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return true;
        }

        autoFocusing = true;

        float x;
        float y;

        // In 1:1 the preview is pushed down by half the gap between a 4:3 box and the square (see
        // layoutPreview), so the touch y is shifted back by that margin. On a 1080 px wide screen,
        // (int)(1080 * 1.33333333333333) = 1439, minus finalHeight 1080, halved gives 179, so a
        // touch at y 900 focuses at 721.
        if (picRatio == PictureRatio.PIC_1X1) {
            int actualHeight = (int) (AppConfig.screenSize.x * 1.33333333333333);
            int margin = (actualHeight - this.finalHeight) / 2;
            x = event.getX();
            y = event.getY() - margin;
        } else {
            x = event.getX();
            y = event.getY();
        }

        this.focusView.setFocusState(FocusCirclularView.FOCUS_ING, (int) x, (int) y);

        try {
            camera.cancelAutoFocus();
            setFocusArea(camera, (int) x,
                    (int) y,
                    100,
                    false,
                    new Point(this.previewView.getWidth(), this.previewView.getHeight()));
            camera.autoFocus(this.autoFocusCallback);
            // The timeout here is 2500 ms, 500 ms longer than the one focusAt and the focus key
            // arm.
            sendFocusPoint((int) x, (int) y, 2500);
        } catch (Exception e0) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e1) {
            }
        }

        return true;
    }

    /**
     * Hook for flings from TapGestureListener; the base returns false so the fling is not
     * consumed.
     */
    protected boolean handleFling(MotionEvent e1, MotionEvent e2) {
        return false;
    }

    /**
     * Called for every handler message after the built-in cases; empty here.
     */
    protected void onCustomMessage(Message msg) {
    }

    protected void onPreviewFrameAvailable() {
    }

    /**
     * Tells the 5859 handler not to start the preview. When the app has just returned to the
     * foreground while previewView is still rendering, the image is refreshed instead. In
     * recording preview mode the start is skipped as well. Any other state returns false.
     */
    protected boolean skipsPreviewStart() {
        if (getApplication() != null
                && getApplication() instanceof CameraApp) {
            if (((CameraApp) getApplication()).getAppState() == CameraApp.AppState.RETURNED_TO_FOREGROUND
                    && this.previewView != null
                    && this.previewView.isRendering()) {
                this.previewView.refreshImage();
                return true;
            }
            Logger.e("showblack onsurfacechanged " + ((CameraApp) getApplication()).getAppState() + " "
                    + this.getLocalClassName() + " " + (this.cameraView != null && this.cameraView.isRecordingPreviewMode()));

            if (this.cameraView != null && this.cameraView.isRecordingPreviewMode()) {
                return true;
            }
        }
        return false;
    }

    protected void startPreviewIfNeeded() {
        // getApplication() is cast to CameraApp inside this log line, so the method expects the
        // application to be a CameraApp.
        Logger.e("comm setup SURFACE_CHANGED " + (this.cameraView != null) + ((CameraApp) getApplication()).getAppState());
        if (this.cameraView != null) {
            Logger.e("comm setup SURFACE_CHANGED3333 " + this.cameraView.isPreviewing());
            if (!this.cameraView.isPreviewing()) {
                try {
                    Logger.e("comm setup ONSURFACECHANGED2");
                    // onPreviewStarted runs only when startPreview reports success; exceptions are
                    // logged and the preview stays off until the next 5859.
                    if (this.cameraView.startPreview()) {
                        Logger.e("comm start preview setup SURFACE_CHANGED");
                        onPreviewStarted();
                    }
                } catch (Exception e) {
                Logger.e(e.getLocalizedMessage());
                }
            } else {
                try {
                    Logger.e("comm setup ONSURFACECHANGED444");
                    onPreviewStarted();
                } catch (Exception e) {
                    Logger.e(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Hook run after the preview is started or found already running; empty here.
     */
    protected void onPreviewStarted() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.e("activity cycle : onStart ");

    }

    @Override
    protected void restoreScreenPolicy() {
        keepScreenOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, before the focus flags are cleared and the sensor is registered
        // again.
        orientationDelayMs = 400;

        Logger.e("activity cycle : onResume");

        // A focus pass or transition cut short by a pause could leave autoFocusing or
        // transitioning set; clearing them here unblocks taps, clicks, the focus key and back.
        this.resetFocusFlags();
        this.registerOrientationSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The sensor stays registered only while the activity is in the foreground; onResume
        // registers it again.
        this.unregisterOrientationSensor();
    }

    protected void registerOrientationSensor() {
        if (this.orientationSensor != null) {
            this.orientationSensor.register();
        }
    }

    protected void unregisterOrientationSensor() {
        if (this.orientationSensor != null) {
            this.orientationSensor.unregister();
        }
    }

    /**
     * Clears only autoFocusing and transitioning; tapFocusPending and the zoom flags are left as
     * they are.
     */
    protected void resetFocusFlags() {
        this.autoFocusing = false;
        this.transitioning = false;
    }

    @Override
    protected void onImagePathChanged() {
        super.onImagePathChanged();

        if (this.settingFragment != null) {
            this.settingFragment.refreshSavePathItem();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.e("activity cycle : onStop ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.settingFragment != null && requestCode == 9102) {
            // Settings.canDrawOverlays exists only from API 23, so the SDK test stays first; older
            // versions report failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.canDrawOverlays(getApplicationContext())) {
                handleSettingResult(requestCode, true);
            } else {
                handleSettingResult(requestCode, false);
            }
        } else if (requestCode == 9) {
            // RESULT_OK means location was turned on, so a location request starts and geo-tagging
            // is saved as on. A cancel saves it as off. Any other result code leaves the option
            // unchanged.
            switch (resultCode) {
                case RESULT_OK:
                    // location service 사용이 가능 상태로 바뀐 경우
                    if (locationService != null) {
                        locationService.requestLocation();
                    }

                    preferencesEditor.putBoolean("isGeoTag", true).apply();
                    AppConfig.isGeoTag = true;
                    break;

                case RESULT_CANCELED:
                    // location service 설정을 바꾸지 않은 경우 isGeoTag option 을 false로 바꾼다
                    preferencesEditor.putBoolean("isGeoTag", false).apply();
                    AppConfig.isGeoTag = false;
                    break;
            }

            if (this.settingFragment != null) {
                this.settingFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (this.settingFragment != null) {
                this.settingFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Switches to the next camera on the handler. The target camera's saved ratio is applied
     * through applyPicRatioForCamera, and the new id is saved only if that step succeeds.
     */
    protected void switchCamera() {
        if (this.handler != null) {
            // cameraSwitching blocks further switch clicks for 2500 ms whether or not the switch
            // succeeds. The switch itself is posted, so the click handler returns before the
            // camera is touched.
            this.cameraSwitching = true;

            this.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    CameraActivity.this.cameraSwitching = false;
                }

            }, 2500);
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    if (CameraActivity.this.cameraView != null &&
                            CameraActivity.this.cameraView.getCameraHelper().getCameraCount() > 1) {

                        int cameraCount = CameraActivity.this.cameraView.getCameraHelper().getCameraCount();

                        if (cameraCount > 0) {
                            // (id + 1) % count cycles through every camera: with two, id 0 goes to
                            // 1 and id 1 goes back to 0.
                            int nextCameraId = (CameraActivity.this.cameraView.getCameraHelper().getCameraId()
                                    + 1) % cameraCount;

                            Logger.e("quill switchcamera start ");
                            try {
                                // The ratio comes from the key of the camera being switched to,
                                // not the current one. Its defaults follow onCreate: full for
                                // rear, 4:3 for front.
                                if (CameraActivity.this.cameraView.getCameraHelper().isFrontCamera()) {
                                    // 현재 전면 카메라인 경우에는 후면 중 가장 적합한 해상도를 설정
                                    if ("sub1".equalsIgnoreCase("sub8")) {
                                        PictureRatio ratio = PictureRatio.values()[
                                                CameraActivity.this.preferences.getInt(
                                                        "rearPicMode",
                                                        PictureRatio.PIC_1X1.ordinal())];

                                        applyPicRatioForCamera(ratio, nextCameraId, true);
                                    } else {
                                        PictureRatio ratio = PictureRatio.values()[
                                                CameraActivity.this.preferences.getInt(
                                                        "rearPicMode",
                                                        PictureRatio.PIC_FULL.ordinal())];

                                        applyPicRatioForCamera(ratio, nextCameraId, true);
                                    }
                                } else {
                                    // 현재 후면 카메라인 경우에는 전면 중 가장 적합한 해상도를 설정
                                    PictureRatio ratio = PictureRatio.values()[
                                            CameraActivity.this.preferences.getInt(
                                                    "frontPicMode",
                                                    PictureRatio.PIC_4X3.ordinal())];

                                    applyPicRatioForCamera(ratio, nextCameraId, true);
                                }

                            } catch (Exception e) {
                                Logger.e(e.getLocalizedMessage());
                                onCameraFailed(e.getLocalizedMessage());
                                return;
                            }


                            Logger.e("quill switchcamera end " + nextCameraId);
                            if (CameraActivity.this.preferencesEditor != null) {
                                CameraActivity.this.preferencesEditor.putInt("cameraId", nextCameraId);
                                CameraActivity.this.preferencesEditor.apply();
                            }

                            onCameraSwitched();
                            Logger.e("quill switchcamera child end ");
                        }

                    }
                }
            });
        }
    }

    protected void onCameraSwitched() {
    }

    /**
     * Shows the settings or guide fragment by tag; any other tag only opens a transaction that is
     * never committed. addToBackStack is not read.
     */
    protected void showFragment(String tag, boolean addToBackStack) {
        if (this.fragmentManager == null) {
            this.fragmentManager = getSupportFragmentManager();
        }

        this.fragmentTransaction = this.fragmentManager.beginTransaction();

        switch (tag) {
            case "frag_setting_new":
                if (this.settingFragment == null) {
                    this.settingFragment = new SettingFragment();
                }

                // The page type follows the capture mode of ActivityCameraInternal; every other
                // activity gets the camera page.
                if(getLocalClassName().contains(ActivityCameraInternal.class.getSimpleName()) ) {
                    if (((ActivityCameraInternal) this).getCaptureMode() == ActivityCameraInternal.CaptureMode.CAMERA) {
                        this.settingFragment.setPageType(SettingFragment.PageType.CAMERA);
                    } else {
                        this.settingFragment.setPageType(SettingFragment.PageType.VIDEO);
                    }
                } else {
                    this.settingFragment.setPageType(SettingFragment.PageType.CAMERA);
                }

                this.settingFragment.setPermissionListener(new SettingFragment.OnPermissionRequestListener() {
                    @Override
                    public void onPermissionsRequested(String[] permissions, int requestCode) {
                        // The overlay permission is not granted through the runtime permission
                        // dialog. It gets its own dialog, which opens the system overlay settings
                        // for this package with code 9102, and onActivityResult then checks
                        // canDrawOverlays. All other permissions go through the base class
                        // request.
                        if (permissions != null && permissions.length > 0
                                && permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                            permissionDialog2 = new PermissionDialog(CameraActivity.this,
                                    new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW},
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivityForResult(
                                                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                                                    , 9102);
                                            if (permissionDialog2 != null) {
                                                permissionDialog2.dismiss();
                                            }
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (permissionDialog2 != null) {
                                                permissionDialog2.dismiss();
                                            }
                                        }
                                    });
                            permissionDialog2.setTypeface(getDialogTypeface());
                            permissionDialog2.show();
                        } else {
                            requestPermissionsIfNeeded(permissions, requestCode);
                        }
                    }
                });

                this.settingFragment.setSettingChangedListener(new SettingFragment.OnSettingChangedListener() {
                    @Override
                    public void onSettingChanged() {
                        // The observable emits nothing and never completes. It only runs
                        // updatePictureSize on an io thread, which is why that method guards
                        // itself with pictureSizeUpdating.
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> emitter) {
                                updatePictureSize();
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe();
                    }
                });


                // The settings fragment is reused across shows, so its listeners are replaced on
                // each show. The commit runs at once and is allowed after a state save, and
                // settingShown is set right after for isSettingShowing to pair with isVisible.
                this.fragmentTransaction.replace(R.id.ly_fragment_setting, this.settingFragment,
                        tag);
                this.fragmentTransaction.commitNowAllowingStateLoss();

                this.settingShown = true;


                break;
            case "frag_guide":
                if (this.guideFragment != null) {
                    this.guideFragment = null;
                }
                // A new guide fragment is made for each show; the old one, if any, is just
                // dropped.
                this.guideFragment = new GuideFragment();
                final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.ly_fragment_guide_camera);
                // On CAMERA_SWITCH_FILTER the fragment and its layout stay, showSwitchFilterGuide
                // drops, and the mode hook runs only on success. CAMERA_SHOW_FILTER and
                // CAMERA_CHANGE_CAMERA drop the fragment and hide the layout. A failed
                // CAMERA_SHOW_FILTER still reports NONE, while a failed CAMERA_CHANGE_CAMERA
                // reports nothing.
                guideFragment.setCallback(new GuideFragment.Callback() {
                    @Override
                    public void onResult(boolean success) {

                        if (guideFragment != null) {

                            if (guideFragment.getState() == GuideState.CAMERA_SWITCH_FILTER) {
                                CameraActivity.this.showSwitchFilterGuide = false;
                                guideFragment.setFlag(false);
                                if (success) {
                                    onGuideModeChanged(GuideState.CAMERA_SWITCH_FILTER);
                                }
                            } else if (guideFragment.getState() == GuideState.CAMERA_SHOW_FILTER) {
                                guideFragment.setFlag(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (success) {
                                    onGuideModeChanged(GuideState.CAMERA_SHOW_FILTER);
                                } else {
                                    onGuideModeChanged(GuideState.NONE);
                                }
                            } else if (guideFragment.getState() == GuideState.CAMERA_CHANGE_CAMERA) {
                                guideFragment.setFlag(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (success) {
                                    onGuideModeChanged(GuideState.CAMERA_CHANGE_CAMERA);
                                }
                            }
                        } else {
                            guideLayout.setVisibility(View.GONE);
                        }

                    }
                });
                // An explicit guideMode wins. Without one, the first page depends on whether the
                // switch-filter guide has already been answered.
                if (this.guideMode == null) {
                    if (this.showSwitchFilterGuide) {
                        guideFragment.setState(GuideState.CAMERA_SWITCH_FILTER);
                    } else {
                        guideFragment.setState(GuideState.CAMERA_SHOW_FILTER);
                    }
                } else {
                    guideFragment.setState(this.guideMode);
                }

                // Without the guide container the fragment is built but never attached, and
                // guideShown stays unchanged.
                if (guideLayout != null) {
                    guideLayout.setVisibility(View.VISIBLE);
                    this.fragmentManager.beginTransaction().replace(R.id.ly_fragment_guide_camera, this.guideFragment, tag).commitNowAllowingStateLoss();
                    this.guideShown = true;
                }
                break;
        }
    }

    /**
     * Hook told which guide page finished; empty here.
     */
    protected void onGuideModeChanged(GuideState state) {
    }

    /**
     * Forwards only location (9) and overlay (9102) results to the settings fragment.
     * onAllPermissionsGranted and onPermissionsDenied call it for every request code and rely on
     * this filter.
     */
    private void handleSettingResult(int requestCode, boolean success) {
        if (this.settingFragment != null) {
            if (requestCode == 9 || requestCode == 9102) {
                this.settingFragment.onPermissionResult(requestCode, success);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClickView(View view) {
        // Clicks are checked in order: a transition blocks all of them, a picture size update
        // blocks only the shot button, and a subclass input lock blocks the rest.
        if (this.transitioning) {
            return;
        }

        if (this.pictureSizeUpdating && view.getId() == R.id.btn_shot) {
            return;
        }

        if (isInputLocked()) {
            return;
        }

        switch (view.getId()) {
            case R.id.btn_setting:
                if (this.settingEnabled) {
                    showFragment("frag_setting_new", false);
                }

                break;

            case R.id.btn_switch_ratio:
                // The ratio button is ignored while the black cover is visible. Both ratio changes
                // and camera switches raise the cover, so a second change cannot start while the
                // first is still being laid out.
                if (this.cameraView != null && (this.blackView == null || this.blackView.getVisibility
                        () != View.VISIBLE)) {
                    switchRatio();
                }
                break;
            case R.id.btn_switch_cam:
                if (this.cameraView != null && !this.cameraSwitching) {
                    // The cover is raised before the switch, and the first frame from the new
                    // camera (message 807) fades it out.
                    setBlackViewVisible(true);
                    switchCamera();
                }

                break;
        }
    }

    /**
     * The base only checks for the button; subclasses override this to change the ratio.
     */
    protected void switchRatio() {
        if (this.ratioButton == null) {
            return;
        }
    }

    /**
     * Hook that lets subclasses block clicks; false here.
     */
    protected boolean isInputLocked() {
        return false;
    }

    /**
     * Reads the camera's sizes and modes from the helper and decides zoom, focus mode, flash,
     * preview size and picture size, then writes them in one setParameters call. After that it
     * records some camera values in AppConfig, sets the display orientation and marks the camera
     * ready. It runs after the camera opens and again from applyPicRatio.
     */
    @SuppressLint("NewApi")
    public void applyCameraParameters() {
        if (this.cameraView == null || this.cameraView.getCameraHelper() == null) {
            return;
        }

        Logger.e("quill ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));

        List<Camera.Size> previewSizes = this.cameraView.getCameraHelper().getPreviewSizes();
        List<Camera.Size> pictureSizes = this.cameraView.getCameraHelper().getPictureSizes();
        int cameraId = this.cameraView.getCameraHelper().getCameraId();
        boolean isZoomSupported = this.cameraView.getCameraHelper().isZoomSupported();
        List<String> focusModes = this.cameraView.getCameraHelper().getFocusModes();
        final List<String> flashModes = this.cameraView.getCameraHelper().getFlashModes();
        Camera.Parameters params = null;

        if (this.cachedScreenWidth == 0) {
            this.cachedScreenWidth = AppConfig.screenSize.x;
        }

            // maxZoom keeps its old value if getMaxZoom throws. The zoom state goes back to level
            // 0 only when a non-zero maximum is read.
            if (isZoomSupported && !this.cameraView.getCameraHelper().isFrontCamera()) {
                // in rear camera only supports zoom
                this.zoomReset = true;

                try {
                    this.maxZoom = this.cameraView.getCameraHelper().getMaxZoom();
                } catch (Exception e) {
                    // do not need to handle this exception
                }

                if (this.maxZoom != 0) {
                    this.zoomSupported = true;
                    this.zoomRatio = 1;
                    this.zoomLevel = 0;
                }
            } else {
                this.zoomReset = false;
            }

            // Only camera id 0 gets its focus mode chosen here, trying continuous-picture, then
            // auto, then infinity. Other cameras keep the mode the driver gives them.
            if (focusModes != null && cameraId == 0) {
                // Auto focus configuration - CONTINUOUS MODE
                try {
                    Camera camera = this.cameraView.getCameraHelper().getCamera();
                    if (camera != null) {
                        params = camera.getParameters();
                        if (params != null) {
                            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                camera.setParameters(params);
                                Logger.log("Robin", "Set Camera Mode : Continuous-picture");
                            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(params);
                                Logger.log("Robin", "Set Camera Mode : Auto");
                            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                                camera.setParameters(params);
                                Logger.log("Robin", "set camera param : infinity");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.log("Robin", "Can't init focus Mode");
                    e.printStackTrace();
                }
            }

            // Flash is saved per camera under "flash_" plus the id, defaulting to off, and is
            // applied only if the camera lists it. onFlashModeReady gets the list and the saved
            // mode on the UI thread even when the mode was not applied.
            this.flashMode = this.preferences.getString("flash_" + cameraId, Camera.Parameters.FLASH_MODE_OFF);

            try {
                if (flashModes != null) {
                    Logger.e("FLASH_MODE  : " + flashMode + " - " + flashModes);
                    if (flashModes.contains(this.flashMode)) {
                        this.cameraView.getCameraHelper().setFlashMode(this.flashMode);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFlashModeReady(flashModes, CameraActivity.this.flashMode);
                    }
                });
            } catch (Exception e) {
                Logger.e("casey e: " + e.toString());
            }

            Camera camera = this.cameraView.getCameraHelper().getCamera();

            // enableShutterSound exists only from API 17; a driver that refuses it is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    camera.enableShutterSound(false);
                } catch (Exception e1) {
                }
            }

            int displayWidth = AppConfig.screenSize.x;
            int displayHeight = AppConfig.screenSize.y;

            // The screen size is swapped outside portrait, so displayWidth is always the shorter
            // portrait width in the calls below.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                int tmp = displayWidth;
                displayWidth = displayHeight;
                displayHeight = tmp;
            }

            params = camera.getParameters();

            // Must run before the preview size is chosen; applyPreviewScale and applyPicRatio read
            // the new value afterwards.
            this.supports16x9 = has16x9Size(previewSizes);
            Logger.e("Morgan Support 16x9 ratio ? : " + this.supports16x9 + ", cameraID : " + this.cameraView.getCameraHelper().getCameraId());

            Camera.Size previewSize = this.selectPreviewSize(previewSizes, displayHeight, displayWidth, picRatio);

            Logger.e("!!! Morgan프리" + previewSize.width + " - " + previewSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);

            Logger.e("PreviewSize get check : " + params.getPreviewSize().width + " x " + params.getPreviewSize().height);

            // Kept as the preview size actually requested, even if the width and height are
            // swapped below.
            this.previewHeight = previewSize.height;
            this.previewWidth = previewSize.width;

            try {
                // The picture width cap is the smaller of the engine's size limit and the raw
                // maximum texture size. selectPictureSize treats 0 as 3000.
                int setCachedProperty = Math.min(EngineSettings.maxSize, EngineSettings.rawMaxTextureSize);
                pictureSize = selectPictureSize(
                        pictureSizes,
                        picRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333
                        , setCachedProperty);
                Logger.e("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + setCachedProperty +
                        " RESIZE_SIZE : " + EngineSettings.maxTextureSize +
                        " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);
                params.setPictureSize(pictureSize.width, pictureSize.height);
                // The result is only logged; what matters is that checkMemory sets
                // AppConfig.isOnlyMute as a side effect.
                boolean canUse =  checkMemory(pictureSize.width, pictureSize.height, 4);
                Logger.e("check memory : " + canUse);
            } catch (Exception e) {
                Logger.e("set picture param error : " + e.getLocalizedMessage());
            }

            try {
                if (this.zoomReset){
                    params.setZoom(0);
                }
            } catch (Exception e) {
            }

            // If the driver rejects the parameters, they are retried once with the preview width
            // and height swapped; an exception from that retry leaves the method and cameraReady
            // stays false.
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                params.setPreviewSize(previewSize.height, previewSize.width);
                camera.setParameters(params);
            }

            // "iso" and "aperture" are read as raw parameter keys; Parameters.get returns null
            // when the driver does not report them.
            try {
                AppConfig.focalLength = params.getFocalLength();
                AppConfig.whiteBalance = params.getWhiteBalance();
                AppConfig.iso = params.get("iso");
                AppConfig.aperture = params.get("aperture");
                Logger.e("camera para info " + AppConfig.focalLength + " " + AppConfig.whiteBalance + " " + AppConfig.iso + " " + AppConfig.aperture);
            } catch (Exception e) {
            }

            try {
                // The display orientation is picked from the display rotation. Exceptions are
                // ignored, so the previous orientation stays.
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        camera.setDisplayOrientation(180);
                        break;
                    case Surface.ROTATION_90:
                        camera.setDisplayOrientation(0);
                        break;
                    case Surface.ROTATION_180:
                        camera.setDisplayOrientation(270);
                        break;
                    case Surface.ROTATION_270:
                        camera.setDisplayOrientation(180);
                        break;
                }
            } catch (Exception e) {
            }

            // Set last, so onTouch starts handling gestures only after all parameters are in
            // place.
            this.cameraReady = true;
            Logger.e("quill ready camera end ");
    }

    /**
     * Hook given the supported flash modes and the saved mode, on the UI thread; empty here.
     */
    protected void onFlashModeReady(List<String> flashModes, String flashMode) {

    }

    /**
     * Re-picks only the picture size for the current ratio, after a settings change, and writes it
     * to the camera. It runs on an io thread and returns at once if another update is still
     * running.
     */
    public void updatePictureSize() {
        // Testing and setting the flag under one lock lets only one caller through; a second
        // caller returns without waiting.
        synchronized (this) {
            if (!pictureSizeUpdating) {
                pictureSizeUpdating = true;
            } else {
                return;
            }
        }

        Camera camera;
        Camera.Parameters params;
        List<Camera.Size> pictureSizes;
        try {
            camera = this.cameraView.getCameraHelper().getCamera();
            pictureSizes = this.cameraView.getCameraHelper().getPictureSizes();
            params = camera.getParameters();
        } catch (Exception e) {
            pictureSizeUpdating = false;
            return;
        }

        try {
            // Only full uses 16:9 picture sizes; 4:3 and 1:1 both use 4:3 picture sizes.
            double ratio = picRatio == PictureRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;
            int setCachedProperty = Math.min(EngineSettings.maxSize, EngineSettings.rawMaxTextureSize);
            pictureSize = selectPictureSize(pictureSizes, ratio,
                    setCachedProperty);
            Logger.e("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + setCachedProperty +
                    " RESIZE_SIZE : " + EngineSettings.maxTextureSize +
                    " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);
            params.setPictureSize(pictureSize.width, pictureSize.height);
        } catch (Exception e) {
            Logger.e("set picture param error : " + e.getLocalizedMessage());
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {
        }

        // Released whether or not setParameters succeeded, so the shot button works again.
        pictureSizeUpdating = false;
    }

    /**
     * Treats a capture as too big when three buffers of width × height × pixelSize bytes reach the
     * heap limit, and sets AppConfig.isOnlyMute to match. For 4000 × 3000 at 4 bytes: 46875 KB,
     * times 3 is 140625 KB. That is under a 262144 KB heap, giving true, but over a 131072 KB
     * heap, giving false.
     */
    protected boolean checkMemory(long width, long height, int pixelSize) {
        long capSize = width * height * pixelSize / 1024; // KB
        boolean canUse = true;
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        if ((capSize * 3) >= maxMemory) {
            canUse = false;
            AppConfig.isOnlyMute = true;
        } else {
            AppConfig.isOnlyMute = false;
        }

        Logger.e("check memory : " + capSize + " : " + maxMemory + " isOnlyMute : " + AppConfig.isOnlyMute + " " + width + " " + height);

        return canUse;
    }

    /**
     * Picks a preview size with exactly the wanted ratio: 16:9 for full, 4:3 otherwise. The screen
     * size arguments are not used. It returns null for a null list or when no size has that ratio.
     */
    protected Camera.Size selectPreviewSize(final List<Camera.Size> pre, final int screenHeight, final int screenWidth, final PictureRatio picRatio) {
        if (pre == null) {
            return null;
        }

        // The limits depend on the device performance level: 1440 × 1080 at level 3 or above, 1280
        // × 960 at level 2, and 960 × 720 below that.
        int maxPreview = 1280;
        int minPreview = 960;
        Camera.Size optimalPreview = null;

        int performanceLevel = DeviceInfo.getPerformanceLevel();
        if (performanceLevel >= 3) {
            maxPreview = 1440;
            minPreview = 1080;
        } else if (performanceLevel == 2) {
            maxPreview = 1280;
            minPreview = 960;
        } else {
            maxPreview = 960;
            minPreview = 720;
        }

        // Among sizes above the device limit, take the smallest one with the wanted ratio
        for (Camera.Size size : pre) {
            // First pass: among sizes wider or taller than the limit, take the smallest area. For
            // 4:3 at level 2, with 1600 × 1200, 1440 × 1080, 1280 × 960 and 640 × 480, it picks
            // 1440 × 1080.
            if (size.width > maxPreview ||
                    size.height > minPreview) {
                int ratioWidth = picRatio == PictureRatio.PIC_FULL ? 16 : 4;
                // The ratio test is an exact integer cross product: 1440 × 1080 passes 4:3 because
                // 1080 × 4 = 4320 = 3 × 1440, while 1280 × 720 fails because 2880 ≠ 3840.
                int actualRatio = size.height * ratioWidth;

                int fixRatioWidth = picRatio == PictureRatio.PIC_FULL ? 9 : 3;
                int actualFixedRatio = fixRatioWidth * size.width;

                if (actualRatio != actualFixedRatio) {
                    continue;
                }

                if (optimalPreview == null) {
                    optimalPreview = size;
                } else if ((optimalPreview.width * optimalPreview.height) > (
                        size.width * size.height)
                        ) {
                    optimalPreview = size;
                }
            }
        }

        // Otherwise take the largest size with the wanted ratio within the limit
        if (optimalPreview == null) {
            for (Camera.Size size : pre) {
                int ratioWidth = picRatio == PictureRatio.PIC_FULL ? 16 : 4;
                int actualRatio = size.height * ratioWidth;

                int fixRatioWidth = picRatio == PictureRatio.PIC_FULL ? 9 : 3;
                int actualFixedRatio = fixRatioWidth * size.width;

                if(actualRatio != actualFixedRatio){
                    continue;
                }

                if (size.width <= maxPreview &&
                        size.height <= minPreview) {
                    if (optimalPreview == null) {
                        optimalPreview = size;
                    } else {
                        int resultArea = optimalPreview.width * optimalPreview.height;
                        int newArea = size.width * size.height;

                        if (newArea > resultArea)
                            optimalPreview = size;
                    }
                }
            }
        }

        return optimalPreview;
    }

    /**
     * Picks a picture size close to the ratio. It collects candidates down to the first one
     * smaller than the picture area, chooses one by AppConfig.quality, and swaps a too-small
     * choice for an earlier ratio match. With no ratio match at all, it falls back to the size
     * whose height is nearest the display's short side.
     */
    private Camera.Size selectPictureSize(List<Camera.Size> pictures,
                                          double ratio, int maxPictureSize) {
        if (pictures == null)
            return null;

        Camera.Size optimalPicture = null;
        // A cap of 0 means no engine limit was known, so 3000 px wide is used.
        if (maxPictureSize == 0) {
            maxPictureSize = 3000;
        }

        double minDiff = Double.MAX_VALUE;

        // Only the last fallback reads this height; it is the short side of the display.
        int displayHeight = Math.min(getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth());
        if (displayHeight <= 0) {
            displayHeight = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        }

        Logger.e(" modelName " + Build.MODEL.toUpperCase());

        // Picture width is compared with finalHeight and height with finalWidth, so a 4:3 area of
        // 1080 × 1440 needs at least 1440 × 1080.
        int targetStepWidth = this.finalHeight;
        int targetStepHeight = this.finalWidth;

        ArrayList<Camera.Size> filteredPictures = new ArrayList<>();

        // Collect sizes with the wanted ratio until one is smaller than the preview
        for (int i = 0; i < pictures.size(); i++) {
            Camera.Size size = pictures.get(i);
            double targetRatio = (double) size.width / size.height;
            Logger.e("getOptimalPicSize p ratio " + size.width + "x" + size.height + " : " + targetRatio + " "
                    + targetStepWidth + " " + targetStepHeight);

            // For 4:3, 1.36 is within 0.05 of 1.3333 and passes, while 3:2 (1.5) does not.
            if (Math.abs(targetRatio - ratio) < 0.05 && size.width <= maxPictureSize) {
                filteredPictures.add(size);
                Logger.e(" call ratio " + size.width + "x" + size.height + " : " + targetRatio);
                if (size.width < targetStepWidth ||
                        size.height < targetStepHeight) {
                    break;
                }
                if (size.width != targetStepWidth && size.height == targetStepHeight) {

                }
            }
        }

        // HIGH takes the first kept size. MEDIUM and any other level look at whether that first
        // size meets the target; if it does not, they fall back to it too. In the example, HIGH
        // gives 4000 × 3000, MEDIUM 3264 × 2448, and other levels 1280 × 960.
        if (optimalPicture == null && filteredPictures.size() > 0) {
            if (AppConfig.quality == AppConfig.QualityLevel.HIGH) {
                optimalPicture = filteredPictures.get(0);
            } else if (AppConfig.quality == AppConfig.QualityLevel.MEDIUM) {
                Camera.Size optimalSize = filteredPictures.get(0);
                if (optimalSize.width >= targetStepWidth &&
                        optimalSize.height >= targetStepHeight) {
                    // With an even count the lower middle is used: 4 entries give index 1, and 3
                    // entries give index 1.
                    int middleIndex = (filteredPictures.size() / 2);
                    optimalPicture = filteredPictures.get(filteredPictures.size() % 2 == 0 && middleIndex > 0 ? middleIndex - 1
                            : middleIndex);
                } else {
                    optimalPicture = filteredPictures.get(0);
                }
            } else {
                Camera.Size optimalSize = filteredPictures.get(0);
                if (optimalSize.width >= targetStepWidth &&
                        optimalSize.height >= targetStepHeight) {
                    optimalPicture = filteredPictures.get(filteredPictures.size() - 1);
                } else {
                    optimalPicture = filteredPictures.get(0);
                }
            }

            Logger.e(" result call ratio " + optimalPicture.width + "x" + optimalPicture.height + " : " + ((double) optimalPicture.width / optimalPicture.height) + " " + filteredPictures.size() + " " + AppConfig.quality);
        }

        Camera.Size cloneOptimal = optimalPicture;
        // A choice smaller than the target is replaced, except at NORMAL, by the last ratio match
        // listed before it in the full list. That scan ignores the width cap. In the example, 1280
        // × 960 would become 2048 × 1536 at a level other than NORMAL.
        if (cloneOptimal != null && (cloneOptimal.width < targetStepWidth ||
                cloneOptimal.height < targetStepHeight) &&
                AppConfig.quality != AppConfig.QualityLevel.NORMAL) {
            // Too small: use the last size with the wanted ratio listed before the chosen one
            int index = 0;
            Camera.Size lowSize = null;
            while (index < pictures.size()) {
                Camera.Size size = pictures.get(index);

                double targetRatio = (double) size.width / size.height;

                if (size.width == cloneOptimal.width && size.height == cloneOptimal.height) {
                    break;
                }

                if (Math.abs(targetRatio - ratio) < 0.05) {
                    lowSize = size;
                }
                index++;
            }

            if (lowSize != null) {
                cloneOptimal = lowSize;
                Logger.e("getOptimalPicSize is low display size - new Size " + cloneOptimal.width + " " + cloneOptimal.height);
                optimalPicture = cloneOptimal;
            }
        }

        // Reached only when no size matched the ratio: the fallback takes the size whose height is
        // nearest the display's short side, in any ratio.
        if (optimalPicture == null) {
            Logger.e("No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : pictures) {
                if (Math.abs(size.height - displayHeight) < minDiff) {
                    optimalPicture = size;
                    minDiff = Math.abs(size.height - displayHeight);
                }
            }
        }

        return optimalPicture;
    }

    /**
     * Sizes previewView for the current ratio. Full takes the whole display height and is scaled
     * up by getPreviewScale. 1:1 gets a top margin that centres the square inside a 4:3 box. The
     * subclass hook runs afterwards; exceptions from either step are logged.
     */
    protected void layoutPreview(int surfaceWidth,
                                 int surfaceHeight, boolean init,
                                 int screenWidth, int screenHeight) {
        if (this.previewView != null) {
            this.previewView.setFinalWidth(finalWidth);
            this.previewView.setFinalHeight(finalHeight);
        }

        float zooRatioTemp = getPreviewScale();

        try {
            if (this.previewView != null) {
                // On a 1080 px wide screen in 1:1: (1439 − 1080) / 2 = 179 px of top margin; for
                // 4:3 the margin would be 0 but is not applied.
                int margin = (int) (AppConfig.screenSize.x * 1.33333333333333) - finalHeight;
                margin = margin / 2;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.previewView.getLayoutParams();
                params.height = (picRatio == PictureRatio.PIC_FULL) ? getDisplayHeight() : finalHeight;
                params.topMargin =(picRatio == PictureRatio.PIC_1X1) ? (margin) : 0;

                this.previewView.setLayoutParams(params);

                if (picRatio == PictureRatio.PIC_FULL) {
                    this.previewView.setScaleX(zooRatioTemp);
                    this.previewView.setScaleY(zooRatioTemp);
                }
            }
        } catch (Exception e) {
            Logger.e("adjust layout e : " + e.toString());
        }

        try {
            onSurfaceLayout(surfaceWidth, surfaceHeight, init, screenWidth, screenHeight);
        } catch (Exception e) {
            Logger.e("adjust layout e : " + e.toString());
        }
    }

    /**
     * Hook that receives the new surface and screen sizes after each relayout; empty here.
     */
    protected void onSurfaceLayout(int width, int height, boolean init,
                                   int screenWidth, int screenHeight) {

    }

    /////////////// FOCUS SETTING ///////////////
    @SuppressLint("NewApi")
    protected void setFocusArea(Camera camera,
                                int x, int y, int measure, boolean reverseX, Point size) {
        // Check if device API is 14 or higher (MeteringAreas was added in this API version)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Convert tapping coordinates into camera driver coordinates
            if (x >= 0 && y >= 0) {
                // Converts a touch point into a Camera.Area in the −1000…1000 driver space and
                // applies it as the focus and metering area. Without reverseX, half of size.x
                // scales x and half of size.y scales y. A point with a negative coordinate clears
                // the areas instead. Nothing happens below API 14, where the areas do not exist.
                int ow;
                int oh;
                int ox;
                int oy;

                if (!reverseX) {
                    ow = size.y >> 1;
                    oh = size.x >> 1;

                    ox = x;
                    oy = y;
                } else {
                    ow = size.x >> 1;
                    oh = size.y >> 1;

                    ox = y;
                    oy = size.x - x;
                }

                Logger.e("setAutoFocusArea " + x + " " + y + " " + size.x +
                        " " + size.y + " " + ow + " " + oh);

                // Each axis maps to (pos − half) × 1000 / half, and the area spans from that value
                // minus measure up to it. For a 1080 × 1440 preview tapped at its centre both
                // values are 0, so x runs −100…0 and y −100…0.
                float activeZoneOffsetX = (int) ((ox - oh) * (1000.0f / oh)) -
                        measure;
                int activeZoneOffsetY = (int) ((oy - ow) * (1000.0f / ow)) -
                        measure;
                float activeZoneRightOffsetX = activeZoneOffsetX + measure;
                int activeZoneRightOffsetY = activeZoneOffsetY + measure;

                Logger.e("setAutoFocusArea22 " + activeZoneOffsetX +
                        " " + activeZoneRightOffsetX + " " + activeZoneOffsetY +
                        " " + activeZoneRightOffsetY);

                // Only the lower starts are clamped to −1000 and the upper ends to 1000, and the
                // ends were computed before clamping.
                if (activeZoneOffsetX < -1000.0f)
                    activeZoneOffsetX = -1000.0f;
                if (activeZoneOffsetY < -1000)
                    activeZoneOffsetY = -1000;
                if (activeZoneRightOffsetX > 1000.0f)
                    activeZoneRightOffsetX = 1000.0f;
                if (activeZoneRightOffsetY > 1000)
                    activeZoneRightOffsetY = 1000;

                // The preview's y becomes the rect's horizontal axis, and its x, negated, the
                // vertical axis. The centre example gives left −100, top 0, right 0, bottom 100.
                Rect rectangle =
                        new Rect(
                                activeZoneOffsetY,
                                (int) -activeZoneRightOffsetX,
                                activeZoneRightOffsetY,
                                (int) -activeZoneOffsetX);

                List<Camera.Area>
                        focusAreaList = new ArrayList<>();
                // 1000 is the highest weight an area can carry; with a single area the weight has
                // no other area to compete with.
                Camera.Area focusArea =
                        new Camera.Area(rectangle, 1000);

                // Set focus and metering areas
                focusAreaList.add(focusArea);

                try {
                    applyFocusAreas(camera, focusAreaList);
                } catch (Exception e) {
                }
            }
            // Invalid tap coordinates, reset default parameters
            else {
                applyFocusAreas(camera, null);
            }
        }
    }

    /**
     * Writes the same list as focus and metering areas, each only when the camera supports at
     * least one such area, and selects auto focus when available. A rejected setParameters is
     * ignored; a null list clears the areas.
     */
    @SuppressLint("NewApi")
    private void applyFocusAreas(Camera camera, List<Camera.Area> focusAreaList) {
        Camera.Parameters params;
        int maxFocusAreas;
        int maxMeteringAreas;

        params = camera.getParameters();

        maxFocusAreas = params.getMaxNumFocusAreas();
        maxMeteringAreas = params.getMaxNumMeteringAreas();

        if (maxFocusAreas > 0) {
            params.setFocusAreas(focusAreaList);
        }
        if (maxMeteringAreas > 0) {
            params.setMeteringAreas(focusAreaList);
        }

        if (params.getSupportedFocusModes() != null &&
                params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.log("Robin", "setFocusMode : auto");
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {
        }
    }

    /**
     * After a failed pass, warns only on cameras without continuous-picture focus, where the 5861
     * restore cannot take over. Then it runs the completion hook.
     */
    private void onFocusDone(boolean success, Camera camera) {
        try {
            if (!success && camera != null &&
                    camera.getParameters() != null &&
                    !camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters
                            .FOCUS_MODE_CONTINUOUS_PICTURE)) {
                showMessage(getResources().getString(R.string.camera_no_support_focus), 2000, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        onAutoFocusCompleted();
    }

    /**
     * Hook run after every auto-focus result, on the UI thread; empty here.
     */
    protected void onAutoFocusCompleted() {
    }

    /**
     * Keeps at most one pending continuous focus restore: a new request drops the old one, so the
     * latest delay wins.
     */
    protected void requestRestartAutoFocus(int delayMs) {
        Logger.log("Robin", "requestRestartAutoFocus(" + delayMs + ")");
        if (this.handler != null) {
            this.handler.removeMessages(5861);
            this.handler.sendEmptyMessageDelayed(5861, delayMs);
        }
    }

    /**
     * Arms the focus timeout; removing the old message first keeps a single timeout, timed from
     * the most recent request.
     */
    protected void sendFocusPoint(int focusX, int focusY, int delayMs) {
        if (this.handler != null) {
            this.handler.removeMessages(5862);

            Message message = new Message();
            message.what = 5862;
            message.arg1 = focusX;
            message.arg2 = focusY;

            this.handler.sendMessageDelayed(
                    message,
                    delayMs);
        }
    }
    /////////////// FOCUS SETTING ///////////////

    @Override
    protected void onDestroy() {
        // The location service and camera are released before the view tree is cleaned and shared
        // resources are freed, and the base class runs last.
        Logger.e("onDestroy");
        if (this.locationService != null) {
            this.locationService.destory();
            this.locationService = null;
        }

        if (this.cameraView != null) {
            this.cameraView.release();
        }

        ViewCleaner.clean(this.getWindow().getDecorView());
        ResourceReleaser.release();
        super.onDestroy();
    }

    /**
     * Back is blocked while there is no preview or a transition is running. An open settings
     * fragment is closed instead of leaving the screen.
     */
    @Override
    public boolean isBackBlocked() {
        if (this.previewView != null && !this.transitioning) {
            if (isSettingShowing()) {
                this.settingFragment.dismissIfShown();
                this.settingShown = false;
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Volume keys are consumed on key up and do nothing here.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.cameraView == null || this.cameraView.isPreviewing()) {

            } else {
                return true;
            }
        } else if (keyCode == 168) {
            // zoom in
            if (this.cameraView == null || this.cameraView.isPreviewing()) {

            } else {
                return true;
            }
            // Each key press moves two levels, clamped to the camera's maximum. At level 5 with a
            // maximum of 6, min(7, 6) gives level 6; at 6 nothing changes.
            if (zoomSupported) {
                zoomRatio = Math.min(zoomLevel + 2, this.cameraView.getCameraHelper().getMaxZoom());

                try {
                    if (zoomLevel < zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        this.cameraView.getCameraHelper().setZoom(zoomLevel);
                        zooming = true;
                    }
                } catch (Exception e) {
                }

            }
        } else if (keyCode == 169) {
            // zoom out
            if (this.cameraView == null || this.cameraView.isPreviewing()) {

            } else {
                return true;
            }
            // Two levels down, clamped at 0: level 1 goes to 0.
            if (zoomSupported) {
                zoomRatio = Math.max(zoomLevel - 2, 0);

                try {
                    if (zoomLevel > zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        this.cameraView.getCameraHelper().setZoom(zoomLevel);
                        zooming = true;
                    }
                } catch (Exception e) {
                }

            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Long presses of the camera and focus keys are consumed so the system does not act on them.
     */
    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * When the preview is running and no transition or pass is active, the focus key schedules a
     * centre focus. A second press within 250 ms replaces the first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if (this.cameraView == null || this.cameraView.isPreviewing()) {

            } else {
                return true;
            }

            if (this.transitioning) {
                return true;
            }

            if (this.autoFocusing) {
                return false;
            }

            if (this.handler != null) {
                this.handler.removeMessages(5862);
            }

            this.handler.removeCallbacks(focusRunnable);
            this.handler.postDelayed(focusRunnable, 250);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether saved pictures should match the preview. The answer is written to
     * AppConfig.isFlipLeft and its preference, and the settings row is updated. Either button
     * dismisses through the dialog passed in, or through the stored reference when that is null.
     */
    protected void showPreviewSaveDialog() {
        previewSaveDialog = new CandyDialog(this, getString(R.string.setting_save_as_preview_hint),
                new BaseDialog.DialogCallback() {
                    @Override
                    public void onResultPositive(BaseDialog baseDialog) {
                        AppConfig.isFlipLeft = true;
                        if (preferencesEditor != null) {
                            preferencesEditor.putBoolean("isFlipLeft", AppConfig.isFlipLeft).apply();
                        }
                        if (settingFragment != null) {
                            settingFragment.refreshFlipItem(true);
                        }
                        if (baseDialog != null) {
                            baseDialog.dismiss();
                        } else {
                            if (previewSaveDialog != null) {
                                previewSaveDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onResultNegative(BaseDialog baseDialog) {
                        Logger.e("casey 00");
                        AppConfig.isFlipLeft = false;
                        if (preferencesEditor != null) {
                            preferencesEditor.putBoolean("isFlipLeft", AppConfig.isFlipLeft).apply();
                        }
                        if (settingFragment != null) {
                            settingFragment.refreshFlipItem(false);
                        }
                        if (baseDialog != null) {
                            baseDialog.dismiss();
                        } else {
                            if (previewSaveDialog != null) {
                                previewSaveDialog.dismiss();
                            }
                        }
                    }
                }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                this.ly_dialog_root = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                this.ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);
                // A spacer the height of the soft keys keeps the dialog content above the
                // navigation bar.
                com.camera.base.display.DisplayHelper.setViewHeight(AppConfig.softKeyHeight, this.ly_dialog_root.findViewById(R.id.dummy_softkey));
            }

            @Override
            protected void resizeLayout() {
                super.resizeLayout();

                if (this.tv_title != null) {
                    DisplayHelper.getInstance(getContext()).applyFont(AppFonts.typeface,
                            R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{this.tv_title});
                }

                if (this.ly_dialog != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.ly_dialog.getLayoutParams();
                    // The dialog box is a quarter of the screen height: 540 px on a 2160 px
                    // screen.
                    params.height = (int) ((AppConfig.screenSize.y / 4f));
                    ly_dialog.setLayoutParams(params);
                }
            }
        };
        previewSaveDialog
                .setDialogType(BaseDialog.DialogType.CUSTOM)
                .setCustomType(CandyDialog.CustomType.CUSTOM.toString())
                .setLayoutView(R.layout.custom_dialog_normal);
        previewSaveDialog.show();
    }

    /**
     * Showing is immediate; hiding fades over 500 ms and only starts when the cover is visible.
     */
    public void setBlackViewVisible(boolean visible) {
        if (this.blackView != null) {
            if (visible) {
                this.blackView.clearAnimation();
                // A fade leaves alpha at 0 and the view merely INVISIBLE, so alpha must be reset
                // to 1 here or the cover would stay transparent.
                this.blackView.setAlpha(1.0f);
                this.blackView.setVisibility(View.VISIBLE);
            } else {
                if (this.blackView.getVisibility() == View.VISIBLE) {
                    this.blackView.animate()
                            .alpha(0.0f)
                            .setDuration(500L)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (CameraActivity.this.blackView != null) {
                                        CameraActivity.this.blackView.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            })
                            .start();
                }
            }
        }
    }

    /**
     * The base version only checks for the preview view and does nothing more.
     */
    @Override
    protected void onRotationChanged(int orientation, int fromDegrees, int toDegrees, float
            ratioGap, boolean animate) {
        if (this.previewView == null) {
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.e("has focus : " + hasFocus);
        this.hasWindowFocus = hasFocus;
    }

    /**
     * Code 9 handles location: the service is created if needed, and geo-tagging is turned on, or
     * the user is asked to turn location settings on. Code 3 handles the camera: it is opened and
     * previewed here, since onLayoutReady skipped that while permission was missing. Any code then
     * reaches handleSettingResult.
     */
    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        // location permission 허용됨
        if (requestCode == 9) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationService == null) {
                locationService = new LocationService(this);
                locationService.init();
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.preferencesEditor.putBoolean("isGeoTag", true).apply();
                AppConfig.isGeoTag = true;
            } else {
                /* Show diag to ask to turn settings on */
                locationService.checkLocationSettings();
            }

            if (settingFragment != null) {
                settingFragment.removeUnavailableItems();
            }
        } else if (requestCode == 3) {
            try {
                this.cameraView.openCameraFromPerm();
                this.cameraView.startPreview();
                Logger.e("taylor permission CAMERA all granted2");
            } catch (Exception e) {
                Logger.e("permission granted and open camera error : " + e.getLocalizedMessage());
            }

            applyPreviewScale();
        }

        handleSettingResult(requestCode, true);
    }

    /**
     * A denied camera permission shows the rationale. The settings fragment hears only about
     * location and overlay denials.
     */
    @Override
    protected void onPermissionsDenied(int requestCode,
                                       ArrayList<String> permissions,
                                       ArrayList<String> permissionsToRequest,
                                       boolean allowNoMore) {
        super.onPermissionsDenied(requestCode,
                permissions, permissionsToRequest, allowNoMore);

        if (requestCode == 3) {
            this.showPermissionRationale(permissions, permissionsToRequest, allowNoMore);
        }

        handleSettingResult(requestCode, false);
    }

    @Override
    protected void onPlayServicesReady() {
    }

    @Override
    protected void onPlayServicesFailed() {
    }

    @Override
    public void onSavePathSelected(String folderPath) {
        if (this.settingFragment != null) {
            this.settingFragment.setImageSavePath(folderPath);
        }
    }

    /**
     * Counts the guide as showing when its fragment is visible or was attached by showFragment,
     * even if it is not drawn yet.
     */
    protected boolean isGuideShowing() {
        return (this.guideFragment != null) && (this.guideFragment.isVisible() ||
                this.guideShown);
    }

    /**
     * Shows the icon for the ratio; a null ratioButton skips it.
     */
    protected void updateRatioIcon(PictureRatio currentRatio) {
        if (this.ratioButton != null) {
            switch (currentRatio) {
                case PIC_1X1:
                    this.ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_1_1, null));
                    break;

                case PIC_4X3:
                    this.ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_4_3, null));
                    break;

                case PIC_FULL:
                    this.ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_16_9, null));
                    break;
            }
        }
    }

    /**
     * Clearing cameraReady makes onTouch ignore gestures until applyCameraParameters runs again.
     */
    public void onCameraFailed(String message) {
        Logger.e("Camera Failed : " + message);
        this.cameraReady = false;

    }

    /**
     * A ratio change that is saved for the current camera.
     */
    protected void changePicRatio(PictureRatio picRatio) {
        applyPicRatio(picRatio, true);
    }

    /**
     * Makes picRatio current and, when safe is set, saves it under the current camera's facing
     * key. The view scale changes at once behind the black cover, and the layout and camera
     * changes are posted to run later on the main thread. Nothing happens without a preview view.
     */
    protected void applyPicRatio(final PictureRatio picRatio, boolean safe) {
        if (this.previewView != null) {
            this.picRatio = picRatio;
            if (safe && this.preferencesEditor != null) {
                if (this.cameraView != null && !this.cameraView.getCameraHelper().isFrontCamera()) {
                    this.preferencesEditor.putInt("rearPicMode", this.picRatio.ordinal()).apply();
                } else {
                    this.preferencesEditor.putInt("frontPicMode", this.picRatio.ordinal()).apply();
                }
            }

            updateRatioIcon(this.picRatio);

            if (this.picRatio == PictureRatio.PIC_FULL) {
                this.previewView.setScaleX(getPreviewScale());
                this.previewView.setScaleY(getPreviewScale());
            } else {
                this.previewView.setScaleX(1f);
                this.previewView.setScaleY(1f);
            }

            // The cover is raised before the post, so the relayout and camera reconfiguration
            // happen behind it; the next 807 frame fades it out.
            setBlackViewVisible(true);
            if (this.blackView != null) {
                this.blackView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finalWidth = AppConfig.screenSize.x;
                            finalHeight = (int) (AppConfig.screenSize.x *
                                    (CameraActivity.this.picRatio == PictureRatio.PIC_4X3 ?
                                            1.33333333333333 :
                                            CameraActivity.this.picRatio == PictureRatio.PIC_FULL ?
                                                    1.77777777777778 :
                                                    1.0)
                            );
                            if (finalHeight % 2 == 1) {
                                finalHeight = finalHeight + 1;
                            }

                            layoutPreview(finalHeight, finalWidth, true,
                                    AppConfig.screenSize.x, AppConfig.screenSize.y);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                            int margin = (int) (AppConfig.screenSize.x * 1.33333333333333) - finalHeight;
                            margin = margin / 2;

                            float zooRatioTemp = getPreviewScale();

                            // Full and 1:1 with 16:9 support change the camera ratio through
                            // changeCameraRatio. 4:3, and 1:1 without 16:9 support, reapply the
                            // camera parameters and reset the renderer.
                            if (picRatio == PictureRatio.PIC_FULL) {
                                previewView.setScreenShaderScaleRatio(zooRatioTemp);
                                previewView.setMaxScreenSizeRatio(zooRatioTemp);
                                params.topMargin = 0;
                                cameraView.changeCameraRatio(null);
                            } else if (picRatio == PictureRatio.PIC_1X1) {
                                previewView.setScreenShaderScaleRatio(1);
                                previewView.setMaxScreenSizeRatio(0);
                                params.topMargin = margin;

                                if (supports16x9) {
                                    cameraView.changeCameraRatio(null);
                                } else {
                                    applyCameraParameters();
                                    previewView.resetRenderer();
                                }
                            } else {
                                previewView.setScreenShaderScaleRatio(1);
                                previewView.setMaxScreenSizeRatio(1);
                                params.topMargin = 0;
                                applyCameraParameters();
                                previewView.resetRenderer();
                            }

                            previewView.setLayoutParams(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Like applyPicRatio, but for the camera being switched to. It is called before the switch,
     * while the helper still reports the old camera, so a rear camera saves under frontPicMode and
     * a front one under rearPicMode. It does not raise the cover itself; the switch click already
     * did. It ends by sending 5859 so the preview restarts.
     */
    protected void applyPicRatioForCamera(final PictureRatio picRatio, final int cameraId, boolean safe) {
        if (this.previewView != null) {
            this.picRatio = picRatio;
            if (safe && this.preferencesEditor != null) {
                if (this.cameraView != null && !this.cameraView.getCameraHelper().isFrontCamera()) {
                    this.preferencesEditor.putInt("frontPicMode", this.picRatio.ordinal()).apply();
                } else {
                    this.preferencesEditor.putInt("rearPicMode", this.picRatio.ordinal()).apply();
                }
            }

            updateRatioIcon(this.picRatio);

            if (this.picRatio == PictureRatio.PIC_FULL) {
                this.previewView.setScaleX(getPreviewScale());
                this.previewView.setScaleY(getPreviewScale());
            } else {
                this.previewView.setScaleX(1f);
                this.previewView.setScaleY(1f);
            }

            if (this.blackView != null) {
                this.blackView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finalWidth = AppConfig.screenSize.x;
                            finalHeight = (int) (AppConfig.screenSize.x *
                                    (CameraActivity.this.picRatio == PictureRatio.PIC_4X3 ?
                                            1.33333333333333 :
                                            CameraActivity.this.picRatio == PictureRatio.PIC_FULL ?
                                                    1.77777777777778 :
                                                    1.0)
                            );
                            if (finalHeight % 2 == 1) {
                                finalHeight = finalHeight + 1;
                            }

                            layoutPreview(finalHeight, finalWidth, true,
                                    AppConfig.screenSize.x, AppConfig.screenSize.y);

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                            int margin = (int) (AppConfig.screenSize.x * 1.33333333333333) - finalHeight;
                            margin = margin / 2;

                            float zooRatioTemp = getPreviewScale();

                            Logger.e("casey set ratio : " + String.valueOf(picRatio));
                            if (picRatio == PictureRatio.PIC_FULL) {
                                previewView.setScreenShaderScaleRatio(zooRatioTemp);
                                previewView.setMaxScreenSizeRatio(zooRatioTemp);
                                params.topMargin = 0;
                                cameraView.changeCameraRatio(cameraId, null);
                            } else if (picRatio == PictureRatio.PIC_1X1) {
                                previewView.setScreenShaderScaleRatio(1);
                                previewView.setMaxScreenSizeRatio(0);
                                params.topMargin = margin;
                                cameraView.changeCameraRatio(cameraId, null);
                            } else {
                                previewView.setScreenShaderScaleRatio(1);
                                previewView.setMaxScreenSizeRatio(1);
                                params.topMargin = 0;
                                cameraView.changeCameraRatio(cameraId, null);
                            }

                            handler.sendEmptyMessage(5859);
                            previewView.setLayoutParams(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * The display height, bottom bar included, is divided by the screen width; 16:9 or taller
     * counts as wide. 2280 / 1080 ≈ 2.11 is wide, 1920 / 1080 ≈ 1.7778 is wide, and 1280 / 800 =
     * 1.6 is not.
     */
    protected boolean isWideScreen() {
        float x = (((float) getDisplayHeight())
                / (float) AppConfig.screenSize.x);
        boolean isNarrow = x < 1.7777778F;
        return !isNarrow;
    }

    /**
     * Needs a wide screen and a preview size whose float ratio equals 16/9 exactly. 1920 × 1080
     * and 1280 × 720 both give 1.7777778f, while 1440 × 800 gives 1.8 and does not match.
     */
    private boolean has16x9Size(List<Camera.Size> pre) {
        if (this.isWideScreen()) {
            for (Camera.Size size : pre) {
                float rf = (float) size.width / size.height;
                if (rf == 1.7777778F) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts settings as showing only while the fragment is visible and settingShown is still set;
     * isBackBlocked clears the flag when it closes settings.
     */
    protected boolean isSettingShowing() {
        return (this.settingFragment != null) && (this.settingFragment.isVisible() &&
                this.settingShown);
    }

    /**
     * Display height over picture height, used to stretch a full-ratio preview over the whole
     * display: 2280 / 1920 = 1.1875. Float division makes a finalHeight of 0 give infinity rather
     * than throw.
     */
    protected float getPreviewScale() {
        float ratio = getDisplayHeight() /
                (float) finalHeight;

        Logger.e("Morgan ratio : " + AppConfig.screenSize.y + " / " + finalHeight + " / " + ratio);
        return ratio;
    }

    /**
     * Screen height plus the bottom bar height, or 0 before the screen size is known.
     */
    private int getDisplayHeight() {
        if (AppConfig.screenSize != null) {
            return com.camera.base.display.DisplayHelper.getInstance(this).getBottomBarHeight() + AppConfig.screenSize.y;
        } else {
            return 0;
        }
    }

    /**
     * Ordinals are saved in preferences, so the order of these constants must stay as it is.
     */
    public enum PictureRatio {
        PIC_4X3, PIC_1X1, PIC_FULL
    }

    /**
     * Feeds confirmed single taps to handleTapFocus, only when a camera helper exists, and flings
     * to handleFling; double taps keep the default handling.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        public TapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (cameraView != null && cameraView.getCameraHelper() != null) {
                return handleTapFocus(e);
            } else {
                return false;
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            return handleFling(e1, e2);
        }
    }

    /**
     * Pinch zoom for the rear camera only. onScaleBegin returns false for the front camera, so
     * that gesture stops at once.
     */
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean scaleHandled = true;

            if (CameraActivity.this.cameraView.getCameraHelper().isFrontCamera()
                    ) {
                // in rear camera only supports zoom
                return false;
            } else {
                zooming = true;
            }

            return scaleHandled;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // zooming stays true for 200 ms after the pinch, so the last finger-up events still
            // skip the tap detector.
            if (CameraActivity.this.handler != null) {
                CameraActivity.this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        CameraActivity.this.zooming = false;
                    }

                }, 200);
            }

            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale events are ignored unless the camera exists, is rear-facing and supports zoom,
            // and the finger span changed by at least 4 px since the last event.
            if (CameraActivity.this.cameraView != null && CameraActivity.this.cameraView
                    .getCameraHelper().getCamera() != null &&
                    !CameraActivity.this.cameraView.getCameraHelper().isFrontCamera() &&
                    !(Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4) &&
                    CameraActivity.this.zoomSupported) {

            } else {
                return false;
            }

            // Each qualifying event moves two levels in the pinch direction, clamped to 0 and the
            // maximum. At level 4 with a maximum of 30, spreading goes to 6 and pinching to 2; a
            // factor of exactly 1 changes nothing.
            if (detector.getScaleFactor() > 1.0f) {
                CameraActivity.this.zoomRatio = Math.min(CameraActivity.this.zoomLevel + 2,
                        CameraActivity.this.cameraView.getCameraHelper().getMaxZoom());
                try {
                    if (CameraActivity.this.zoomLevel < CameraActivity.this.zoomRatio) {
                        CameraActivity.this.zoomLevel = (int) CameraActivity.this.zoomRatio;

                        CameraActivity.this.cameraView.getCameraHelper().setZoom(CameraActivity.this
                                .zoomLevel);
                        CameraActivity.this.zooming = true;
                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (detector.getScaleFactor() < 1.0f) {
                CameraActivity.this.zoomRatio = Math.max(CameraActivity.this.zoomLevel - 2, 0);
                try {
                    if (CameraActivity.this.zoomLevel > CameraActivity.this.zoomRatio) {
                        CameraActivity.this.zoomLevel = (int) CameraActivity.this.zoomRatio;

                        CameraActivity.this.cameraView.getCameraHelper().setZoom(CameraActivity.this
                                .zoomLevel);
                        CameraActivity.this.zooming = true;
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }

            return true;
        }
    }
}
