package com.camera.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base class that keeps whether the app is in the foreground, in the background, or
 * has just come back from the background, from the activity lifecycle callbacks.
 */
public class CameraApp extends Application {

    public enum AppState {
        FOREGROUND,
        BACKGROUND,
        RETURNED_TO_FOREGROUND
    }

    private AppState appState = AppState.FOREGROUND;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The first activity started after all were stopped brings the app back.
                if (startedActivities++ == 0 && appState == AppState.BACKGROUND) {
                    setAppState(AppState.RETURNED_TO_FOREGROUND, activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The app counts as returned until the activity it came back to is left.
                if (appState == AppState.RETURNED_TO_FOREGROUND) {
                    setAppState(AppState.FOREGROUND, activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
                    setAppState(AppState.BACKGROUND, activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void setAppState(AppState state, Activity activity) {
        appState = state;
        onActivityStateChanged(state, activity);
    }

    public AppState getAppState() {
        return appState;
    }

    protected void onActivityStateChanged(AppState state, Activity activity) {
    }
}
