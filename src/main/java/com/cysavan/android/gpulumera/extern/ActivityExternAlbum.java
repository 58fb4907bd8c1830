/*
 * Answers another app's GET_CONTENT request by opening the in-app album in pick mode and returning
 * the chosen item's URI. readIntent reads the intent action and either sets
 * isImageGetRequest or finishes. Once the layout is ready, requestNeededPermissions asks for
 * storage permissions under request code 13; when they are granted, openAlbum launches
 * ActivityAlbum for result 1000. onActivityResult copies the picked data URI into this activity's
 * result, and a new intent reruns the same check-then-request sequence.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.camera.base.BaseActivity;
import com.camera.base.analytics.AnalyticsHelper;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;

import java.util.ArrayList;

public class ActivityExternAlbum extends ExternBaseActivity {
    /**
     * Set only by readIntent for a GET_CONTENT action; it gates both the album launch and
     * the result forwarding.
     */
    private boolean isImageGetRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        readIntent();
        Logger.error("external image request start");
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        // Analytics errors are swallowed, so logging cannot interrupt the permission request that
        // super.onLayoutReady has just started.
        try {
            AnalyticsHelper.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void requestNeededPermissions() {
        super.requestNeededPermissions();
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            openAlbum();
        }
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> notGrantedPermissions, ArrayList<String> grantedPermissions, boolean needRationaleDialog) {
        super.onPermissionsDenied(requestCode, notGrantedPermissions, grantedPermissions, needRationaleDialog);
        // Code 13 is the storage request; denial finishes without setResult, so the caller
        // receives RESULT_CANCELED.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
        if (requestCode == 13) {
            openAlbum();
        }
    }

    private void openAlbum() {
        if (isImageGetRequest) {
            Intent intent = new Intent(this, ActivityAlbum.class);
            intent.putExtra("isImageGetIntent", true);
            startActivityForResult(intent, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so readIntent reads the new action rather than the one
        // the activity was created with.
        setIntent(intent);
        readIntent();
        requestNeededPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isImageGetRequest) {
            if (requestCode == 1000) {
                if (resultCode == RESULT_OK && data != null) {
                    Intent rIntent = new Intent();
                    // Only the data URI is forwarded; any extras the album put in its result are
                    // dropped.
                    rIntent.setData(data.getData());
                    setResult(RESULT_OK, rIntent);
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
            }
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Any other action, including none, calls finish, but the log below and the rest of
        // onCreate still run afterwards.
        if (action != null && "android.intent.action.GET_CONTENT".equals(action)) {
            isImageGetRequest = true;
        } else {
            isImageGetRequest = false;
            finish();
        }
        Logger.error("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }
}
