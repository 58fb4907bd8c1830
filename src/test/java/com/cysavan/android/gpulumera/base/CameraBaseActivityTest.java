/*
 * Exercises the shared base of the camera screens under Robolectric. A subclass records the folder
 * handed to onSavePathSelected, and when card is set it reports a second external files directory.
 * setUp gives the external storage root ample space and builds the activity through its full
 * start. The tests choose a save folder through the document-tree picker or the in-app chooser,
 * load stored settings at start, check free space on each resume, show the update prompt and show
 * the in-layout message. Several tests write static AppConfig fields.
 */
package com.cysavan.android.gpulumera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Robolectric shadows StatFs sizes, activity results, dialogs and the main looper, so every step
 * here runs synchronously once the looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraBaseActivityTest {

    /** The camera screens' hook for a chosen save folder; card stands for a removable card. */
    public static class TestActivity extends CameraBaseActivity {
        /**
         * Starts as none so a test can tell that onSavePathSelected was never called.
         */
        String selectedPath = "none";
        /**
         * When set, getExternalFilesDirs reports a second directory under it; null leaves the
         * platform's list as it is.
         */
        File card;

        @Override
        public void onSavePathSelected(String path) {
            selectedPath = path;
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            // Keeps only the platform's first entry and appends card/Android/data/<package>/files,
            // so the base class sees a second volume; with card at cache/card the second entry is
            // cache/card/Android/data/<package>/files.
            return card == null ? dirs : new File[]{dirs[0], new File(card, "Android/data/" + getPackageName() + "/files")};
        }
    }

    /**
     * Block counts given to ShadowStatFs for total, free and available blocks: FREE leaves room,
     * and FULL is small enough that the resume check in storageCheckOnResume reports no space.
     */
    private static final int FREE = 100000, FULL = 10;

    private ActivityController<TestActivity> controller;
    private TestActivity activity;
    private File internal;

    @Before
    public void setUp() {
        // The external storage root starts with room, so the resume inside setup() raises no
        // storage dialog.
        internal = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(internal, FREE, FREE, FREE);
        // setup() runs create, start and resume, so the resume-time checks have already run once
        // before any test body.
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(AppConfig.prefName, Activity.MODE_PRIVATE);
    }

    private Dialog resumeAndGetDialog() {
        // A pause followed by a resume runs the resume-time storage check again.
        controller.pause().resume();
        // The dialog may be shown from posted work, so the main looper is idled before the latest
        // dialog is read; the result is null only if no dialog has been shown at all.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of a TextView inside the dialog's own layout; a missing id gives a
     * NullPointerException, and a view of another type gives a ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void folderChosenInThePickerBecomesTheSavePath() {
        File chosen = new File(internal, "DCIM/Chosen");
        assertTrue(chosen.mkdirs());

        // chooseSavePath starts the system document-tree picker with request code 2488, the same
        // code the storage test expects after its no-space dialog.
        activity.chooseSavePath();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2488, picker.requestCode);

        // A tree URI whose document id names DCIM/Chosen on the primary volume; the base class
        // must map it to that folder under the external storage root.
        Intent result = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FChosen"));
        // receiveResult routes the reply to the activity's onActivityResult, matched by the
        // picker's intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        // One accepted choice updates the stored path, the recent path, the static
        // AppConfig.savePath and the hook.
        assertEquals(chosen.getPath(), prefs().getString("imageSavePath", null));
        assertEquals(chosen.getPath(), prefs().getString("recentSavePath", null));
        assertEquals(chosen.getPath(), AppConfig.savePath);
        assertEquals(chosen.getPath(), activity.selectedPath);
        // The chosen folder must hold no .check file once the choice has been accepted.
        assertFalse(new File(chosen, ".check").exists());
    }

    @Test
    public void unwritableFolderOnACardIsRefused() {
        // A bare TextView gives showMessage somewhere to write without inflating the camera
        // layout.
        activity.toastView = new TextView(activity);
        activity.chooseSavePath();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // This test sets no card, so the volume named in this URI matches no directory the
        // activity reports.
        Intent result = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/1234-5678%3ADCIM"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        // A refused folder stores nothing, leaves the hook uncalled and puts the expected text in
        // toastView.
        assertNull(prefs().getString("imageSavePath", null));
        assertEquals("none", activity.selectedPath);
        assertEquals("해당 경로는 이용할 수 없습니다.", activity.toastView.getText().toString());
    }

    @Test
    public void cancelledPickerKeepsACustomPathAndElseFallsBackToTheDefault() {
        activity.chooseSavePath();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        AppConfig.savePath = "/somewhere";
        // With no imageSavePath stored, a cancel ignores the current AppConfig.savePath and hands
        // the default path to the hook.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(AppConfig.defaultSavePath, activity.selectedPath);

        // Once a custom path is stored, a cancel hands that stored path back instead.
        prefs().edit().putString("imageSavePath", "/custom").commit();
        AppConfig.savePath = "/custom";
        activity.chooseSavePath();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("/custom", activity.selectedPath);
    }

    @Test
    public void theInAppFolderChooserOutlivesARotation() {
        // The in-app chooser is shown before the activity is recreated, so the dialog must come
        // back on the new instance and report to it.
        DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName("Camera")
                .allowNewDirectoryNameModification(true).build(), activity).show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The old instance is gone after recreate, so the field is pointed at the new one whose
        // selectedPath is checked.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(internal.getPath(), activity.selectedPath);
    }

    @Test
    public void savedSettingsAreLoadedAtStart() {
        // isPicQualityFromFirebase 1 maps to MEDIUM; all four values are read during the start of
        // a fresh activity.
        prefs().edit().putInt("isPicQualityFromFirebase", 1).putBoolean("isGeoTag", true)
                .putBoolean("isFlipLeft", true).putString("imageSavePath", "/chosen").commit();
        Robolectric.buildActivity(TestActivity.class).setup();
        assertEquals(AppConfig.QualityLevel.MEDIUM, AppConfig.quality);
        assertTrue(AppConfig.isGeoTag);
        assertTrue(AppConfig.isFlipLeft);
        assertEquals("/chosen", AppConfig.savePath);

        // With both keys now stored, isPicQuality 2 gives NORMAL, so it takes precedence over the
        // remote value.
        prefs().edit().putInt("isPicQuality", 2).commit();
        Robolectric.buildActivity(TestActivity.class).setup();
        assertEquals(AppConfig.QualityLevel.NORMAL, AppConfig.quality);
        // Resets the quality and the two flags this test changed.
        AppConfig.quality = AppConfig.QualityLevel.HIGH;
        AppConfig.isGeoTag = AppConfig.isFlipLeft = false;
    }

    @Test
    public void storageCheckOnResume() {
        // The card directory gets its own StatFs entry, so its space is measured apart from
        // internal storage.
        File card = new File(activity.getCacheDir(), "card");
        activity.card = card;
        ShadowStatFs.registerStats(card, FREE, FREE, FREE);
        String internalPath = new File(internal, "DCIM/Camera").getPath();

        // Enough room where the pictures go: no dialog.
        prefs().edit().putString("imageSavePath", internalPath).commit();
        assertNull(resumeAndGetDialog());

        // Internal storage full, the card has room: choose a folder on the card.
        ShadowStatFs.registerStats(internal, FULL, FULL, FULL);
        Dialog noSpace = resumeAndGetDialog();
        assertTrue(text(noSpace, R.id.tv_msg).startsWith("저장공간이 부족합니다."));
        // The positive button dismisses the dialog and starts the same picker as chooseSavePath.
        noSpace.findViewById(R.id.btn_posi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noSpace.isShowing());
        assertEquals(2488, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Pictures go to the full card, the internal storage has room: back to the last internal folder.
        ShadowStatFs.registerStats(internal, FREE, FREE, FREE);
        ShadowStatFs.registerStats(card, FULL, FULL, FULL);
        // recentSavePath is the folder the move dialog sends the save path back to.
        prefs().edit().putString("imageSavePath", new File(card, "DCIM").getPath())
                .putString("recentSavePath", internalPath).commit();
        Dialog move = resumeAndGetDialog();
        assertEquals(activity.getString(R.string.move_to_external_alert), text(move, R.id.tv_msg));
        move.findViewById(R.id.btn_posi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the move applies recentSavePath in the same three places an accepted picker
        // choice does.
        assertEquals(internalPath, prefs().getString("imageSavePath", null));
        assertEquals(internalPath, AppConfig.savePath);
        assertEquals(internalPath, activity.selectedPath);

        // Internal storage full and no card: ask to free space.
        activity.card = null;
        ShadowStatFs.registerStats(internal, FULL, FULL, FULL);
        Dialog clear = resumeAndGetDialog();
        assertEquals(activity.getString(R.string.clear_storage_alert), text(clear, R.id.tv_msg));
    }

    @Test
    public void updatePromptFollowsRemoteConfigAndDontShowAgain() {
        AppConfig.isDebuggable = false;
        // No config server: the fetch fails and the defaults (promoted version 0) are the values,
        // so the installed build is one older than that.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = -1;
        activity.requestServerData();
        shadowOf(Looper.getMainLooper()).idle();
        // The ready flag is set even though the fetch failed, and the promoted version 0 is stored
        // under forceUpdateVer.
        assertTrue(activity.remoteConfigReady);
        assertEquals(0, prefs().getInt("forceUpdateVer", -1));

        Dialog update = ShadowDialog.getLatestDialog();
        assertNotNull(update);
        assertTrue(update.isShowing());
        assertEquals(activity.getString(R.string.plz_update), text(update, R.id.tv_title));

        // Ticking don't-show-again before the negative button stores isShowRecommandUpdate as
        // false and records 0 under isLastMinimumVersion.
        update.findViewById(R.id.btn_dont_show_again).performClick();
        update.findViewById(R.id.btn_nega).performClick();
        assertFalse(prefs().getBoolean("isShowRecommandUpdate", true));
        assertEquals(0, prefs().getInt("isLastMinimumVersion", -1));

        // reset clears the shadow's record of dialogs, so a null afterwards shows that the second
        // request opened none.
        ShadowDialog.reset();
        activity.requestServerData();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void messageShowsInTheLayoutAndFadesOutUnlessKept() {
        // Setting the camera layout binds its tv_toast as toastView; it is hidden first so the
        // change to visible can be seen.
        activity.setContentView(R.layout.activity_camera);
        assertSame(activity.findViewById(R.id.tv_toast), activity.toastView);
        activity.toastView.setVisibility(View.GONE);

        // A 300 ms message with true gets the 0xCCFFAEB4 background and is hidden again within 2 s
        // of looper time.
        activity.showMessage("saved", 300, true);
        assertEquals("saved", activity.toastView.getText().toString());
        assertEquals(0xCCFFAEB4, ((ColorDrawable) activity.toastView.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.toastView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.toastView.getVisibility());

        // A duration of -1 keeps the message on screen past 2 s, and false gives it the 0xCCFF2222
        // background.
        activity.showMessage("kept", -1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.toastView.getVisibility());
        assertEquals(0xCCFF2222, ((ColorDrawable) activity.toastView.getBackground()).getColor());
    }
}
