package com.cysavan.android.gpulumera.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's camera entry point. It hands on to ActivityCameraInternal, the class whose name the
 * camera checks look for, and closes.
 */
public class ActivityCamera extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ActivityCameraInternal.class));
        finish();
    }
}
