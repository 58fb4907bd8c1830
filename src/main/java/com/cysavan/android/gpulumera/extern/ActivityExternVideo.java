/*
 * Serves VIDEO_CAPTURE requests from other apps through ActivityCameraExtern. onCreate records in
 * AppConfig whether the device reports OpenGL ES 3.0. readIntent then accepts only the video
 * action and copies the caller's EXTRA_OUTPUT URI into AppConfig.mSaveUri. After the camera,
 * storage and audio permissions are granted under request code 13, the camera is launched for
 * result code 1. Its returned data URI becomes this activity's result before the activity
 * finishes.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.camera.base.BaseActivity;
import com.camera.base.analytics.AnalyticsHelper;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.cysavan.android.gpulumera.common.AppConfig;

import java.util.ArrayList;

// 비디오 위한 activity
public class ActivityExternVideo extends ExternBaseActivity {
    /**
     * Set only by readIntent; it decides whether launchCamera launches anything.
     */
    private boolean isVideoCapture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);
        Logger.error("external take video request start");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x30000 means 3.0; a
        // device reporting 0x20000 (2.0) stores false.
        AppConfig.isGlEs30Supported = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000;
        // Runs after the GL flag is set and before the layout-ready permission request, which
        // needs isVideoCapture already decided.
        readIntent();
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        try {
            AnalyticsHelper.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void requestNeededPermissions() {
        super.requestNeededPermissions();
        // All four permissions share code 13, so the grant and denial handlers below treat them as
        // a single request.
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            launchCamera();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> notGrantedPermissions, ArrayList<String> grantedPermissions, boolean needRationaleDialog) {
        super.onPermissionsDenied(requestCode, notGrantedPermissions, grantedPermissions, needRationaleDialog);
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
        if (requestCode == 13) {
            launchCamera();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must precede readIntent so the new action and extras are the ones
        // examined.
        setIntent(intent);
        readIntent();
        requestNeededPermissions();
    }

    private void launchCamera() {
        if (isVideoCapture) {
            Intent intent = new Intent(this, ActivityCameraExtern.class);
            // isVideoCapture is always true inside this branch, so the extra is always true.
            intent.putExtra("isVideoCaptureIntent", isVideoCapture);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The result code is not checked: any returned data URI is reported as RESULT_OK; with
            // no URI nothing is set, and the caller receives RESULT_CANCELED.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Intent rIntent = new Intent();
                    rIntent.setData(uri);
                    setResult(RESULT_OK, rIntent);
                    Logger.error("uri : " + uri.getPath());
                }
            }
        }
        // Finishes after any returning result, whatever the request code.
        finish();
    }

    private void readIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            isVideoCapture = true;
            readOutputUri();
        } else {
            isVideoCapture = false;
            finish();
        }
        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void readOutputUri() {
        if (getIntent() != null) {
            Bundle extra = getIntent().getExtras();
            if (isVideoCapture) {
                if (extra != null) {
                    // Caller's target, or null when the extras hold no EXTRA_OUTPUT; it is left in
                    // the static AppConfig.mSaveUri for other code to read.
                    AppConfig.mSaveUri = (Uri) extra.getParcelable(MediaStore.EXTRA_OUTPUT);
                } else {
                    AppConfig.mSaveUri = Uri.parse("");
                }
                Logger.error("isVideoCaptureIntent C.mSaveUri : " + AppConfig.mSaveUri);
            }
        }
    }
}
