/*
 * Checks the settings sheet end to end. A host activity puts SettingFragment in its container and
 * records permission requests and setting-change callbacks; each test then taps rows in the
 * sheet's RecyclerView and reads the static AppConfig fields, the shared preferences and the row
 * widgets. setUp resets the AppConfig fields the tests touch, because they are static and outlive
 * a test, and makes AsyncTask work run inline so it is done once the main looper idles.
 * restartConfig reloads AppConfig from the stored preferences, showing that a value survives as
 * the camera would read it.
 */
package com.cysavan.android.gpulumera.camera.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CameraBaseActivity;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.ui.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /** Hosts the sheet as the camera screen does: its container, listeners and save-folder relay. */
    public static class HostActivity extends CameraBaseActivity {
        /**
         * Filled by the permission listener with the last requested permissions and code. They
         * stay null and 0 until the sheet asks, which the revoked geo-tag test checks.
         */
        SettingFragment settingFragment;
        String[] requested;
        int requestCode;
        /**
         * Counts onSettingChanged calls. The quality test expects it to rise only for a change
         * that needs a new picture size.
         */
        int changes;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A bare FrameLayout carrying the container id is the whole layout; showSheet needs
            // that id present to replace into.
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.ly_fragment_setting);
            setContentView(container);
            settingFragment = new SettingFragment();
            showSheet();
        }

        /**
         * Sets the page type and both listeners before the transaction, then commits now so the
         * fragment's views exist on return. Allowing state loss lets the commit go through even
         * after the activity has saved its state. The closed-sheet test calls this again with the
         * same fragment instance to reopen the sheet.
         */
        void showSheet() {
            settingFragment.setPageType(SettingFragment.PageType.CAMERA);
            settingFragment.setPermissionListener(new SettingFragment.OnPermissionRequestListener() {
                @Override
                public void onPermissionsRequested(String[] permissions, int code) {
                    requested = permissions;
                    requestCode = code;
                }
            });
            settingFragment.setSettingChangedListener(new SettingFragment.OnSettingChangedListener() {
                @Override
                public void onSettingChanged() {
                    changes++;
                }
            });
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ly_fragment_setting, settingFragment, "frag_setting_new")
                    .commitNowAllowingStateLoss();
        }

        /**
         * Relays a chosen folder to the fragment even when the sheet is closed; the closed-sheet
         * test depends on that.
         */
        @Override
        public void onSavePathSelected(String path) {
            settingFragment.setImageSavePath(path);
        }
    }

    private HostActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Without this reset, one test's taps would set the starting state of the next. Every test
        // begins with these switches off, HIGH quality and the default folder.
        AppConfig.IsAutoSave = AppConfig.IsSaveOrig = AppConfig.IsConShot = AppConfig.isGeoTag = false;
        AppConfig.quality = AppConfig.QualityLevel.HIGH;
        AppConfig.savePath = AppConfig.defaultSavePath;
        // Runs AsyncTask work on the calling thread under Robolectric's paused AsyncTask shadow,
        // so a task started by a tap has finished once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Idling runs the posted work that binds the list before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.lv_navigation);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
    }

    /** The bound row whose title is the given string, scrolled into view and laid out. */
    private View row(int title) {
        String text = activity.getString(title);
        FlexibleAdapter adapter = (FlexibleAdapter) list.getAdapter();
        // Scans the adapter for the first SettingAdapter item whose title starts with the string,
        // so a title with trailing text still matches. If nothing matches, the AssertionError at
        // the end fails the test.
        for (int n = 0; n < adapter.getItemCount(); n++) {
            Object item = adapter.getItem(n);
            if (item instanceof SettingAdapter && ((SettingAdapter) item).getItem().getTitle().startsWith(text)) {
                // Scrolling, idling, then an explicit 480 by 800 measure and layout make the list
                // bind position n, so findViewHolderForAdapterPosition returns a holder rather
                // than null.
                list.scrollToPosition(n);
                shadowOf(Looper.getMainLooper()).idle();
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(n).itemView;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void tap(int title) {
        // Idling after the click lets posted work and inline AsyncTasks finish before the caller
        // asserts.
        row(title).findViewById(R.id.btn_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A switch row shows the setting inverted; a disabled row is dimmed and takes no taps. */
    private boolean shownOn(int title) {
        return !((SwitchButton) row(title).findViewById(R.id.btn_setting_switch)).isChecked();
    }

    private boolean disabled(int title) {
        View button = row(title).findViewById(R.id.btn_item);
        // Both conditions must hold: a row that is only disabled, or only dimmed, does not count
        // as disabled.
        return !button.isEnabled() && button.getAlpha() < 1F;
    }

    private boolean checked(int title) {
        return ((CheckBox) row(title).findViewById(R.id.btn_setting_check)).isChecked();
    }

    private void restartConfig() {
        // Clearing these fields first means that whatever load leaves in them came from the
        // preferences, not from values still in memory.
        AppConfig.IsAutoSave = AppConfig.IsSaveOrig = AppConfig.IsConShot = AppConfig.isFlipLeft = false;
        AppConfig.quality = AppConfig.QualityLevel.HIGH;
        AppConfig.load(prefs());
    }

    @Test
    public void mirrorToggledInTheSheetIsReadBackByTheCamera() {
        assertFalse(shownOn(R.string.setting_flip_left));
        tap(R.string.setting_flip_left);

        assertTrue(AppConfig.isFlipLeft);
        // The key isFlipLeft is what restartConfig reads back. The second tap and reload show that
        // the off state is stored the same way.
        assertTrue(prefs().getBoolean("isFlipLeft", false));
        assertTrue(shownOn(R.string.setting_flip_left));
        restartConfig();
        assertTrue(AppConfig.isFlipLeft);

        tap(R.string.setting_flip_left);
        assertFalse(AppConfig.isFlipLeft);
        restartConfig();
        assertFalse(AppConfig.isFlipLeft);
    }

    @Test
    public void qualityOptionIsOneChoiceStoredAsItsIndexAndOnlyRealChangesAskForANewSize() {
        // HIGH comes from setUp, so the high option starts checked and is the only checked
        // quality.
        assertTrue(checked(R.string.setting_pic_quality_high));
        tap(R.string.setting_pic_quality_medium);

        assertEquals(AppConfig.QualityLevel.MEDIUM, AppConfig.quality);
        // MEDIUM is stored as its index, 1, under isPicQuality. The default of -1 would show up if
        // nothing had been written.
        assertEquals(1, prefs().getInt("isPicQuality", -1));
        assertTrue(checked(R.string.setting_pic_quality_medium));
        assertFalse(checked(R.string.setting_pic_quality_high));
        assertEquals(1, activity.changes);

        // Tapping the already chosen option leaves changes at 1, so a repeat choice does not fire
        // the listener.
        tap(R.string.setting_pic_quality_medium);
        assertEquals(1, activity.changes);

        // The mute-mode quality needs no picture size of its own.
        tap(R.string.setting_pic_quality_normal);
        assertEquals(AppConfig.QualityLevel.NORMAL, AppConfig.quality);
        assertEquals(1, activity.changes);
        // The reload still yields NORMAL, so this choice was stored even though it raised no
        // change callback.
        restartConfig();
        assertEquals(AppConfig.QualityLevel.NORMAL, AppConfig.quality);
    }

    @Test
    public void saveOriginalNeedsAutoSave() {
        // With IsAutoSave false from setUp, the save-original row starts dimmed and disabled.
        assertTrue(disabled(R.string.setting_save_orig));

        tap(R.string.setting_auto_save);
        assertTrue(AppConfig.IsAutoSave);
        assertFalse(disabled(R.string.setting_save_orig));
        tap(R.string.setting_save_orig);
        assertTrue(AppConfig.IsSaveOrig);
        assertTrue(shownOn(R.string.setting_save_orig));

        // Turning auto-save off also clears save-original and disables its row again, so
        // IsSaveOrig is not left true while IsAutoSave is false.
        tap(R.string.setting_auto_save);
        assertFalse(AppConfig.IsAutoSave);
        assertFalse(AppConfig.IsSaveOrig);
        assertFalse(shownOn(R.string.setting_save_orig));
        assertTrue(disabled(R.string.setting_save_orig));
    }

    @Test
    public void continuousShotTurnsOnAndLocksAutoSave() {
        // Continuous shot forces auto-save on and locks its row. The reload then shows that
        // auto-save was stored, not only set in memory.
        tap(R.string.setting_con_shot);

        assertTrue(AppConfig.IsConShot);
        assertTrue(AppConfig.IsAutoSave);
        assertTrue(prefs().getBoolean("isConShot", false));
        assertTrue(shownOn(R.string.setting_auto_save));
        assertTrue(disabled(R.string.setting_auto_save));
        restartConfig();
        assertTrue(AppConfig.IsAutoSave);

        // Turning continuous shot off unlocks the auto-save row but leaves auto-save on.
        tap(R.string.setting_con_shot);
        assertFalse(AppConfig.IsConShot);
        assertFalse(disabled(R.string.setting_auto_save));
        assertTrue(AppConfig.IsAutoSave);
    }

    @Test
    public void geoTagAsksForLocationFirstAndTurnsOnOnceGranted() {
        // With the network provider enabled, the first tap only asks for coarse location through
        // the listener, with the expected code 9, and leaves geo-tag off.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tap(R.string.setting_geo_tag);

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, activity.requested);
        assertEquals(9, activity.requestCode);
        assertFalse(AppConfig.isGeoTag);

        // Granting in the shadow and reporting the result to the fragment with the same code lets
        // the second tap turn geo-tag on and store it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.settingFragment.onPermissionResult(9, true);
        tap(R.string.setting_geo_tag);
        assertTrue(AppConfig.isGeoTag);
        assertTrue(prefs().getBoolean("isGeoTag", false));
    }

    @Test
    public void geoTagTurnsOffWhileLocationIsNotAllowed() {
        // turned on before the permission was taken back
        AppConfig.isGeoTag = true;
        // reloadSettings makes the sheet show the forced value. No permission is granted here, so
        // the tap turns geo-tag off without a new request, leaving requested null.
        activity.settingFragment.reloadSettings();
        tap(R.string.setting_geo_tag);
        assertNull(activity.requested);
        assertFalse(AppConfig.isGeoTag);
    }

    @Test
    public void customFolderComesFromThePickerAndTheDefaultOptionRestoresTheDefault() {
        // The custom row starts a folder picker for a result, ACTION_OPEN_DOCUMENT_TREE with the
        // expected code 2488, rather than changing the path itself.
        tap(R.string.setting_save_path_custom);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2488, picker.requestCode);

        // The chosen path arrives through the host's relay; the custom row then shows as checked,
        // with the path as its hint.
        activity.onSavePathSelected("/sdcard/DCIM/Chosen");
        assertTrue(checked(R.string.setting_save_path_custom));
        assertFalse(checked(R.string.setting_save_path_default));
        assertEquals("/sdcard/DCIM/Chosen",
                ((TextView) row(R.string.setting_save_path_custom).findViewById(R.id.tv_setting_item_hint)).getText().toString());

        // The default option writes the default folder to AppConfig and to imageSavePath. The null
        // result shows it started no picker.
        tap(R.string.setting_save_path_default);
        assertEquals(AppConfig.defaultSavePath, AppConfig.savePath);
        assertEquals(AppConfig.defaultSavePath, prefs().getString("imageSavePath", null));
        assertTrue(checked(R.string.setting_save_path_default));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void folderChosenWhileTheSheetIsClosedShowsWhenItOpensAgain() {
        // A down and up at 1,1 on the close button, then a second of looper time, take the sheet's
        // list out of the view tree.
        View close = activity.findViewById(R.id.btn_close);
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.lv_navigation));

        // The path is set while the fragment has no views. Reopening the same instance must still
        // show the custom option checked, and list is fetched again because the old view is gone.
        activity.onSavePathSelected("/sdcard/DCIM/Moved");
        activity.showSheet();
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.findViewById(R.id.lv_navigation);
        assertTrue(checked(R.string.setting_save_path_custom));
    }
}
