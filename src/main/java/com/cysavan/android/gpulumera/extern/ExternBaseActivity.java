/*
 * Common base for the activities that answer other apps' requests. onCreate sets up Firebase
 * before the parent setup, loads the stored image save path into AppConfig and asks for network
 * permissions. Subclasses add their own permission request in requestNeededPermissions, which
 * runs once the layout is ready. onDestroy frees the image cache and then ends the whole process.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.os.Bundle;

import com.camera.base.BaseActivity;
import com.camera.base.util.log.Logger;
import com.google.firebase.FirebaseApp;
import com.cysavan.android.gpulumera.base.CameraBaseActivity;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.filter.AppConfigManager;

public class ExternBaseActivity extends CameraBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 파이어베이스 초기화
        FirebaseApp.initializeApp(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        // With no preferences, AppConfig.savePath keeps its current value; a missing key
        // falls back to the default path.
        if (preferences != null) {
            AppConfig.savePath = preferences.getString("imageSavePath", AppConfig.defaultSavePath);
        }
        // Requests the network permissions; the result is not used here
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK}, 10) == BaseActivity.PermissionState.ALL_GRANTED) {
        }
        Logger.error("external image request start");
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        requestNeededPermissions();
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
    }

    // Overridden by subclasses to request the permissions they need
    protected void requestNeededPermissions() {

    }

    @Override
    protected void onDestroy() {
        AppConfigManager.getInstance(this.getApplicationContext()).releaseImageCache();
        super.onDestroy();
        // Exiting the process after destruction means static state such as AppConfig.mSaveUri does
        // not carry over into the next external request.
        System.runFinalizersOnExit(true);
        System.exit(0);
    }
}
