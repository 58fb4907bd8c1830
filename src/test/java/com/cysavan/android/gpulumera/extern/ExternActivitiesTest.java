/*
 * Checks, under Robolectric, how the entry activities answer capture, pick and still-camera
 * intents sent by other apps. Each test resolves the intent through the package manager to the
 * activity the app declares for it, starts that activity and takes the activity it launched from
 * the shadow: the camera screen with request code 1, or the album with 1000. A result is then fed
 * back through the shadow, and the test checks that the same result code and Uri reach the caller
 * and that the entry screen finishes. The capture tests also check that the caller's output Uri
 * lands in the static AppConfig.mSaveUri.
 */
package com.cysavan.android.gpulumera.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The capture and pick intents another app sends, answered through the camera or album result. */
@RunWith(RobolectricTestRunner.class)
public class ExternActivitiesTest {
    /**
     * Set again before each test.
     */
    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Grants the listed permissions up front, so checks on them pass and each test reaches the
        // launch step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK);
    }

    /** Starts the activity that answers the intent, as the system would for the calling app. */
    private Activity start(Intent intent) throws Exception {
        // resolveActivity returns null when no activity matches the intent, and this line then
        // throws NullPointerException, so an intent the app does not declare fails here.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setClassName makes the intent explicit but keeps its action and extras, so the activity
        // reads the caller's intent as sent; setup() runs create, start and resume.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.setClassName(app, name)).setup().get();
    }

    /**
     * Takes the next activity started for a result from the shadow's queue, so each call consumes
     * one entry, and asserts its target class and request code.
     */
    private ShadowActivity.IntentForResult launched(Activity activity, Class<?> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void imageCaptureHandsTheCallersOutputToTheCameraAndRelaysItsResult() throws Exception {
        Uri output = Uri.fromFile(new File(app.getCacheDir(), "capture.jpg"));
        Activity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        // Starting the screen already copied EXTRA_OUTPUT into this static field, before any
        // result comes back.
        assertEquals(output, AppConfig.mSaveUri);
        ShadowActivity.IntentForResult camera = launched(activity, ActivityCameraExtern.class, 1);
        // The default of false means the flag must be present and true to pass.
        assertTrue(camera.intent.getBooleanExtra("isImageCaptureIntent", false));

        // The camera answers with the Uri as an EXTRA_OUTPUT extra, not as the intent's data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The Uri is relayed in the same extra.
        assertEquals(output, shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageCaptureResultWithoutOutputUriIsStillOk() throws Exception {
        // With no EXTRA_OUTPUT the camera is still launched with request code 1.
        Activity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ShadowActivity.IntentForResult camera = launched(activity, ActivityCameraExtern.class, 1);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // getData is called on the result intent, so a null result intent would throw here instead
        // of passing.
        assertNull(shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledCaptureIsPassedBackCancelled() throws Exception {
        Activity activity = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ShadowActivity.IntentForResult camera = launched(activity, ActivityCameraExtern.class, 1);
        // A cancelled camera returns no data intent at all.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stillImageCameraOpensTheCameraWithoutAskingForAResult() throws Exception {
        Activity activity = start(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        // A plain startActivity reaches the shadow as a start for result with request code -1, so
        // this shows no result was asked for.
        ShadowActivity.IntentForResult camera = launched(activity, ActivityCameraExtern.class, -1);
        // The default of true means the flag must be present and false; an absent flag would fail.
        assertFalse(camera.intent.getBooleanExtra("isImageCaptureIntent", true));
    }

    @Test
    public void videoCaptureReturnsTheRecordedVideoUri() throws Exception {
        Uri output = Uri.fromFile(new File(app.getCacheDir(), "capture.mp4"));
        Activity activity = start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(output, AppConfig.mSaveUri);
        ShadowActivity.IntentForResult camera = launched(activity, ActivityCameraExtern.class, 1);
        // The video flag is set in place of the image one.
        assertTrue(camera.intent.getBooleanExtra("isVideoCaptureIntent", false));

        // Unlike the image capture, the video Uri comes back as the intent's data.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(output));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getContentOpensTheAlbumToPickAndReturnsThePickedUri() throws Exception {
        Activity activity = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        // The pick goes to the album with request code 1000.
        ShadowActivity.IntentForResult album = launched(activity, ActivityAlbum.class, 1000);
        assertTrue(album.intent.getBooleanExtra("isImageGetIntent", false));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The album answers with the picked Uri as data, which is passed on unchanged.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherActionClosesAtOnce() {
        // ACTION_VIEW is not resolved to any activity, so the activity is built directly; it must
        // finish during setup and launch nothing.
        Activity activity = Robolectric.buildActivity(ActivityExternVideo.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
