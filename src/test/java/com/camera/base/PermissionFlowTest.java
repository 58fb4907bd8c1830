/*
 * Tests BaseActivity's runtime-permission flow through ScreenActivity, a subclass that records
 * each callback's arguments. setUp registers a CAMERA PermissionInfo with a label and a
 * description so the dialog has something to show. askAndDeny issues a request, answers it with a
 * denial, and returns the PermissionDialog that must then be showing. From there the tests tap OK,
 * press back, or change grants and check the intents sent and the callbacks that run. Permission
 * requests and started activities are read back from the activity's shadow.
 */
package com.camera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    /**
     * The recorded request codes start at -1 so a test can tell that a callback was never called.
     */
    public static class ScreenActivity extends BaseActivity {
        int grantedCode = -1;
        int deniedCode = -1;
        ArrayList<String> deniedAsk;
        ArrayList<String> deniedSettings;
        boolean deniedNeedsSettings;

        @Override
        protected void onAllPermissionsGranted(int requestCode) {
            grantedCode = requestCode;
        }

        @Override
        protected void onPermissionsDenied(int requestCode, ArrayList<String> reqPermission,
                ArrayList<String> settingsPermission, boolean hasSettingsPermission) {
            deniedCode = requestCode;
            deniedAsk = reqPermission;
            deniedSettings = settingsPermission;
            deniedNeedsSettings = hasSettingsPermission;
        }
    }

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private ActivityController<ScreenActivity> controller;
    private ScreenActivity activity;

    @Before
    public void setUp() {
        PermissionInfo info = new PermissionInfo();
        info.name = Manifest.permission.CAMERA;
        info.nonLocalizedLabel = "Camera";
        info.nonLocalizedDescription = "take pictures and videos";
        // The dialog row is expected to show this label, "Camera", as the permission's name.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        activity = controller.get();
    }

    private PermissionDialog askAndDeny(int requestCode) {
        // NORMAL is the state returned when a system request was actually sent, unlike
        // ALL_GRANTED.
        assertEquals(BaseActivity.PermissionState.NORMAL, activity.requestPermissionsIfNeeded(CAMERA, requestCode));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // This intent is taken off the queue so that the next getNextStartedActivity returns only
        // what the dialog starts.
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
        // Answers the same request code with CAMERA denied, and the activity is expected to show
        // its dialog in response.
        activity.onRequestPermissionsResult(requestCode, CAMERA, DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        assertTrue(dialog.isShowing());
        return (PermissionDialog) dialog;
    }

    /** The OK button fires on a release inside it, not through performClick. */
    private static void tap(View view) {
        // The looper is idled first so that work posted by the dialog runs before the touch.
        shadowOf(Looper.getMainLooper()).idle();
        // Sends a press and then a release 10 ms later at point (1,1) inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void grantedPermissionsNeedNoRequest() {
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(BaseActivity.PermissionState.ALL_GRANTED, activity.requestPermissionsIfNeeded(CAMERA, 3));
        // No request is sent when the permission is already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void anInterruptedRequestGrantsNothing() {
        // Empty permission and result arrays, as the system gives for an interrupted request, must
        // not count as every permission being granted.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertEquals(-1, activity.grantedCode);
    }

    @Test
    public void permanentDenial_okOpensAppSettings_andGrantThereReportsGranted() {
        // The rationale flag is not set here, and the test treats this denial as permanent,
        // expecting OK to open app settings.
        PermissionDialog dialog = askAndDeny(7);
        // The dialog shows one row for the single denied permission, with its system label and the
        // app's own hint string.
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.ly_permissions);
        assertEquals(1, rows.getChildCount());
        assertEquals("Camera", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_name)).getText().toString());
        assertEquals(activity.getString(R.string.permission_camera),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_hint)).getText().toString());

        tap(dialog.findViewById(R.id.btn_ok));
        assertFalse(dialog.isShowing());
        // OK closes the dialog and opens the app-details settings screen for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // After the grant in settings, resuming the activity is expected to report success with
        // the original code 7, so the pending request code is kept across the trip to settings.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(7, activity.grantedCode);
    }

    @Test
    public void deniedWithRationale_okAsksTheSystemAgain() {
        // With the rationale flag set, OK on the dialog is expected to send a new system request
        // instead of opening settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionDialog dialog = askAndDeny(5);
        // The request object is kept so the test can check by reference that a second request was
        // made.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();

        tap(dialog.findViewById(R.id.btn_ok));
        assertFalse(dialog.isShowing());
        assertTrue(firstRequest != shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The new request asks for CAMERA again and carries the same request code, 5.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backOnTheDialogReportsTheDenial() {
        PermissionDialog dialog = askAndDeny(9);
        // The denied callback arrives only after the looper is idled, so the dialog hands it over
        // through a posted message.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(9, activity.deniedCode);
        assertEquals(-1, activity.grantedCode);
        // Without a rationale the denial counts as needing settings, and CAMERA is in the settings
        // list.
        assertTrue(activity.deniedNeedsSettings);
        assertTrue(activity.deniedSettings.contains(Manifest.permission.CAMERA));
    }
}
