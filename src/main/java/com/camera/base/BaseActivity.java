/*
 * Base activity that blocks touch, back and click input while the window lacks focus or an
 * activity launch is under way. It also turns raw sensor orientation into debounced 90-degree
 * steps and a view rotation angle, and runs a runtime permission flow with a rationale dialog and
 * a detour through the app settings screen. Connectivity broadcasts time offline spans for
 * analytics, and Google Play services availability is checked on request. Orientation readings go
 * from RotationListener through a delayed handler message to orientationCallback, then to
 * onRotationChanged. Subclasses hook in through the empty protected methods, such as
 * onLayoutReady, onClickView, onRotationChanged, onAllPermissionsGranted and the Play services
 * callbacks.
 */
package com.camera.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.camera.base.analytics.AnalyticsHelper;
import com.camera.base.ui.RippleClickListener;
import com.camera.base.util.AppFonts;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.RotationHelper;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

/**
 * Acts as both a plain and a ripple click listener, so subclasses can register the activity on
 * their views and receive throttled clicks through onClickView.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, RippleClickListener {
    /**
     * Created in onCreate, enabled in every onResume and disabled in every onPause, so no sensor
     * readings arrive while the activity is paused.
     */
    private RotationListener rotationListener;
    /**
     * Last 90-degree step seen by the listener. startOrientationListener resets it to -1, so the
     * first reading after each resume always queues a message.
     */
    private int lastRoundedRotation;

    /**
     * Saved when a permission result contains denials, and reused by the dialog buttons and by
     * checkPendingPermissions after returning from settings.
     */
    private int permissionRequestCode;
    /**
     * Set only after the app settings screen is launched from the permission dialog. onResume
     * consumes it once and clears it.
     */
    private boolean returnedFromSettings;
    private PermissionDialog permissionDialog;
    /**
     * Shared scratch list: countMissingPermissions clears and refills it, and
     * requestPendingPermissions and the dialog buttons read it, so any count call replaces what an
     * earlier step stored.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<String>();
    /**
     * FAIL marks that the user chose to grant again from the dialog. checkPendingPermissions only
     * acts on FAIL and resets the state first.
     */
    private PermissionState permissionState = PermissionState.NORMAL;

    /**
     * Zero means no click has been accepted yet. It is shared by onClick and onClickRipple, so the
     * throttle spans both click routes.
     */
    private long lastClickTime = 0;
    private boolean touchEnabled = true;
    private boolean checkHold = false;

    /**
     * Receives the rounded angle once the debounce delay has passed and the angle differs from the
     * last one delivered.
     */
    public interface OrientationCallback {
        void onOrientation(int degree);
    }

    public enum PermissionState {
        NORMAL, ALL_GRANTED, FAIL
    }

    /**
     * Orientation sensor listener at UI delay that snaps readings to 90-degree steps and forwards
     * only settled steps through its handler.
     */
    private class RotationListener extends OrientationEventListener {

        /**
         * Message what 0 carries the rounded angle in arg1. A message reaches the callback only
         * when its angle differs from currentOrientation, so a device that swings away and back
         * within the delay produces no callback.
         */
        private MessageHandler handler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Logger.info("MyOrientationEventListener : " + msg.arg1);
                        if (currentOrientation != msg.arg1) {
                            currentOrientation = msg.arg1;
                            if (orientationCallback != null) {
                                orientationCallback.onOrientation(msg.arg1);
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        public RotationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_UI);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            // Rounds to the nearest quarter turn, with 315 and above wrapping to 0: 44 gives
            // 89/90=0, so 0; 46 gives 91/90=1, so 90; 314 gives 359/90=3, so 270; 330 gives
            // 375/90=4, so 360%360=0.
            orientation = (orientation + 45) / 90 * 90 % 360;
            if (lastRoundedRotation != orientation) {
                lastRoundedRotation = orientation;
                // Each new step cancels the queued one. With the 500 ms delay, a turn from 0
                // through 90 to 180 inside the delay reports only 180.
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                // debounce: only the last rotation within the delay is delivered
                Message m = Message.obtain();
                m.what = 0;
                m.arg1 = orientation;
                handler.sendMessageDelayed(m, orientationDelayMs);
                Logger.info("onOrientationChanged :  - " + orientation);
            }
        }
    }

    /**
     * Static, so a change made by any subclass changes the debounce delay for every instance of
     * this activity class.
     */
    protected static long orientationDelayMs = 500;
    /**
     * Stays at -1 until startOrientationListener seeds it with screenRotation.
     */
    private int currentOrientation = -1;
    /**
     * displayRotation plus the offset from RotationHelper. It also seeds currentOrientation on
     * each resume.
     */
    protected int screenRotation = 0;
    protected int displayRotation;
    /**
     * Degrees for subclasses to rotate their views, chosen by orientationCallback. It may be
     * negative or 360 so that an animation takes the short way round.
     */
    protected float viewRotation;
    private float currentViewRotation;
    /**
     * When true and system auto-rotate is off, orientationCallback reports no rotation to
     * activities other than the camera one.
     */
    private boolean autoRotateEnabled = true;
    private boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input stays blocked until onWindowFocusChanged first reports focus.
        setTouchEnabled(false);
        rotationListener = new RotationListener(this);
        try {
            // Registration failures are swallowed. The receiver treats its first delivery
            // specially through firstConnectivityEvent.
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Drops the window background drawable so the inflated layout alone paints the screen.
        // Fullscreen activities keep theirs.
        if (!isFullscreen()) {
            getWindow().setBackgroundDrawable(null);
        }
        ViewTreeObserver viewTree = getWindow().getDecorView().getViewTreeObserver();
        // Added on every setContentView call. The listener removes itself on the first pre-draw.
        viewTree.addOnPreDrawListener(preDrawListener);
    }

    protected boolean layoutReady = false;

    /**
     * Runs once on the first frame after setContentView, when views have been measured and laid
     * out. Returning false cancels that one drawing pass, so onLayoutReady can adjust views before
     * anything is shown.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
            vto.removeOnPreDrawListener(this);
            layoutReady = true;

            onLayoutReady();

            return false;
        }
    };

    /**
     * Hook called once the first layout pass is done. layoutReady is already true at that point.
     */
    protected void onLayoutReady() {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.error("remember " + this.getLocalClassName());
        // Every resume clears keep-screen-on unless a subclass overrides restoreScreenPolicy.
        restoreScreenPolicy();
        startOrientationListener(screenRotation);
        // Rechecks permissions only when coming back from the app settings screen. Other resumes
        // skip it.
        if (returnedFromSettings) {
            checkPendingPermissions();
            returnedFromSettings = false;
        }
        // Once a connectivity event has arrived and no reconnect has been recorded since, the
        // offline clock restarts here and offline is set, so the next pause reports only the time
        // spent in this foreground stint.
        if (!firstConnectivityEvent && !reconnected) {
            markOnline();
            offline = true;
        }
    }

    @Override
    protected void onPause() {
        Logger.error("remember " + this.getLocalClassName());
        stopOrientationListener();
        super.onPause();
        Logger.error("Application Paused");
        // Reports the offline seconds counted since the last clock reset. sendOfflineTime then
        // restarts the clock.
        if (offline) {
            sendOfflineTime(getOfflineSeconds());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so a later pause reports nothing unless onResume or a disconnect sets offline
        // again.
        offline = false;
    }

    @Override
    public void finish() {
        Logger.error("button false finish");
        // Blocks input while the activity is closing.
        setTouchEnabled(false);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Views are recycled before super.onDestroy, while the window and decor view are still
        // reachable.
        if (getWindow() != null) {
            if (getWindow().getDecorView() != null) {
                ViewCleaner.recycleView(getWindow().getDecorView());
            }
        }
        ResourceReleaser.logMemory();
        super.onDestroy();
        try {
            // Wrapped in try because registration in onCreate may have failed, leaving nothing to
            // unregister.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus is the only normal way input is re-enabled after onCreate, finish or an
        // activity launch. Losing focus leaves the flag unchanged.
        if (hasFocus) {
            Logger.error("button true onWindowFocusChanged has focus");
            setTouchEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Menu and search keys are always consumed and never reach the framework.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
                return true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Logger.error("button onKeyDown " + isTouchEnabled());
                // Back reaches the framework only when input is enabled and the subclass does not
                // block it.
                if (isTouchEnabled() && !isBackBlocked()) {
                    return super.onKeyDown(keyCode, event);
                }
                // back key is consumed while blocked
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Same gate as onKeyDown, for back presses delivered without the key path.
        if (isTouchEnabled() && !isBackBlocked())
            super.onBackPressed();
    }

    /**
     * Hook for subclasses to swallow back presses, for example during a capture.
     */
    public boolean isBackBlocked() {
        return false;
    }

    protected void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    protected boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Every start-activity override below blocks input before launching, so a second tap cannot
     * start a second activity. If the launch throws, the exception is swallowed and input is
     * re-enabled at once. Otherwise input comes back with the next focus gain.
     */
    @Override
    public void startActivities(Intent[] intents) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);
        try {
            super.startActivities(intents);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivity(Intent intent, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivity(intent, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivities(Intent[] intents, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivities(intents, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityFromChild(child, intent, requestCode);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityFromChild(child, intent, requestCode, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityFromFragment(fragment, intent, requestCode);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }
    }

    /**
     * Returns false when the launch throws, after re-enabling input.
     */
    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            return super.startActivityIfNeeded(intent, requestCode);
        } catch (Exception e) {
            setTouchEnabled(true);
        }

        return false;
    }

    /**
     * Same as the two-argument form, with launch options.
     */
    @Override
    @TargetApi(16)
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        Logger.error("button false startActivity");
        setTouchEnabled(false);

        try {
            return super.startActivityIfNeeded(intent, requestCode, options);
        } catch (Exception e) {
            setTouchEnabled(true);
        }

        return false;
    }

    /**
     * Adds keep-screen-on to the window. The flag lasts until the next resume, where
     * restoreScreenPolicy clears it.
     */
    protected void keepScreenOn() {
        addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.error("remember on : " + this.getLocalClassName());
    }

    protected void allowScreenOff() {
        clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.error("remember off : " + this.getLocalClassName());
    }

    /**
     * Default policy on resume lets the screen turn off. Subclasses that must stay awake override
     * this.
     */
    protected void restoreScreenPolicy() {
        allowScreenOff();
    }

    /**
     * Passes the window's current flags ORed with the new flag to addFlags.
     */
    protected void addWindowFlags(int flag) {
        getWindow().addFlags(getWindow().getAttributes().flags | flag);
    }

    protected void clearWindowFlags(int flag) {
        getWindow().clearFlags(flag);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN are both 0, so this matches the
            // start of a touch. Only the down event is swallowed while input is blocked; move and
            // up events still pass.
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (isTouchEnabled()) {
                    Logger.info("button dispatchTouchEvent " + isTouchEnabled());
                    return super.dispatchTouchEvent(ev);
                } else {
                    Logger.info("button dispatchTouchEvent pass!!!!!!!!!!");
                    return true;
                }
            }

            // Exceptions thrown during dispatch are swallowed, and the event is reported as
            // consumed.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + isTouchEnabled());
        // Throttle trace: a first click at 1000 ms sets lastClickTime and passes. A second at 1200
        // ms has delta 200 < 300 and is dropped without updating lastClickTime. A third at 1350 ms
        // has delta 350 and is delivered.
        if (isTouchEnabled()) {
            boolean init = false;
            if (lastClickTime == 0) {
                lastClickTime = System.currentTimeMillis();
                init = true;
            }
            long delta = System.currentTimeMillis() - lastClickTime;
            if (!init && !init && delta < 300) {
                return;
            }
            Logger.info("button onClickView " + delta);
            lastClickTime = System.currentTimeMillis();
            onClickView(v);
        }
    }

    @Override
    public void onClickRipple(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + isTouchEnabled());
        if (isTouchEnabled()) {
            boolean init = false;
            if (lastClickTime == 0) {
                lastClickTime = System.currentTimeMillis();
                init = true;
            }
            long delta = System.currentTimeMillis() - lastClickTime;
            if (!init && !init && delta < 300) {
                return;
            }
            Logger.info("button onClickView " + delta);
            lastClickTime = System.currentTimeMillis();
            onClickView(v);
        }
    }

    /**
     * Hook that receives clicks which passed the input gate and the 300 ms throttle.
     */
    protected void onClickView(View v) {
    };

    /**
     * Turns a debounced sensor angle into screen and view rotations, then applies the auto-rotate
     * setting before calling onRotationChanged. It runs on the listener handler's thread after the
     * delay.
     */
    private OrientationCallback orientationCallback = new OrientationCallback() {
        @Override
        public void onOrientation(int degree) {
            if (degree == -1)
                return;

            // Rounding an angle that is already a multiple of 90 leaves it unchanged, so
            // displayRotation equals the delivered step.
            displayRotation = roundRotation(degree);
            int value = RotationHelper.getRotationOffset(BaseActivity.this);
            int newOrientation = displayRotation + value;

            boolean isScreenRotated = false;
            // isScreenRotated is true only when the offset-adjusted rotation changed since the
            // last callback.
            if (screenRotation != newOrientation) {
                screenRotation = newOrientation;
                isScreenRotated = true;
            }

            // Counter-rotation for views, for example a screenRotation of 90 gives 270.
            float test360ViewRotation = (360 - screenRotation) % 360;
            float viewRotationTest = test360ViewRotation;
            Logger.error("view rotation : " + currentViewRotation + " " + test360ViewRotation);
            // choose the target angle so that the view turns the short way round
            // Angles are chosen within the current full turn, which is added back afterwards.
            float fullTurns = currentViewRotation - currentViewRotation % 360;
            currentViewRotation -= fullTurns;
            if (currentViewRotation % 360 == 0 && (360 - screenRotation) % 360 == 270) {
                viewRotationTest = -90;
            } else if (currentViewRotation == 270 && Math.abs((360 - screenRotation)) % 360 == 0) {
                viewRotationTest = 360;
            } else if (currentViewRotation < 0) {
                if (currentViewRotation == -270 && Math.abs((360 - screenRotation)) % 360 == 0) {
                    viewRotationTest = -360;
                } else if (Math.abs(screenRotation) % 360 == 0) {
                    viewRotationTest = 0;
                } else {
                    viewRotationTest = test360ViewRotation - 360;
                }
            } else {
                viewRotationTest = test360ViewRotation;
            }
            viewRotation = viewRotationTest + fullTurns;
            currentViewRotation = viewRotation;
            try {
                // With system auto-rotate off, non-camera activities get a zero view rotation and
                // zero newOrientation, and isScreenRotated is cleared, unless autoRotateEnabled is
                // false.
                boolean isAutoRotarioOn = Settings.System.getInt(BaseActivity.this.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
                // Activities whose local class name contains this text always receive the real
                // rotation.
                boolean isCameraActivity = BaseActivity.this.getLocalClassName().contains("ActivityCameraInternal");
                Logger.error("autotoatiodn " + autoRotateEnabled + " " + isCameraActivity + " "
                        + BaseActivity.this.getLocalClassName());
                if (!isAutoRotarioOn && autoRotateEnabled && !isCameraActivity) {
                    viewRotation = 0;
                    newOrientation = 0;
                    isScreenRotated = false;
                }
                // screenRotation and displayRotation are passed unchanged even when suppressed.
                // Only cwScreenRotation, viewRotation and the flag are zeroed.
                onRotationChanged(screenRotation, displayRotation, newOrientation, viewRotation,
                        isScreenRotated);
            } catch (Exception e) {
                Logger.error("Orientation exception : " + e.getLocalizedMessage());

            }

        }
    };

    private void startOrientationListener(int startOrientation) {
        currentOrientation = startOrientation;
        // -1 never equals a rounded angle, so the first sensor reading after a resume always
        // queues a message.
        lastRoundedRotation = -1;
        try {
            rotationListener.enable();
        } catch (Exception e) {
        }
    }

    private void stopOrientationListener() {
        try {
            rotationListener.disable();
        } catch (Exception e) {
        }
    }

    /**
     * Same rounding as the listener: 46 maps to 90 and 330 maps to 0.
     */
    private int roundRotation(int degree) {
        return ((degree + 45) / 90 * 90) % 360;
    }

    /**
     * Hook receiving the results of orientationCallback. cwScreenRotation is the offset-adjusted
     * rotation, or 0 when suppressed by the auto-rotate setting.
     */
    protected void onRotationChanged(int screenRotation, int displayRotation, int cwScreenRotation,
            float viewRotation, boolean isScreenRotated) {
    }

    // --------------------------------
    // PERMISSIONS
    // --------------------------------

    protected boolean hasPermissions(String[] permissions) {
        // Before API 23 permissions are granted at install time. A null or empty array counts as
        // -1, which also returns true. Calling this refills pendingPermissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int count = countMissingPermissions(permissions);
            return count <= 0;
        }
    }

    protected PermissionState requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // Returns NORMAL when a system request was started. The outcome then arrives later through
        // onRequestPermissionsResult. ALL_GRANTED is returned directly, without calling
        // onAllPermissionsGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int count = countMissingPermissions(permissions);

            if (count > 0) {
                Logger.error("NEED PER?");
                permissionState = PermissionState.NORMAL;
                requestPendingPermissions(requestCode);
            } else {
                permissionState = PermissionState.ALL_GRANTED;
            }
        } else {
            permissionState = PermissionState.ALL_GRANTED;
        }
        return permissionState;
    }

    protected void checkPendingPermissions() {
        Logger.error("onresume " + permissionState + " " + this.isFinishing());
        // Acts only after the user chose to grant from the dialog. Resetting to NORMAL first means
        // repeated resumes do not request again.
        if (permissionState == PermissionState.FAIL && !this.isFinishing()) {
            permissionState = PermissionState.NORMAL;
            // A count of -1 from an empty pending list matches neither branch, so nothing happens.
            int count = countMissingPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]));
            if (count == 0) {
                // all permissions are now granted
                handleAllGranted(permissionRequestCode);
            } else if (count > 0) {
                // some permissions are still missing
                requestPendingPermissions(permissionRequestCode);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private int countMissingPermissions(String[] permissions) {
        // -1 marks null or empty input, keeping it apart from 0, which means all granted. In that
        // case pendingPermissions keeps its old contents.
        int count = -1;
        if (permissions == null || permissions.length == 0) {
            return count;
        }
        pendingPermissions.clear();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
                Logger.error("needPermissions " + permission);
            }
        }
        return pendingPermissions.size();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPendingPermissions(int requestCode) {
        // Copies the list into an array because requestPermissions takes an array.
        String[] array = new String[pendingPermissions.size()];
        for (int i = 0; i < pendingPermissions.size(); i++) {
            array[i] = pendingPermissions.get(i);
        }
        requestPermissions(array, requestCode);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.error("onRequestPermissionsResult: ");
        // An empty result means the request was interrupted and is ignored.
        if (grantResults.length == 0)
            return;

        ArrayList<String> denied = new ArrayList<String>();
        ArrayList<String> deniedFinally = new ArrayList<String>();
        // Cleared so the dialog's grant button can refill it from the lists built below.
        pendingPermissions.clear();
        boolean hasDenied = false;
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            // A denied permission that still allows a rationale can be asked again. Denied without
            // a rationale means the system will not show its prompt again, so it goes to
            // deniedFinally and needs the settings screen.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    shouldShowRequestPermissionRationale(permissions[i])) {
                denied.add(permissions[i]);
                allGranted = false;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    !shouldShowRequestPermissionRationale(permissions[i])) {
                deniedFinally.add(permissions[i]);
                allGranted = false;
                hasDenied = true;
            }
        }

        if (allGranted) {
            handleAllGranted(requestCode);
        } else {
            // Kept for the dialog buttons and for the recheck after returning from settings.
            this.permissionRequestCode = requestCode;
            showPermissionRationale(denied, deniedFinally, hasDenied);
        }
    }

    /**
     * The only path that calls onAllPermissionsGranted. It is reached from a system result or from
     * the recheck after settings.
     */
    private void handleAllGranted(int requestCode) {
        permissionState = PermissionState.ALL_GRANTED;
        onAllPermissionsGranted(requestCode);
    }

    protected void onAllPermissionsGranted(int requestCode) {
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void showPermissionRationale(final ArrayList<String> requestPermissions,
            final ArrayList<String> settingsPermissions, final boolean hasSettingsPermission) {
        // Adds the settings-only permissions to the caller's list, so the dialog shows every
        // denied permission.
        requestPermissions.addAll(settingsPermissions);
        // Only one rationale dialog is shown at a time. A visible one is dismissed before its
        // replacement is built.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismissWithAnimation(false);
        }
        permissionDialog = new PermissionDialog(this,
                requestPermissions.toArray(new String[requestPermissions.size()]),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FAIL lets checkPendingPermissions recount on return from settings.
                        permissionState = PermissionState.FAIL;
                        if (pendingPermissions.isEmpty()) {
                            for (String p : requestPermissions) {
                                pendingPermissions.add(p);
                            }
                        }
                        if (hasSettingsPermission) {
                            for (String p : settingsPermissions) {
                                pendingPermissions.add(p);
                            }
                        }

                        if (permissionDialog != null) {
                            permissionDialog.dismissWithAnimation(false);
                        }

                        if (hasSettingsPermission) {
                            // permanently denied permissions can only be granted in the app settings
                            Intent myAppSettings = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                            // Goes through the overridden startActivity, so input stays blocked
                            // until focus returns from the settings screen.
                            BaseActivity.this.startActivity(myAppSettings);
                            returnedFromSettings = true;
                        } else {
                            // Without permanent denials the system prompt can be shown again. The
                            // result comes back through onRequestPermissionsResult.
                            requestPermissions(
                                    pendingPermissions.toArray(new String[pendingPermissions.size()]),
                                    permissionRequestCode);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining resets the state and passes both lists to onPermissionsDenied.
                        // The first list already includes the settings-only permissions.
                        permissionState = PermissionState.NORMAL;
                        if (permissionDialog != null) {
                            permissionDialog.dismissWithAnimation(false);
                        }
                        onPermissionsDenied(permissionRequestCode, requestPermissions, settingsPermissions,
                                hasSettingsPermission);
                    }
                });
        // Layouts come from setDialogLayouts, or the defaults declared below.
        permissionDialog.setDialogLayout(dialogLayoutRes);
        permissionDialog.setItemLayout(itemLayoutRes);
        permissionDialog.setTypeface(getDialogTypeface());
        permissionDialog.show();
    }

    private int itemLayoutRes = R.layout.dialog_permission_item;
    private int dialogLayoutRes = R.layout.dialog_permission;

    /**
     * Override to change the font used in the permission dialog.
     */
    protected Typeface getDialogTypeface() {
        return AppFonts.fontRegular;
    }

    /**
     * Hook for when the user declines the rationale dialog.
     */
    protected void onPermissionsDenied(int requestCode, ArrayList<String> reqPermission,
            ArrayList<String> settingsPermission,
            boolean hasSettingsPermission) {
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Tracks offline spans. Trace: disconnect at 100 s starts the clock and sets offline.
     * Reconnect at 130 s computes 30, sends it, restarts the clock and sets reconnected, so later
     * connected broadcasts send nothing until another disconnect. A connected first broadcast sets only
     * reconnected, and a disconnected first broadcast starts the clock.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                offline = false;
                if (!firstConnectivityEvent && !reconnected) {
                    long offlineTime = getOfflineSeconds();
                    if (offlineTime != 0) {
                        Logger.error("Application Re-Connected, Offline Time was:" + offlineTime + "s");
                        sendOfflineTime(offlineTime);
                    }
                }
                // Also set by a connected first broadcast: being online from the start is no
                // offline span.
                reconnected = true;
            } else {
                if (!firstConnectivityEvent) {
                    Logger.error("Application was disconnected");
                    reconnected = false;
                }
                markOnline();
                offline = true;
            }
            firstConnectivityEvent = false;
        }
    };

    /**
     * False after a disconnect and true once the reconnect has been reported. It guards both the
     * receiver and onResume.
     */
    private boolean reconnected;
    /**
     * Epoch seconds when the current offline span began. Reset by markOnline.
     */
    private long offlineSince = 0;
    private boolean firstConnectivityEvent = true;
    /**
     * True while an offline span is being timed. onPause reports the span only when this is set.
     */
    private boolean offline = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code triggers a Play services recheck. The recheck never shows a
        // dialog.
        if (requestCode == 9000) {
            Logger.error("ptkdd " + isPlayServicesAvailable(false));
            if (isPlayServicesAvailable(false)) {
                onPlayServicesReady();
            } else {
                onPlayServicesFailed();
            }
        }
    }

    public boolean isPlayServicesAvailable(boolean showDialog) {
        return checkPlayServices(showDialog, false);
    }

    /**
     * Returns false on any failure. Unresolvable errors always finish the activity, whatever the
     * finish argument. Resolvable errors call onPlayServicesError(finish) only when showDialog is
     * true.
     */
    public boolean checkPlayServices(boolean showDialog, boolean finish) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int result = gApi.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (gApi.isUserResolvableError(result)) {
                Logger.error("This device is google play services is not supported.2");
                if (showDialog)
                    onPlayServicesError(finish);
            } else {
                Logger.error("This device is google play services is not supported.");
                finish();
            }
            return false;
        }
        Logger.error("This device is supported google play services : "
                + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        return true;
    }

    /**
     * Hook for resolvable Play services errors. It receives whether the caller wants the activity
     * finished.
     */
    protected void onPlayServicesError(boolean finish) {
    }

    protected void onPlayServicesReady() {
    }

    protected void onPlayServicesFailed() {
    }

    /**
     * Logs an Offline_Time analytics event whose value is the given seconds. The clock restarts
     * even if logging throws.
     */
    private void sendOfflineTime(long offlineTime) {
        try {
            Bundle params = new Bundle();
            params.putLong("value", offlineTime);
            Logger.error("Application send offline data " + offlineTime);
            AnalyticsHelper.getInstance(this).getFirebaseAnalytics().logEvent("Offline_Time", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        markOnline();
    }

    /**
     * Whole seconds elapsed since offlineSince.
     */
    private long getOfflineSeconds() {
        long currentTime = System.currentTimeMillis() / 1000;
        return currentTime - offlineSince;
    }

    private void markOnline() {
        offlineSince = System.currentTimeMillis() / 1000;
    }

    /**
     * Takes effect the next time showPermissionRationale builds a dialog. A dialog already shown
     * keeps its layouts.
     */
    protected void setDialogLayouts(int dialog, int item) {
        dialogLayoutRes = dialog;
        itemLayoutRes = item;
    }
}
