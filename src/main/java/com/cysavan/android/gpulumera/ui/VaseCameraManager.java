/*
 * Forwards two inherited preview callbacks, settings being applied and a camera failing to open,
 * to the hosting activity, but only when mActivity is a CameraActivity; otherwise each callback
 * does nothing.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.camera.android.engine.view.CameraPreview;
import com.camera.android.engine.view.GLTextureAll;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.camera.CameraActivity;

public class VaseCameraManager extends CameraPreview {
    public VaseCameraManager(Context context, GLTextureAll textureAll, int id) {
        super(context, textureAll, id);
    }

    @Override
    public void onActivitySetting() {
        Logger.e("onActivitySetting " + (mActivity != null));

        if (mActivity != null && mActivity instanceof CameraActivity) {
            ((CameraActivity) mActivity).applyCameraParameters();
        }
    }

    @Override
    public void onFailedOpenCamera(String msg) {
        // The failure message passes through unchanged for the activity to handle.
        if (mActivity != null && mActivity instanceof CameraActivity) {
            ((CameraActivity) mActivity).onCameraFailed(msg);
        }
    }
}
