/*
 * Serves IMAGE_CAPTURE and STILL_IMAGE_CAMERA requests from other apps by forwarding them to
 * ActivityCameraExtern. readIntent picks the mode from the intent action. For a capture, it
 * stores the caller's EXTRA_OUTPUT URI in the shared AppConfig.mSaveUri. Once the camera permission
 * (request code 13) is granted, launchCamera launches the camera for a result in capture
 * mode, or as a plain activity in still mode. onActivityResult relays the outcome to the caller
 * and then finishes.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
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

public class ActivityExternCamera extends ExternBaseActivity {
    /**
     * readIntent never clears isStillCamera in the capture branch, so a still request
     * followed by a capture can leave both true; launchCamera tests isImageCapture first, so
     * capture wins.
     */
    private boolean isStillCamera = false;
    private boolean isImageCapture = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);
        Logger.error("external take picture request start");
        readIntent();
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        try {
            AnalyticsHelper.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
            // log event exception
        }
    }

    // 권한체크
    @Override
    protected void requestNeededPermissions() {
        super.requestNeededPermissions();
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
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

    // 권한체크 완료후 실행
    private void launchCamera() {
        if (isImageCapture) {
            Intent intent = new Intent(this, ActivityCameraExtern.class);
            intent.putExtra("isImageCaptureIntent", true);
            // Request code 1 marks the capture launch that onActivityResult relays; the
            // still-camera launch below expects no result and leaves this activity open behind it.
            startActivityForResult(intent, 1);
        } else if (isStillCamera) {
            Intent intent = new Intent(this, ActivityCameraExtern.class);
            intent.putExtra("isImageCaptureIntent", false);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent();
        requestNeededPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    // With no data, only RESULT_OK is returned and the caller gets no URI back.
                    setResult(RESULT_OK);
                } else {
                    // The URI is read from the EXTRA_OUTPUT extra, not from getData, and is echoed
                    // back under the same key.
                    Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent rIntent = new Intent();
                        rIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        setResult(RESULT_OK, rIntent);
                        Logger.error("uri : " + uri.getPath());
                    } else {
                        // Without a target the camera's extras (the small bitmap in "data") go on.
                        Intent rIntent = new Intent(data);
                        rIntent.setData(uri);
                        setResult(RESULT_OK, rIntent);
                        Logger.error("uri2 : " + uri);
                    }
                }
            } else {
                // Cancellation and any other code are passed through unchanged, without data.
                setResult(resultCode);
            }
        }
        // Runs for every returning result, whatever the request code, so any result closes this
        // activity.
        finish();
    }

    private void readIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            isImageCapture = true;
            readOutputUri();
        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
            isImageCapture = false;
            isStillCamera = true;
            readOutputUri();
        } else {
            isImageCapture = false;
            isStillCamera = false;
            // isImageCapture is cleared so that launchCamera will not relaunch a capture for
            // this unsupported intent.
            finish();
        }
        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void readOutputUri() {
        if (getIntent() != null) {
            Bundle extra = getIntent().getExtras();
            if (isImageCapture) {
                if (extra != null) {
                    // The caller's target goes into static AppConfig state; getParcelable yields
                    // null if the extras hold no EXTRA_OUTPUT.
                    AppConfig.mSaveUri = (Uri) extra.getParcelable(MediaStore.EXTRA_OUTPUT);
                } else {
                    AppConfig.mSaveUri = Uri.parse("");
                }
                Logger.error("mIsImageCaptureIntent C.mSaveUri : " + AppConfig.mSaveUri);
            }
        }
    }
}
