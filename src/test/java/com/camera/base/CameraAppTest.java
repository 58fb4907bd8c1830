package com.camera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cysavan.android.gpulumera.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CameraAppTest {

    @Test
    public void manifestStartsBaseApplication_whichTracksLeavingAndReturning() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        CameraApp app = (CameraApp) RuntimeEnvironment.getApplication();

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(CameraApp.AppState.FOREGROUND, app.getAppState());

        // a second screen on top: the app never has no started activity, so it stays in front
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.pause().stop();
        second.resume();
        assertEquals(CameraApp.AppState.FOREGROUND, app.getAppState());

        second.pause().stop();
        assertEquals(CameraApp.AppState.BACKGROUND, app.getAppState());

        second.restart().start().resume();
        assertEquals(CameraApp.AppState.RETURNED_TO_FOREGROUND, app.getAppState());

        // leaving the screen it came back to ends the "returned" state
        second.pause();
        assertEquals(CameraApp.AppState.FOREGROUND, app.getAppState());
    }
}
