/*
 * Tests the photo editor hosted as it is after a camera shot: Host adds EditFragment to its layout
 * with the intent extras as arguments and routes back presses to it. setUp clears shared-folder
 * state, makes a fresh filter manager, runs RxJava io and computation work inline, installs a test
 * media provider, and fills the AppConfig sizes and paths the editor reads. Tests drive the filter
 * list, strength bar, save, share, delete, back and load-failure paths. They pump the main looper
 * with idle and wait on other threads with await.
 */
package com.cysavan.android.gpulumera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.forgetSharedFolders;
import static com.cysavan.android.gpulumera.gallery.ActivityAlbumTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.camera.android.engine.view.GLTextureBase;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.BaseActivity;
import com.camera.base.ui.StartPointSeekBar;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.filter.BeautyFilterManager;
import com.cysavan.android.gpulumera.filter.BeautyFilterManagerTest;
import com.cysavan.android.gpulumera.gallery.TestMediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class EditFragmentTest {

    /**
     * Opens the editor the way the camera does after a shot, and hands back to it.
     */
    public static class Host extends BaseActivity {
        EditFragment editFragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_other_edit);
            editFragment = new EditFragment();
            // The intent extras, such as isFromCamera, become the fragment's arguments. commitNow
            // attaches the fragment before onCreate returns, so its views can be found right after
            // setup.
            editFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.ly_edit, editFragment, "frag_edit").commitNow();
        }

        @Override
        public boolean isBackBlocked() {
            // Returns handleBack's answer. The back test expects the first press to be consumed
            // and the second to hide the editor.
            return editFragment.handleBack();
        }
    }

    private File folder;
    private ActivityController<Host> controller;

    @Before
    public void setUp() throws Exception {
        forgetSharedFolders();
        // not the filters other tests chose
        BeautyFilterManagerTest.newManager();
        // Trampoline schedulers run io and computation work on the calling thread, so loading and
        // saving finish while the test runs instead of on pools it cannot pump.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        // Registers TestMediaProvider under the media authority, so the MediaStore query after a
        // save reaches it.
        Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // set by the camera screens from the display
        android.util.DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        AppConfig.screenSize = new Point(display.widthPixels, display.heightPixels);
        AppConfig.screenHeight = display.heightPixels;
        // Sizes derived from the display with integer division: for a 480 by 800 display, the
        // navigation bar is 80, the preview height 640 and the top bar 40.
        AppConfig.navBarHeight = display.heightPixels / 10;
        AppConfig.previewHeight = display.widthPixels * 4 / 3;
        AppConfig.topBarHeight = display.heightPixels / 20;
        // Saves go to DCIM/Camera on external storage, which is the folder jpegs lists later.
        folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        AppConfig.savePath = folder.getPath();
        // Clears static state left by earlier tests, so the editor starts with no image path, save
        // URI, edits or location.
        AppConfig.imagePath = null;
        AppConfig.mSaveUri = null;
        AppConfig.hasEdits = false;
        AppConfig.hasLocation = false;
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        AppConfig.mSaveUri = null;
        AppConfig.imgBitmap = null;
    }

    private static void idle() {
        // Twenty steps of 100 ms advance the main looper two seconds in all, running delayed
        // messages as their time comes rather than all at once.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Waits for work on the saver's and the GL view's own threads.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms real sleep followed by idle, which is about five seconds of
        // wall time. The final assert fails the test if done is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }


    private Host open(Bundle args) {
        controller = Robolectric.buildActivity(Host.class, new Intent().putExtras(args)).setup().windowFocusChanged(true);
        Host host = controller.get();
        idle();
        return host;
    }

    private static File[] jpegs(File dir) {
        // listFiles returns null when the folder does not exist, as before any save, so that case
        // becomes an empty array.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void aCameraPictureIsShownFilteredSavedSharedAndDeleted() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // This bitmap in AppConfig.imgBitmap is the picture the camera hands over; the view must
        // later hold this same instance.
        picture.eraseColor(0xFF3366CC);
        AppConfig.imgBitmap = picture;
        Bundle args = new Bundle();
        args.putBoolean("isFromCamera", true);
        Host host = open(args);
        GLTextureBase view = (GLTextureBase) host.findViewById(R.id.surfaceView);

        // the surface arrives: the camera's picture goes onto the view
        view.getHandler().sendEmptyMessage(5859);
        idle();
        assertSame(picture, view.getImage());

        // Opening the filter list adds a fragment tagged frag_filter. Position 1 needs more than
        // one item, and await waits for the GL view to get a shader.
        press(host.findViewById(R.id.btn_edit_filter));
        FilterEditFragment filters = (FilterEditFragment) host.getSupportFragmentManager().findFragmentByTag("frag_filter");
        assertNotNull(filters);
        RecyclerView list = (RecyclerView) filters.getView().findViewById(R.id.rv_filter);
        assertTrue(list.getAdapter().getItemCount() > 1);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_filter).performClick();
        idle();
        await(() -> view.getShader() != null);
        ((StartPointSeekBar) filters.getView().findViewById(R.id.sb_strength)).setValue(40, true);

        // leaving the app with the filter list open stores the lists
        SharedPreferences content = host.getSharedPreferences("local_content", 0);
        // Clearing local_content first shows that the options were written by the stop and not
        // left over from before.
        content.edit().clear().commit();
        controller.pause().stop();
        assertNotNull(content.getString("new_options", null));
        controller.restart().start().resume();
        idle();

        // Ok saves the picture; the toast reading the saved string marks the end. Then exactly one
        // jpeg must exist, and the media provider must hold one row whose DATA is its path.
        press(host.findViewById(R.id.btn_edit_ok));
        TextView toast = (TextView) host.findViewById(R.id.tv_edit_toast);
        await(() -> toast.getText().toString().equals(host.getString(R.string.saved)));
        assertEquals(1, jpegs(folder).length);
        File saved = jpegs(folder)[0];
        Cursor row = host.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{saved.getPath()}, null);
        assertEquals(1, row.getCount());
        row.close();

        // Share must send a content URI from the app's own authority, package name plus .provider,
        // not a file URI.
        press(host.findViewById(R.id.btn_edit_share));
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(host.getPackageName() + ".provider", stream.getAuthority());

        // Delete followed by ok removes the saved file; await allows for the removal completing
        // after the press.
        press(host.findViewById(R.id.btn_edit_delete));
        press(host.findViewById(R.id.btn_edit_ok));
        await(() -> !saved.exists());
    }

    @Test
    public void backClosesTheEditor() {
        AppConfig.imgBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Bundle args = new Bundle();
        args.putBoolean("isFromCamera", true);
        Host host = open(args);

        // the first back only marks the unsaved picture as seen
        host.onBackPressed();
        idle();
        assertTrue(host.editFragment.isVisible());
        host.onBackPressed();
        idle();

        // The second back hides the fragment rather than removing it, so isHidden holds.
        assertTrue(host.editFragment.isHidden());
    }

    @Test
    public void aMissingPictureShowsTheLoadFailure() {
        // The file is never created, so loading its URI must end with the load-failure text in the
        // toast.
        File broken = new File(folder, "missing.jpg");
        Host host = open(new Bundle());

        AppConfig.mSaveUri = Uri.fromFile(broken);
        host.editFragment.setPagerMode(false);
        host.editFragment.setImage(AppConfig.mSaveUri);
        idle();

        assertEquals(host.getString(R.string.fail_load_external_picture),
                ((TextView) host.findViewById(R.id.tv_edit_toast)).getText().toString());
    }

    /**
     * Opens the editor's filter list.
     */
    private static RecyclerView filterList(Host host) {
        press(host.findViewById(R.id.btn_edit_filter));
        Fragment filters = host.getSupportFragmentManager().findFragmentByTag("frag_filter");
        return (RecyclerView) filters.getView().findViewById(R.id.rv_filter);
    }

    private ActivityController<Host> openFromCamera() {
        // Same start as the first test, but it returns the controller so a test can destroy the
        // activity.
        AppConfig.imgBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Bundle args = new Bundle();
        args.putBoolean("isFromCamera", true);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class, new Intent().putExtras(args)).setup().windowFocusChanged(true);
        idle();
        return controller;
    }

    @Test
    public void theStrengthBarSetsTheChosenFiltersStrengthAndKeepsIt() throws Exception {
        Host host = openFromCamera().get();
        RecyclerView list = filterList(host);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_filter).performClick();
        idle();
        StartPointSeekBar bar = (StartPointSeekBar) host.findViewById(R.id.sb_strength);
        // Passing true is expected to act as a user change: the strength goes to the selected
        // filter and is stored under beauty_, the category, an underscore and the id.
        bar.setValue(40, true);
        BeautyFilterManager filters = BeautyFilterManager.getInstance(host);
        FilterVo chosen = filters.getSelectedItem();
        assertEquals(40, chosen.getStrength());
        assertEquals(40, filters.getPreferences().getInt("beauty_" + chosen.getCategory() + "_" + chosen.getId(), -1));

        // Choosing another filter and then returning to the first must bring the bar back to the
        // kept 40.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_filter).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_filter).performClick();
        idle();
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void aLongPressLikesAFilterWhichIsStored() throws Exception {
        ActivityController<Host> controller = openFromCamera();
        RecyclerView list = filterList(controller.get());
        BeautyFilterManager filters = BeautyFilterManager.getInstance(controller.get());
        FilterVo liked = filters.getItems(0).get(2);
        // Unliking first makes the long press a like, whatever state the filter started in.
        filters.unfavorite(liked);

        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(row.findViewById(R.id.img_filter).performLongClick());
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_liked).getVisibility());
        assertEquals(1f, row.findViewById(R.id.img_liked).getAlpha(), 0f);
        // The -2 list is the favourites, so the liked filter must now appear in it.
        assertTrue(filters.getItems(-2).contains(liked));

        controller.destroy();
        // the favourites' rank, under the key the manager reads back at start
        assertTrue(filters.getCache().getPreference(filters.optionsKey).matches(".*\"id\":\"" + liked.getId() + "\"[^}]*\"-2\".*"));
    }

    @Test
    public void rowsAreLockedWhileTheFavouritesAreChosen() throws Exception {
        RecyclerView list = filterList(openFromCamera().get());
        // Setting the index through the manager after the list is shown switches to favourites
        // without a tap.
        BeautyFilterManager.getInstance(RuntimeEnvironment.getApplication()).setFilterIndex(-2);

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.img_filter).performLongClick();

        // a locked row plays its unlike animation as a whole
        assertNotNull(row.getAnimation());
    }
}
