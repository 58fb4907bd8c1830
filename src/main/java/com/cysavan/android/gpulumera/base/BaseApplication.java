package com.cysavan.android.gpulumera.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.camera.base.CameraApp;
import com.camera.base.util.log.Logger;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Application class that starts Fabric with Crashlytics at startup and logs each lifecycle callback.
 */
public class BaseApplication extends CameraApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Each callback calls super first, then logs, so platform handling is never skipped.
        Logger.e("apple ");
    }

    @Override
    protected void onActivityStateChanged(CameraApp.AppState state, Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate(), so the base app is set up before Fabric is started.
        Fabric.with(this, new Crashlytics());
        Logger.e("apple ");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e("apple ");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.e("apple ");
    }

    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        Logger.e("apple ");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.e("apple ");
    }
}
