/*
 * Checks that the manifest routes the instance-id token event to FcmInstanceIDService, and that
 * the service's onTokenRefresh logs the token. The service is built and called directly, and the
 * log is searched for the line built from the same getToken call.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FcmInstanceIDServiceTest {

    @Test
    public void theTokenEventReachesTheServiceWhichLogsTheNewToken() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package limits resolution to this app's own manifest entries.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // If no service matches, resolveService returns null and the test fails here.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        assertEquals(FcmInstanceIDService.class.getName(), name);

        Robolectric.buildService(FcmInstanceIDService.class, event).create().get().onTokenRefresh();
        String expected = "Refreshed token: " + FirebaseInstanceId.getInstance().getToken();
        boolean logged = false;
        // Scans every captured log entry, since other entries may come before the token line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains(expected);
        }
        assertTrue(logged);
    }
}
