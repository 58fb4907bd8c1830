/*
 * Runs the app's external edit screens under Robolectric, using pictures written to the cache
 * directory and handed over by ACTION_SEND or ACTION_EDIT. The editor's load posts back to the
 * main thread, so tests poll with await, which sleeps and drains the main looper, until the static
 * AppConfig.imgBitmap or a view's state shows the load ended. Because the AppConfig fields are
 * static and read by the screens, setup clears them before each test. Other tests cover the
 * refusal path, where a toast shows and the screen finishes only after two seconds of looper time,
 * the share button, the filter-list entry and the name prompt of ActivtyExternFilterTest.
 */
package com.cysavan.android.gpulumera.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.gallery.ActivityAlbumTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Pictures shared to or opened for editing in the app by another app. */
@RunWith(RobolectricTestRunner.class)
public class ExternEditTest {
    /**
     * Set again before each test.
     */
    private Application app;

    @Before
    public void grant() throws Exception {
        // Resets state ActivityAlbumTest keeps, so it does not carry over from other tests into
        // these.
        ActivityAlbumTest.forgetSharedFolders();
        // the editor reads a picture from the album's path before the shared one
        AppConfig.imagePath = null;
        // Cleared so that waiting for a non-null bitmap succeeds only once this test's own load
        // has set it.
        AppConfig.imgBitmap = null;
        app = RuntimeEnvironment.getApplication();
        // Camera and audio are not granted here; the one camera launch is checked only as a
        // started intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK);
    }

    /**
     * Writes a blank 64 by 48 bitmap in the given format and returns its file Uri; those sizes are
     * checked again after the editor decodes it.
     */
    private Uri picture(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 90 only affects JPEG; PNG is lossless and ignores it.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Returns null while no fragment with the "frag_edit" tag has been added.
     */
    private static Fragment editor(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("frag_edit");
    }

    /** Lets the editor's background load finish and post back, for at most five seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, which gives five seconds; on timeout it returns quietly, so
        // the assertion after it is what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // idle runs tasks posted to the main thread, which is where the load's result is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sharedJpgOpensInTheEditor() throws Exception {
        Uri shared = picture("shared.jpg", Bitmap.CompressFormat.JPEG);
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        await(() -> AppConfig.imgBitmap != null);
        // The shared stream Uri becomes the save target.
        assertEquals(shared, AppConfig.mSaveUri);
        // 64 by 48 matches the bitmap written by picture, so the editor holds it at its full size.
        assertEquals(64, AppConfig.imgBitmap.getWidth());
        assertEquals(48, AppConfig.imgBitmap.getHeight());
        Fragment editor = editor(activity);
        // A plain share passes no navFunction, unlike the filter entry, which passes "filter".
        assertNull(editor.getArguments().getString("navFunction"));
        // The editor's view is placed in the ly_edit container.
        assertEquals(R.id.ly_edit, ((View) editor.getView().getParent()).getId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelShowsAndClosesTheEditorOnAPhoneWithoutSoftKeys() throws Exception {
        Uri shared = picture("shown.jpg", Bitmap.CompressFormat.JPEG);
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        // the editor shows the picture, before which Cancel only marks it saved: the load's end
        // leaves the progress bar, gone at the start, invisible
        await(() -> activity.findViewById(R.id.pb_save).getVisibility() == View.INVISIBLE);
        // Found only after the load ended, so pressing it below acts on the shown picture.
        View cancel = activity.findViewById(R.id.btn_edit_cancel);
        // the editor sizes the row for the next layout pass
        await(() -> cancel.getHeight() > 0);
        // Repeated after await because await does not fail by itself when its five seconds run
        // out.
        assertTrue(cancel.getHeight() > 0);

        ActivityAlbumTest.press(cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSharedPictureIsSharedOnAsAContentUri() throws Exception {
        Uri shared = picture("passed.png", Bitmap.CompressFormat.PNG);
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(shared, "image/png")).setup().get();
        await(() -> AppConfig.imgBitmap != null);

        ActivityAlbumTest.press(activity.findViewById(R.id.btn_edit_share));
        // The share button starts a plain activity carrying the send intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The picture came in as a file Uri and goes on with the content scheme.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void editWithFilterOpensTheEditorOnTheFilterList() throws Exception {
        Uri edited = picture("edited.png", Bitmap.CompressFormat.PNG);
        ActivityExternEditFilter activity = Robolectric.buildActivity(ActivityExternEditFilter.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(edited, "image/png")).setup().get();
        // the editor's surface arrives, as on a device: the list opens once the picture is on it
        activity.findViewById(R.id.surfaceView).getHandler().sendEmptyMessage(5859);
        // Polls for up to five seconds until the filter fragment is added.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("frag_filter") != null);
        // The editor fragment got "filter" as its navFunction, the argument the filter entry adds.
        assertEquals("filter", editor(activity).getArguments().getString("navFunction"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_filter"));
    }

    @Test
    public void unsupportedTypeIsRefusedAndTheScreenClosesTwoSecondsLater() throws Exception {
        // The file is never created; the test expects the refusal from the "image/gif" type alone.
        Uri gif = Uri.fromFile(new File(app.getCacheDir(), "moving.gif"));
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, gif)).setup().get();
        // The toast is the subtype followed by a space and the not-supported message, here "gif "
        // plus that string.
        assertEquals("gif " + app.getString(R.string.image_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(editor(activity));
        // The screen stays open right after the toast.
        assertFalse(activity.isFinishing());
        // Advances the main looper's clock by two seconds, running the finish delayed by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendWithoutAPictureIsRefusedAndTheScreenCloses() throws Exception {
        // The intent carries neither a type nor a stream.
        OtherEditActivity activity = Robolectric.buildActivity(OtherEditActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        // Only the message's end is checked, leaving unchecked whatever the screen puts in front
        // of it.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.image_not_supported)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterTestStoresTheSharedPictureUnderTheTypedNameAndOpensTheCamera() throws Exception {
        Uri shared = picture("sample.png", Bitmap.CompressFormat.PNG);
        ActivtyExternFilterTest activity = Robolectric.buildActivity(ActivtyExternFilterTest.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        // The screen opens straight into a name prompt, the latest dialog shown.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's text field is found by walking its window's view tree.
        find(prompt.getWindow().getDecorView()).setText("tone");
        // After the positive button, idle runs the work it posted to the main thread.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shared picture is stored as cacheDir/filterTest/ followed by the typed name, here
        // "tone", and must not be empty.
        assertTrue(new File(app.getCacheDir(), "filterTest/tone").length() > 0);
        // The camera screen is then started with a plain startActivity.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCameraExtern.class.getName(), camera.getComponent().getClassName());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
