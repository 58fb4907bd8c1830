/*
 * BaseCamera subclass that adds nothing beyond its context-taking constructor.
 */
package com.camera.android.engine.device;

import android.content.Context;

public class DefaultCamera extends BaseCamera {

    public DefaultCamera(Context context) {
        super(context);
    }
}
