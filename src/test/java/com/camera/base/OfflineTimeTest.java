package com.camera.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.camera.base.util.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OfflineTimeTest {

    private static int offlineEvents() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Application send offline data ")) n++;
        }
        return n;
    }

    @Test
    public void onlyTimeSpentOfflineIsReported() throws InterruptedException {
        Logger.setEnabled(true); // a debug build, which logs each report
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // online from the start: leaving and coming back sends nothing
        activity.connectivityReceiver.onReceive(activity, change);
        controller.pause().resume().pause().resume();
        assertEquals(0, offlineEvents());

        // a disconnect and the reconnect after it send one span
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.connectivityReceiver.onReceive(activity, change);
        Thread.sleep(1100); // the span is counted in whole seconds of the wall clock
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.connectivityReceiver.onReceive(activity, change);
        controller.pause().resume();
        assertEquals(1, offlineEvents());
    }
}
