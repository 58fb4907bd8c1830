/*
 * Drives the album screen end to end under Robolectric, with media rows served by
 * TestMediaProvider and backed by small files written into the app's external files folder. setUp
 * registers the provider, grants storage permissions and makes work on the I/O scheduler run
 * inline. Each test seeds rows with addMedia, opens the activity with start, then acts through
 * tap, press and idle before checking the grid, the pager, the started intents or the activity
 * result. tearDown clears the static state that setUp or the screens change, so the tests can run
 * in any order.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.ui.CustomInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlbumTest {

    /**
     * Per-test external files folder; every seeded file lives under root/<folder>/<name>, and the
     * folder name becomes the row's bucket.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // Must run before any test shares a file, because the cache is static and would still map
        // to an earlier test's folder.
        forgetSharedFolders();
        // Work scheduled on Schedulers.io runs on the calling thread, so folder and grid loads
        // finish before idle returns and the asserts run.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Registers the fake store under the "media" authority that the MediaStore content uris
        // use, so the screen's queries and deletes reach it.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the activity never stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = app.getExternalFilesDir(null);
        // set by the camera screens before the album opens
        DisplayHelper.getInstance(app).setBottomDimensions(R.dimen.bottom_top, R.dimen.bottom_minimum_padding,
                R.drawable.camera_btn_shutter, R.dimen.di_btn_camera_circle_size);
    }

    @After
    public void tearDown() {
        // Puts back the default schedulers so the inline I/O handler does not carry over to other
        // test classes.
        RxJavaPlugins.reset();
        // selectItem writes this static; clearing it keeps one test's selection from showing up in
        // the next test.
        AppConfig.mSaveUri = null;
    }

    /**
     * Writes a small JPEG (also for a video) at root/folder/name and inserts its row, returning
     * the new row id; modified is in seconds.
     */
    private long addMedia(String folder, String name, boolean video, long modified) throws Exception {
        File file = new File(root, folder + "/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // File times are in milliseconds and the provider divides by 1000, so modified 2000
        // becomes 2,000,000 ms and is stored back as date_modified 2000.
        file.setLastModified(modified * 1000);
        if (video) {
            // Gives the video file a 3000 ms duration, so duration reads on the file succeed even
            // though its bytes are a JPEG.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        // The inserted uri ends in the row id, so for .../images/media/3 the call returns 3.
        return Long.parseLong((RuntimeEnvironment.getApplication().getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)).getLastPathSegment());
    }

    /**
     * Runs 20 steps of 100 ms, two seconds of main-looper time in all, so posted and delayed work
     * such as animations and fragment transactions completes.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * Touches the centre of the grid child at position, which must already be laid out on screen
     * or findViewByPosition gives null.
     */
    private static void tap(RecyclerView list, int position) {
        View child = list.getLayoutManager().findViewByPosition(position);
        int[] at = new int[2];
        child.getLocationInWindow(at);
        // getLeft and getTop are relative to the list, matching the coordinates the list expects
        // in dispatchTouchEvent.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        // Sent through the list rather than the child, so the list's own touch handling sees the
        // press and release as a tap.
        list.dispatchTouchEvent(up);
        idle();
    }

    /**
     * FileProvider keeps the folders of the first test that shares for good, and each test has
     * its own: the next share reads them afresh.
     */
    public static void forgetSharedFolders() throws Exception {
        // Reads a private static field by reflection; if the field is absent, getDeclaredField
        // throws NoSuchFieldException and setUp fails.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * A press and release on a press-to-enlarge button, which clicks only from its touches.
     */
    public static void press(View button) {
        // a button shown after the last layout pass gets its size first
        View root = button.getRootView();
        // Exact specs at the root's current size lay out the whole tree again without changing its
        // size, so the button gets a width and height and the touch lands inside it.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        long now = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        // onTouchEvent is called on the button itself, bypassing parent dispatch, and 50 ms
        // between down and up keeps it a short press.
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * setup runs create, start, resume and visible; the window then gets focus, and idle lets the
     * first loads settle before the activity is returned.
     */
    private ActivityAlbum start(Intent intent) {
        ActivityController<ActivityAlbum> controller = Robolectric.buildActivity(ActivityAlbum.class, intent).setup().windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /**
     * Three folders with two kinds of media; the unfiltered grid and the Camera filter are both
     * counted.
     */
    @Test
    public void foldersAreListedAndChoosingOneFillsTheGridWithItsPicturesAndVideos() throws Exception {
        addMedia("Camera", "a.jpg", false, 1000);
        addMedia("Camera", "b.jpg", false, 2000);
        addMedia("Camera", "c.mp4", true, 2500);
        addMedia("Trips", "c.jpg", false, 3000);
        addMedia("Movies", "v.mp4", true, 4000);
        ActivityAlbum activity = start(new Intent());

        // All five seeded rows, pictures and videos from every folder, are expected before any
        // folder is chosen.
        assertEquals(5, grid(activity).getAdapter().getItemCount());

        // Clicking the folder label shows the folder sheet, which is found by its fragment tag
        // after idle.
        activity.findViewById(R.id.tv_album_folder).performClick();
        idle();
        AlbumFolderFragment sheet = (AlbumFolderFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_album_folder");
        RecyclerView folders = (RecyclerView) sheet.getDialog().findViewById(R.id.lv_folder);
        // Four rows are expected from the three distinct buckets Camera, Trips and Movies.
        assertEquals(4, folders.getAdapter().getItemCount());
        View camera = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView label = (TextView) folders.getChildAt(i).findViewById(R.id.tv_folder);
            if (label.getText().toString().equals("Camera")) {
                camera = folders.getChildAt(i);
            }
        }
        // The folder row is chosen through its background button, which reacts only to touches, so
        // it needs press rather than performClick.
        press(camera.findViewById(R.id.btn_background));

        assertEquals("Camera", ((TextView) activity.findViewById(R.id.tv_album_folder)).getText().toString());
        // Camera holds a.jpg, b.jpg and c.mp4, so the grid drops from five items to three.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void aPictureOpensInThePagerShowsItsInfoAndIsDeleted() throws Exception {
        addMedia("Camera", "a.jpg", false, 1000);
        addMedia("Camera", "b.jpg", false, 2000);
        ActivityAlbum activity = start(new Intent());

        // The first grid item is captured before tapping so its path can be compared after
        // selection and deletion.
        AlbumItem first = (AlbumItem) ((AlbumGridFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_grid_album")).getItems().get(0);
        tap(grid(activity), 0);
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        assertTrue(detail.isVisible());
        ((AlbumDetailFragment) detail).selectItem(0);
        idle();
        // Selecting item 0 in the pager sets the static save uri to that item's file path.
        assertEquals(first.path, AppConfig.mSaveUri.getPath());

        ((AlbumDetailFragment) detail).showInfoDialog();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomInfoDialog);
        ShadowDialog.getLatestDialog().dismiss();

        File shown = new File(first.path);
        // Deleting goes through the provider, which also removes the file, so both the file and
        // its row must be gone afterwards.
        activity.deleteSelectedImage();
        activity.closeDetail();
        idle();
        assertFalse(shown.exists());
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // Only b.jpg remains, so the grid shows one item and the detail pager is hidden again.
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        assertFalse(detail.isVisible());
    }

    /**
     * Native graphics mode renders real pixels, so the drawn window can be sampled.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEditorsButtonsLeaveThePictureInThePagerInSight() throws Exception {
        File red = new File(root, "Camera/red.jpg");
        red.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A solid colour with red 0xCC and green 0x22 makes the centre pixel's test independent of
        // how the picture is scaled or placed.
        picture.eraseColor(0xFFCC2222);
        try (FileOutputStream out = new FileOutputStream(red)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, red.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ActivityAlbum activity = start(new Intent());

        tap(grid(activity), 0);
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // The picture decodes off the main thread, so this polls up to 100 times, sleeping 50 ms
        // and idling each round, until the image view has a drawable.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        View window = activity.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shown));

        // Samples the centre of the whole window, where the pager's picture must be, even with the
        // editor's buttons around it.
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The margins allow for JPEG error: 0xCC (204) is above 0xB0 (176) and 0x22 (34) is below
        // 0x50 (80); on failure the message is the pixel in hex.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 0xB0 && Color.green(middle) < 0x50);
    }

    @Test
    public void aVideoInThePagerIsSharedAsAContentUri() throws Exception {
        addMedia("Movies", "v.mp4", true, 4000);
        ActivityAlbum activity = start(new Intent());

        tap(grid(activity), 0);
        // The share button is press-only, like the folder buttons, so it gets press rather than
        // performClick.
        press(activity.findViewById(R.id.btn_edit_share));

        // The share is started as an activity, and Robolectric records it instead of launching it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // A content scheme means the file is shared through a provider uri, not a file uri.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /**
     * With the isImageGetIntent extra, the screen acts as a picker.
     */
    @Test
    public void aPickOffersPicturesOnlyAndReturnsThePickedUri() throws Exception {
        long id = addMedia("Camera", "a.jpg", false, 1000);
        addMedia("Camera", "v.mp4", true, 2000);
        ActivityAlbum activity = start(new Intent().putExtra("isImageGetIntent", true));

        // Only the picture is listed; the video row is left out of the grid.
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        tap(grid(activity), 0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the picture's images uri with its row id, for id 1 the images content uri
        // followed by "/1".
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id, shadowOf(activity).getResultIntent().getData().toString());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no rows at all, the grid still gets an adapter and the activity stays open.
     */
    @Test
    public void anEmptyAlbumShowsNoItems() {
        ActivityAlbum activity = start(new Intent());

        assertNotNull(grid(activity).getAdapter());
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }
}
