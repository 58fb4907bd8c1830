/*
 * Completion callback for the remote-config fetch started in CameraBaseActivity.requestServerData:
 * it activates fetched values only on success, then always hands the config to applyRemoteConfig.
 */
package com.cysavan.android.gpulumera.base;

import android.support.annotation.NonNull;

import com.camera.base.util.log.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

class RemoteConfigListener implements OnCompleteListener<Void> {
    final CameraBaseActivity activity;
    final FirebaseRemoteConfig firebaseRemoteConfig;

    RemoteConfigListener(CameraBaseActivity activity, FirebaseRemoteConfig firebaseRemoteConfig) {
        this.activity = activity;
        this.firebaseRemoteConfig = firebaseRemoteConfig;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // A failed fetch skips activation but still reaches applyRemoteConfig below.
        boolean activated = task.isSuccessful() ? firebaseRemoteConfig.activateFetched() : false;
        Logger.e("serverdata start " + task.isSuccessful() + " " + activated);
        activity.applyRemoteConfig(firebaseRemoteConfig);
    }
}
