/*
 * Returns a new DefaultCamera as the CameraControl for the given context.
 */
package com.camera.android.engine.device;

import android.content.Context;

public final class CameraFactory {

    public static CameraControl createCamera(Context context) {
        return new DefaultCamera(context);
    }
}
