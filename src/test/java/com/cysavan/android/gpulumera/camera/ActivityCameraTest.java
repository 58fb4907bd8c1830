/*
 * Runs the camera screens end to end under Robolectric. setUp registers a back camera with id 0
 * and a front camera with id 1, fixes the engine's texture limits, turns the first-run guide and
 * auto-save off and registers a media provider; tearDown resets four AppConfig fields and any
 * display size a test changed. launch goes through the ActivityCamera launcher to
 * ActivityCameraInternal and keeps its controller for pause, stop and restart, and startPreview
 * drives the surface callbacks and waits for the camera to open. Tests tap and swipe with real
 * touch events, advance the main looper by hand and poll with short sleeps where work finishes
 * asynchronously.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.view.GLTextureAll;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.FilterEditFragment;
import com.cysavan.android.gpulumera.extern.ActivityExternCamera;
import com.cysavan.android.gpulumera.filter.BeautyFilterManagerTest;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.TestMediaProvider;
import com.cysavan.android.gpulumera.guide.GuideFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import solvolix.com.sdk.SelfieSplashActivity;

/**
 * The camera screen as the splash screen starts it, on two cameras the test sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {
    /**
     * Gives each test an empty folder for saved pictures and for the other app's target file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Camera 0 faces back at 90 degrees and may turn its shutter sound off, which
        // launchShowsThePreviewScreen checks; camera 1 faces front at 270 degrees.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // the GL limits the renderer reads from the device
        EngineSettings.maxSize = EngineSettings.rawMaxTextureSize = EngineSettings.maxTextureSize = 4096;
        // Tests that need auto-save turn it on after this, and tearDown clears it again.
        AppConfig.IsAutoSave = false;
        guide(false);
        // Registers TestMediaProvider under the media authority, so saved() can count rows through
        // MediaStore URIs.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // not the filters other tests chose
        BeautyFilterManagerTest.newManager();
    }

    @After
    public void tearDown() {
        // These AppConfig fields are static and outlive a test, so the values tests set are put
        // back here.
        AppConfig.mSaveUri = null;
        AppConfig.IsAutoSave = false;
        AppConfig.IsSaveOrig = false;
        AppConfig.CurrentStartPage = AppConfig.StartPage.START_PAGE_MAIN;
        // screen is non-null only after wideScreen, so only a changed display size is restored.
        if (screen != null) {
            display().set(screen.x, screen.y);
        }
    }

    /**
     * Display size from before wideScreen, or null when the test left it unchanged.
     */
    private Point screen;

    /** The display size is measured once a process: a 1080x1920 screen, 16:9, in its place. */
    private Point display() {
        return com.camera.base.display.DisplayHelper.getInstance(RuntimeEnvironment.getApplication()).getRealSize();
    }

    private void wideScreen() {
        // A copy of the current size is taken before set() changes the returned Point, so tearDown
        // can put the old size back.
        screen = new Point(display());
        display().set(1080, 1920);
    }

    /** The first-run guide loops its animations, so only the guide test lets it show. */
    private void guide(boolean firstRun) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.prefName, 0).edit()
                .putBoolean("isFirstCameraGuide", firstRun).commit();
    }

    /**
     * Without granted, no camera permission is given, so the screen has to ask for it. The
     * launcher must forward to ActivityCameraInternal and finish, and the forwarded intent then
     * builds the real screen with window focus; controller is replaced on every call, so it always
     * refers to the latest launch.
     */
    private ActivityCameraInternal launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ActivityCamera launcher = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityCameraInternal.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        controller = Robolectric.buildActivity(ActivityCameraInternal.class, next);
        return show(controller.setup().windowFocusChanged(true).get());
    }

    private ActivityController<ActivityCameraInternal> controller;

    private <T extends ActivityCameraInternal> T show(T activity) {
        // Fires the pre-draw listeners once, as a first frame would, so work the screen starts on
        // its first draw runs before the test goes on.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        return activity;
    }

    /** The preview surface appears: the camera opens and, on the surface change, the preview starts. */
    private void startPreview(ActivityCameraInternal activity) throws Exception {
        // Each registered callback gets surfaceCreated, as when the preview surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(activity.previewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(activity.previewView.getHolder());
        }
        waitOpened(activity);
        // The message is handled directly rather than posted, so it has run by the time this
        // method returns.
        activity.handler.handleMessage(Message.obtain(activity.handler, 5859));
    }

    private void waitOpened(ActivityCameraInternal activity) throws Exception {
        // Opening finishes asynchronously, so this polls up to 200 times at 10 ms, about 2 s,
        // before the assert.
        for (int i = 0; i < 200 && !activity.cameraView.isOpenedCamera(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.cameraView.isOpenedCamera());
    }

    private SharedPreferences prefs(ActivityCameraInternal activity) {
        return activity.getSharedPreferences(AppConfig.prefName, 0);
    }

    private Camera camera(ActivityCameraInternal activity) {
        // The camera held by the helper, whose parameters the tests read back.
        return activity.cameraView.getCameraHelper().getCamera();
    }

    /** Taps a button as the user does: the scaling buttons click on touch up. */
    private void tap(ActivityCameraInternal activity, int id) {
        // Moving the clock 400 ms first keeps each tap more than 300 ms after the last one, since
        // aSecondVideoTapWithin300MsIsIgnored shows a quicker second tap is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View button = activity.findViewById(id);
        // Down and up land on the button's centre, in the button's own coordinates.
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn across the screen, from (x1, y1) to (x2, y2) as parts of its size, in 100 ms. */
    private void swipe(ActivityCameraInternal activity, float x1, float y1, float x2, float y2) {
        // Positions are fractions of layout_touch's size; on a 1080-wide view, 0.8 to 0.2 runs
        // from x=864 through 540 to 216.
        View screen = activity.findViewById(R.id.layout_touch);
        float w = screen.getWidth();
        float h = screen.getHeight();
        long down = SystemClock.uptimeMillis();
        // The events go to the activity rather than the view, so the activity's own touch dispatch
        // sees the whole gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2 * w, (y1 + y2) / 2 * h, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
        // A second of looper time lets what the swipe started run on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, sleeping 10 ms and running main-looper work in between, about 5
        // s, and then the final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void launchShowsThePreviewScreen() throws Exception {
        ActivityCameraInternal activity = launch(true);
        // The screen starts in photo mode with the GL texture view as its preview.
        assertTrue(activity.findViewById(R.id.preview_view) instanceof GLTextureAll);
        assertEquals(ActivityCameraInternal.CaptureMode.CAMERA, activity.getCaptureMode());

        startPreview(activity);

        // applyCameraParameters ran through VaseCameraManager: a 4:3 preview size, shutter sound off
        assertEquals(640, camera(activity).getParameters().getPreviewSize().width);
        assertFalse(shadowOf(camera(activity)).isShutterSoundEnabled());
    }

    @Test
    public void albumButtonOpensTheAlbumToBrowseAndBackReturnsToTheCamera() throws Exception {
        ActivityCameraInternal activity = launch(true);
        // The album opens for browsing, not for handing a picked image back.
        tap(activity, R.id.btn_album);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAlbum.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isImageGetIntent", false));

        // Back from the album finishes only the album, and the camera screen stays open.
        ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, next).setup().windowFocusChanged(true).get();
        album.onBackPressed();
        assertTrue(album.isFinishing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraPermissionDeniedShowsTheRationaleAndGrantedOpensTheCamera() throws Exception {
        ActivityCameraInternal activity = launch(false);
        String[] permissions = {Manifest.permission.CAMERA};
        // Launched without the permission, the screen asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial under request code 3 shows a rationale dialog and leaves the camera closed.
        activity.onRequestPermissionsResult(3, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.cameraView.isOpenedCamera());

        // The grant is put in place before the granted result arrives, after which the camera has
        // to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(3, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitOpened(activity);
    }

    @Test
    public void imageCaptureForAnotherAppReturnsTheJpegAtItsUri() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the calling app's provider hands out the file the picture goes to
        File target = new File(folder.getRoot(), "other.jpg");
        AppConfig.mSaveUri = Uri.parse("content://other.app/picture");
        // registerOutputStream makes an output stream opened on this URI write into target, so the
        // bytes can be checked afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(AppConfig.mSaveUri, new FileOutputStream(target));
        // Starts the external capture screen directly; the target URI comes from
        // AppConfig.mSaveUri set above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraExtern.class)
                .putExtra("isImageCaptureIntent", true);
        ActivityCameraExtern activity = show(Robolectric.buildActivity(ActivityCameraExtern.class, intent)
                .setup().windowFocusChanged(true).get());
        startPreview(activity);

        // the shutter asks the camera for a JPEG; the engine hands the picture to the capture filter
        tap(activity, R.id.btn_shot);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // onCaptured is called directly with a 64x48 bitmap, the point where a captured picture
        // enters the save path.
        activity.captureFilter.onCaptured(picture, null);

        // The screen finishes with RESULT_OK, returns the URI as EXTRA_OUTPUT and has written a
        // JPEG into target.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(AppConfig.mSaveUri, shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertJpeg(target);
    }

    @Test
    public void imageCaptureWithoutATargetReturnsASmallBitmapToTheCaller() throws Exception {
        // These permissions are granted before the calling screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        // An ACTION_IMAGE_CAPTURE intent without EXTRA_OUTPUT starts the caller, whose request for
        // a result then builds ActivityCameraExtern.
        ActivityExternCamera caller = Robolectric.buildActivity(ActivityExternCamera.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(caller).getNextStartedActivityForResult();
        ActivityCameraExtern activity = show(Robolectric.buildActivity(ActivityCameraExtern.class, camera.intent).setup().get());

        activity.captureFilter.onCaptured(Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888), null);
        // The extern screen's result code and intent are passed back into the caller by hand, as
        // the system would deliver them.
        shadowOf(caller).receiveResult(camera.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        Bitmap small = shadowOf(caller).getResultIntent().getParcelableExtra("data");
        // The 1024x768 capture comes back as 256x192, a quarter of each side, so 4:3 is kept.
        assertEquals(256, small.getWidth());
        assertEquals(192, small.getHeight());
    }

    @Test
    public void externWithNoExtrasHostsTheFilterTestPanelOnTheTestFiles() throws Exception {
        // An empty file in cache/filterTest is enough to become an item, matched by its path.
        File tests = new File(RuntimeEnvironment.getApplication().getCacheDir(), "filterTest");
        tests.mkdirs();
        new FileOutputStream(new File(tests, "Soft Pink")).close();
        // With no extras the extern screen shows the filter test panel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraExtern.class);
        ActivityCameraExtern activity = show(Robolectric.buildActivity(ActivityCameraExtern.class, intent).setup().get());

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_filter_test"));
        assertEquals(new File(tests, "Soft Pink").getPath(), FilterTestFragment.items.get(0).path);
    }

    @Test
    public void filterTestRefreshIsAnsweredByTheCamera() throws Exception {
        File tests = new File(RuntimeEnvironment.getApplication().getCacheDir(), "filterTest");
        tests.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraExtern.class);
        ActivityCameraExtern activity = show(Robolectric.buildActivity(ActivityCameraExtern.class, intent).setup().get());
        // The file is created only after the panel has loaded, so only the refresh can find it.
        new FileOutputStream(new File(tests, "Soft Pink")).close();

        TextView refresh = (TextView) activity.findViewById(R.id.btn_filtertest_refresh);
        // The button keeps its label after the click, and the list of items now holds the new
        // file.
        refresh.performClick();
        assertEquals(activity.getString(R.string.filtertest_refresh), refresh.getText().toString());
        assertEquals(new File(tests, "Soft Pink").getPath(), FilterTestFragment.items.get(0).path);
    }

    private void assertJpeg(File file) throws Exception {
        // A JPEG starts with the bytes FF D8, its start-of-image marker; only these two bytes are
        // read.
        FileInputStream in = new FileInputStream(file);
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
    }

    @Test
    public void settingToggledIsReadByTheShutter() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // The settings page is only reachable once the preview has started.
        tap(activity, R.id.btn_setting);
        assertTrue(activity.isSettingShowing());

        // the "save without editing" row of the settings page, read from R.xml.setting
        RecyclerView list = (RecyclerView) activity.settingFragment.getView().findViewById(R.id.lv_navigation);
        // The rows arrive asynchronously, so this waits up to about 3 s for at least 10 of them.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 10); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // after the page's load, which sets the stored save path
        AppConfig.savePath = folder.getRoot().getPath();
        // Measuring and laying out at 1080x20000 leaves room to bind every row at once, so the
        // search below sees the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        View autoSaveRow = null;
        // The row is found by its title text rather than by position; if none matches, autoSaveRow
        // stays null and the click below throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_setting_item_title);
            if (title != null && activity.getString(R.string.setting_auto_save).equals(title.getText().toString())) {
                autoSaveRow = list.getChildAt(i);
            }
        }
        // Clicking the row's btn_item turns auto-save on both in AppConfig and in the stored
        // settings.
        autoSaveRow.findViewById(R.id.btn_item).performClick();
        assertTrue(AppConfig.IsAutoSave);
        assertTrue(prefs(activity).getBoolean("isAutoSave", false));

        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // With auto-save on, the capture is written as one JPEG in the folder and no edit screen
        // opens.
        activity.captureFilter.onCaptured(picture, null);
        File[] saved = saved(activity, folder.getRoot(), 1);
        assertEquals(1, saved.length);
        assertJpeg(saved[0]);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("frag_edit"));
    }

    @Test
    public void flashModeIsCycledAppliedAndStored() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // Flash starts off; one tap moves it to on, stores it for camera 0 as flash_0 and sets it
        // on the open camera.
        assertEquals("off", camera(activity).getParameters().getFlashMode());
        tap(activity, R.id.btn_flash);
        assertEquals("on", prefs(activity).getString("flash_0", null));
        assertEquals("on", camera(activity).getParameters().getFlashMode());

        // the next start of the camera applies the stored mode
        ActivityCameraInternal again = launch(true);
        startPreview(again);
        assertEquals("on", camera(again).getParameters().getFlashMode());
    }

    @Test
    public void switchCameraOpensTheOtherCameraAndStoresIt() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // The switch stores cameraId 1 and reopens with the front camera, so waitOpened passes
        // again only once that camera has opened.
        tap(activity, R.id.btn_switch_cam);
        waitOpened(activity);
        assertEquals(1, prefs(activity).getInt("cameraId", 0));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void ratioButtonStepsToTheNextRatio() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // the first frame fades out the black cover, which blocks the ratio button
        activity.handler.handleMessage(Message.obtain(activity.handler, 807));
        // 600 ms of looper time lets the fade finish before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The back camera starts at 1:1 here.
        assertEquals(CameraActivity.PictureRatio.PIC_1X1, activity.picRatio);
        tap(activity, R.id.btn_switch_ratio);
        // the screen is narrower than 16:9, so 1:1 steps over 16:9 to 4:3
        assertEquals(CameraActivity.PictureRatio.PIC_4X3, activity.picRatio);
        // The rear camera's ratio is stored as its ordinal under rearPicMode.
        assertEquals(CameraActivity.PictureRatio.PIC_4X3.ordinal(), prefs(activity).getInt("rearPicMode", -1));
    }

    @Test
    public void firstPreviewShowsTheGuideAndASwipeChangesTheFilter() throws Exception {
        // With isFirstCameraGuide true, the first preview adds frag_guide on its
        // swipe-to-change-filter page and shows its container.
        guide(true);
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        GuideFragment guide = (GuideFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_guide");
        assertNotNull(guide);
        assertEquals(GuideFragment.GuideState.CAMERA_SWITCH_FILTER, guide.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_fragment_guide_camera).getVisibility());

        int before = activity.filterManager.getSelectedIndex();
        // handleFling is called directly with a leftward fling, x from 600 to 100 with 10 px of
        // drift, and reports it handled; the selected filter then changes.
        assertTrue(activity.handleFling(event(MotionEvent.ACTION_DOWN, 600, 500), event(MotionEvent.ACTION_UP, 100, 510)));
        assertNotEquals(before, activity.filterManager.getSelectedIndex());
    }

    /** The guide as the camera shows it on its first preview, on the given page (null: its own first). */
    private GuideFragment guide(ActivityCameraInternal activity, GuideFragment.GuideState page) throws Exception {
        // Set before startPreview, because the guide is added as the preview starts.
        activity.guideMode = page;
        startPreview(activity);
        // frames only as the test moves the clock on: the guide's hand animation never ends
        ShadowChoreographer.setPaused(true);
        return (GuideFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_guide");
    }

    /** Frames come as the clock moves, a few at a time. */
    private void idleInSteps(int steps) {
        // Each step moves the clock 300 ms, so seven steps cover 2.1 s.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    @Test
    public void theChangeCameraGuideHandRestsWhileTheCameraIsAwayAndMovesOnItsReturn() throws Exception {
        guide(true);
        View hand = guide(launch(true), GuideFragment.GuideState.CAMERA_CHANGE_CAMERA).getView().findViewById(R.id.iv_guide);
        // While stopped, seven steps, 2.1 s, move the hand by no more than 0.01.
        controller.pause().stop();
        float y = hand.getTranslationY();
        idleInSteps(7);
        assertEquals(y, hand.getTranslationY(), 0.01f);

        // After restart and resume, two steps, 600 ms, are enough to see the hand move again.
        controller.restart().resume();
        idleInSteps(2);
        assertNotEquals(y, hand.getTranslationY(), 0.01f);
    }

    @Test
    public void afterTheCameraWasAwayTheGuideStillRestsAndASwipeShowsItsSecondPage() throws Exception {
        guide(true);
        ActivityCameraInternal activity = launch(true);
        GuideFragment guide = guide(activity, null);
        View hand = guide.getView().findViewById(R.id.iv_guide);
        // the hand swipes back
        idleInSteps(5);
        // The hand's position is read only after the stop, and stays within 0.01 through 2.1 s of
        // looper time.
        controller.pause().stop();
        float x = hand.getTranslationX();
        idleInSteps(7);
        assertEquals(x, hand.getTranslationX(), 0.01f);

        controller.restart().resume();
        // A leftward swipe across the middle, 0.8 to 0.2 of the width, moves the guide to its
        // second page.
        swipe(activity, 0.8f, 0.5f, 0.2f, 0.5f);
        idleInSteps(10);
        // The second page shows fully opaque even though the camera was away in between.
        assertEquals(GuideFragment.GuideState.CAMERA_SHOW_FILTER, guide.getState());
        assertEquals(1f, guide.getView().getAlpha(), 0.01f);
    }

    /**
     * The JPEG files the saver has written, once as many have reached the media store: the saver
     * adds a file's row after writing it.
     */
    private File[] saved(ActivityCameraInternal activity, File dir, int count) throws Exception {
        // Each query closes its cursor through try-with-resources, and every image row the
        // provider holds counts toward the total.
        await(() -> {
            try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return rows.getCount() >= count;
            }
        });
        // Only names ending in .jpg are listed; listFiles returns null if dir is not a directory.
        return dir.listFiles((d, name) -> name.endsWith(".jpg"));
    }

    @Test
    public void chosenRatioIsKeptAtTheNextStart() throws Exception {
        // wideScreen makes the display 16:9, so here the step over 16:9 comes from the camera's
        // sizes and not from the screen's shape.
        wideScreen();
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        activity.handler.handleMessage(Message.obtain(activity.handler, 807));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // the camera has no 16:9 size, so 1:1 steps to 4:3
        tap(activity, R.id.btn_switch_ratio);
        assertEquals(CameraActivity.PictureRatio.PIC_4X3, activity.picRatio);

        // A fresh launch reads the stored ratio and starts at 4:3.
        assertEquals(CameraActivity.PictureRatio.PIC_4X3, launch(true).picRatio);
    }

    @Test
    public void startPageFrontOpensTheFrontCameraWithItsRatio() throws Exception {
        wideScreen();
        // as the settings sheet stores "Front camera", after the rear camera was last used
        prefs(launch(true)).edit().putInt("isStartPage", AppConfig.StartPage.BEAUTY_CAMERA_FRONT.ordinal())
                .putInt("cameraId", 0).putInt("frontPicMode", CameraActivity.PictureRatio.PIC_1X1.ordinal()).commit();
        // The stored start page wins over the stored cameraId 0, and the front camera's ratio
        // comes from frontPicMode.
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraActivity.PictureRatio.PIC_1X1, activity.picRatio);
    }

    @Test
    public void autoSaveWithSaveOriginalKeepsTheUnfilteredPictureToo() throws Exception {
        // Both flags are set before launch, and tearDown clears them.
        AppConfig.IsAutoSave = AppConfig.IsSaveOrig = true;
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // Set after launch, because the start reads the stored save path into AppConfig.savePath.
        AppConfig.savePath = folder.getRoot().getPath();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A solid colour, so the unfiltered copy can be told apart by a single pixel.
        picture.eraseColor(0xFF3366CC);
        // a filter is chosen on the preview
        activity.handleFling(event(MotionEvent.ACTION_DOWN, 600, 500), event(MotionEvent.ACTION_UP, 100, 510));
        shadowOf(Looper.getMainLooper()).idle();
        activity.captureFilter.onCaptured(picture, null);

        // Two files arrive; the one with _orig in its name keeps the source colour, red 0x33 and
        // blue 0xCC, each within 2 to allow for JPEG rounding.
        File[] files = saved(activity, folder.getRoot(), 2);
        assertEquals(2, files.length);
        File original = files[0].getName().contains("_orig") ? files[0] : files[1];
        int pixel = BitmapFactory.decodeFile(original.getPath()).getPixel(10, 10);
        assertEquals(0x33, Color.red(pixel), 2);
        assertEquals(0xCC, Color.blue(pixel), 2);
    }

    @Test
    public void shotsInTheSameSecondGetTheirOwnFiles() throws Exception {
        AppConfig.IsAutoSave = true;
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        AppConfig.savePath = folder.getRoot().getPath();
        // Two captures only 5 ms apart must still give two separate files.
        activity.captureFilter.onCaptured(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), null);
        Thread.sleep(5);
        activity.captureFilter.onCaptured(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), null);

        assertEquals(2, saved(activity, folder.getRoot(), 2).length);
    }

    @Test
    public void firstVideoIntoAMissingFolderGetsAFileTheMuxerOpens() throws Exception {
        // Audio recording permission is granted so the video mode can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // DCIM/Camera does not exist yet under the temporary folder.
        AppConfig.savePath = new File(folder.getRoot(), "DCIM/Camera").getPath();
        tap(activity, R.id.btn_video);

        // Opening a muxer on videoFile succeeds only if the screen has named a path there and its
        // folders exist.
        assertEquals(ActivityCameraInternal.CaptureMode.VIDEO_FROM_CAMERA, activity.getCaptureMode());
        // the recorder opens it on the GL thread, which the host has no surface to run
        new MediaMuxer(activity.videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).release();
    }

    @Test
    public void aSecondVideoTapWithin300MsIsIgnored() throws Exception {
        // The button's listener is replaced, so only clicks that get through the button's own tap
        // handling are counted.
        ActivityCameraInternal activity = launch(true);
        View button = activity.findViewById(R.id.btn_video);
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // Two down and up pairs without moving the clock give a single click.
        for (int i = 0; i < 2; i++) {
            button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
            button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        }
        assertEquals(1, clicks[0]);
    }

    @Test
    public void swipeUpEndsTheGuideAndOpensTheFilterListWhoseChoiceIsSetOnThePreview() throws Exception {
        guide(true);
        ActivityCameraInternal activity = launch(true);
        GuideFragment guide = guide(activity, null);
        // A leftward swipe moves the guide to the show-filter page.
        swipe(activity, 0.8f, 0.5f, 0.2f, 0.5f);
        assertEquals(GuideFragment.GuideState.CAMERA_SHOW_FILTER, guide.getState());
        // The expected text is the string resource with every -= and == marker removed.
        assertEquals(activity.getString(R.string.guide_camera_show_filter).replaceAll("-=|==", ""),
                ((TextView) guide.getView().findViewById(R.id.tv_guide)).getText().toString());

        // An upward swipe in the middle, 0.6 to 0.2 of the height, removes the guide, hides its
        // container and opens the filter list.
        swipe(activity, 0.5f, 0.6f, 0.5f, 0.2f);
        assertFalse(guide.isAdded());
        assertEquals(View.GONE, activity.findViewById(R.id.ly_fragment_guide_camera).getVisibility());
        FilterEditFragment filters = (FilterEditFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_filter");
        RecyclerView list = (RecyclerView) filters.getView().findViewById(R.id.rv_filter);
        // the swipe above chose the next filter; the list's first one is the original picture
        assertNotEquals("Original", activity.filterManager.getSelectedItem().getName());
        // The list's first item sets the preview back to Original.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_filter).performClick();
        assertEquals("Original", activity.filterManager.getSelectedItem().getName());

        // Back closes the filter list first and leaves the camera open.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("frag_filter"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void moreAppsListsTheBundledAppsAndAnEntryStartsThatApp() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        // The more-apps button opens the list asynchronously, so the test waits for frag_series.
        tap(activity, R.id.btn_series);
        // no server answers: the list comes from the bundled filter_series.json
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_series") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms of looper time first gives the list's rows a chance to bind.
        RecyclerView list = (RecyclerView) activity.seriesFragment.getView().findViewById(R.id.rv_series);
        // The bundled list has two entries.
        assertEquals(2, list.getAdapter().getItemCount());

        // the first entry is this app, installed: its launcher starts and the camera closes
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfieSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheMoreAppsListAndLeavesTheCamera() throws Exception {
        ActivityCameraInternal activity = launch(true);
        startPreview(activity);
        tap(activity, R.id.btn_series);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_series") != null);

        // Back removes the more-apps list and leaves the camera open.
        activity.onBackPressed();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("frag_series"));
        assertFalse(activity.isFinishing());
    }
}
