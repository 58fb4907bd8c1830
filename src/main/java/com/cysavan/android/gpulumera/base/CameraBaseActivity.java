/*
 * Base activity for the camera screens. On creation it loads preferences into the static AppConfig
 * and starts a remote-config fetch; the fetched values are written back to preferences before
 * onRemoteConfigLoaded runs. While resumed it listens for media removal and re-checks the saved
 * image path, with storageCheckPending allowing at most one storage dialog at a time. A location
 * the user picks comes either from the system tree picker, answered in onActivityResult under
 * request code 2488, or, below Lollipop except KitKat, from DirectoryChooserFragment through
 * onSelectDirectory; both store imageSavePath and call onSavePathSelected. One preferences object
 * and one editor are shared by all of these steps, and toastView is looked up again on each
 * setContentView.
 */
package com.cysavan.android.gpulumera.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.android.engine.config.AppFlags;
import com.camera.android.engine.filter.FilterManager;
import com.camera.base.BaseActivity;
import com.camera.base.animation.effect.AnimEffect;
import com.camera.base.animation.effect.AnimatorBuilder;
import com.camera.base.analytics.AnalyticsHelper;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.BaseDialog;
import com.camera.base.ui.RippleClickListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.filter.AppConfigManager;
import com.cysavan.android.gpulumera.filter.StorageHelper;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;
import com.cysavan.android.gpulumera.ui.directory.SAFFileWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shared base for the camera screens: it loads remote config, watches the chosen save location
 * while resumed and shows the in-layout toast message. Subclasses react through
 * onSavePathSelected, onImagePathChanged and onRemoteConfigLoaded, which do nothing here.
 */
public class CameraBaseActivity extends BaseActivity implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener, RippleClickListener {

    /**
     * Set in onCreate from the file named by AppConfig.prefName; the methods below still check it
     * for null before every read.
     */
    protected SharedPreferences preferences;
    /**
     * Single editor created in onCreate and reused for every write in this class; some writes
     * commit synchronously, others use apply.
     */
    protected SharedPreferences.Editor preferencesEditor;

    // 메시지 토스트 화면
    protected TextView toastView;
    /**
     * The storage dialog currently shown, if any; checkStoragePath closes an open one before
     * deciding again, and each dialog's button callbacks dismiss it through this field.
     */
    private CandyDialog storageDialog;
    /**
     * Set when checkStoragePath starts judging a non-empty saved path. It is cleared at once when
     * no dialog is needed, or later by the shown dialog's dismiss listener. While it is true,
     * further checks return immediately, so a resume during an open dialog doesn't add a second
     * one.
     */
    private boolean storageCheckPending = false;
    /**
     * Set at the end of applyRemoteConfig, which the fetch listener calls whether or not the fetch
     * succeeded.
     */
    protected boolean remoteConfigReady = false;
    /**
     * Stays -1 until a remote value is read; with -1, currentVersion < promoteUpdateVersion is
     * false for any non-negative versionCode, so no update dialog shows. It is also the value
     * stored as isLastMinimumVersion when the user opts out.
     */
    private int promoteUpdateVersion = -1;

    /**
     * Shown only below Lollipop and not on KitKat; it is also taken from onAttachFragment, and the
     * chooser callbacks dismiss it through this field.
     */
    private DirectoryChooserFragment directoryChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised first so that requestServerData, the last step of onCreate, can obtain the
        // instance it fetches from.
        AppConfigManager.getInstance(getApplicationContext()).initRemoteConfig();

        AnalyticsHelper.getInstance(getApplicationContext()).setUserProperties();

        // These global flags are reset each time any screen built on this class is created.
        AppFlags.forceFinished = false;
        AppFlags.adShortCycleChecked = false;
        Logger.setEnabled(AppConfig.isDebuggable);
        AppFonts.init(this);
        setTouchEnabled(false);
        FilterManager.getInstance().preloadFilters(this);

        // prefName must be set before the getSharedPreferences call below reads it; AppConfig.load
        // then fills the static settings from that same file.
        AppConfig.prefName = "camera_pref";

        preferences = getSharedPreferences(AppConfig.prefName, MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        AppConfig.load(preferences);

        DisplayHelper.getInstance(this)
                .setBottomDimensions(R.dimen.bottom_top, R.dimen.bottom_minimum_padding, R.drawable.camera_btn_shutter,
                        R.dimen.di_btn_camera_circle_size);
        setDialogLayouts(R.layout.dialog_permission, R.layout.dialog_permission_item);
        requestServerData();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // toastView is resolved again on every layout change and stays null when the layout has no
        // tv_toast, which turns showMessage and showMessageWithColor into no-ops.
        if ((toastView = (TextView) findViewById(R.id.tv_toast)) != null) {
            toastView.setTypeface(AppFonts.typeface);

            // The text is resized only when the display helper reports that it needs it; the
            // typeface is applied in every case.
            if (DisplayHelper.getInstance(this).needsTextResize())
                DisplayHelper.getInstance(this).resizeText(toastView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.e("remember " + getLocalClassName());

        // The receiver is registered here and unregistered in onPause, so media events reach only
        // the resumed screen; the saved path is re-checked on every resume.
        startStorageWatch();
    }

    @Override
    protected void onPause() {
        Logger.e("remember " + getLocalClassName());

        // Unregistered before super.onPause, mirroring the registration in onResume.
        unregisterStorageReceiver();

        super.onPause();
    }

    @Override
    public void finish() {
        Logger.e("button false finish");
        super.finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A chooser that the system recreated (a rotation, a restored process) is the one shown.
        if (fragment instanceof DirectoryChooserFragment)
            directoryChooser = (DirectoryChooserFragment) fragment;
    }

    @Override
    protected void onDestroy() {
        // The chooser is dismissed only when it is still attached. If it is detached, the
        // reference is kept. The activity's state is saved by now, and a recreated activity
        // shows the chooser again.
        if (directoryChooser != null) {
            if (!directoryChooser.isDetached()) {
                directoryChooser.dismissAllowingStateLoss();
                directoryChooser = null;
            }
        }

        super.onDestroy();
    }

    /**
     * The completion listener is registered with this activity, so the Task API drops it if the
     * activity stops first. When the listener fires, RemoteConfigListener activates the values and
     * calls applyRemoteConfig. If no remote-config instance exists, nothing is fetched and
     * remoteConfigReady stays false.
     */
    protected void requestServerData() {
        Logger.e("serverdata request!!!");
        FirebaseRemoteConfig remoteConfig = AppConfigManager.getInstance(this).getRemoteConfig();
        if (remoteConfig != null)
            remoteConfig.fetch().addOnCompleteListener(this, new RemoteConfigListener(this, remoteConfig));
    }

    /**
     * Each remote key is read in its own try block, so one unreadable key doesn't stop the rest.
     * Keys that fail become -1, except picQuality, which keeps its current AppConfig value, and
     * promoteUpdateVersion, which keeps its previous field value. The method then may show the
     * update dialog, stores the values, and signals subclasses.
     */
    void applyRemoteConfig(final FirebaseRemoteConfig firebaseRemoteConfig) {
            try {
                AppConfig.picQuality = (int) firebaseRemoteConfig.getLong("picQuality");
            } catch (Exception ignore) {
            }

            // forceUpdateVer is only stored in preferences below; nothing in this class acts on
            // it.
            int forceUpdateVer = -1;

            try {
                promoteUpdateVersion = (int) firebaseRemoteConfig.getLong("promoteUpdateVer");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                forceUpdateVer = (int) firebaseRemoteConfig.getLong("forceUpdateVer");
            } catch (Exception e) {
                forceUpdateVer = -1;
                e.printStackTrace();
            }

            try {
                int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                // The update dialog appears only in non-debug builds when the installed
                // versionCode is below promoteUpdateVersion, and then only if the user never opted
                // out or opted out at a lower promoted version. Example: installed 10, promoted
                // 12, stored flag false with isLastMinimumVersion 11; since 11 < 12 the dialog
                // shows again.
                if (currentVersion < promoteUpdateVersion) {
                    if (!AppConfig.isDebuggable && preferences != null) {
                        boolean isShowRecommandUpdate = preferences.getBoolean("isShowRecommandUpdate", true);

                        int isLastMinimumVersion = preferences.getInt("isLastMinimumVersion", 0);

                        if (isShowRecommandUpdate || isLastMinimumVersion < promoteUpdateVersion) {
                            showUpdateDialog();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // seriesVersion and the four vignette and light values follow the same pattern: -1 on
            // any read failure, then they are only stored in preferences and not applied here.
            int seriesVersion = -1;

            try {
                seriesVersion = (int) firebaseRemoteConfig.getLong("seriesVersion");
            } catch (Exception e) {
                seriesVersion = -1;
                e.printStackTrace();
            }

            int squareVignette = -1;

            try {
                squareVignette = (int) firebaseRemoteConfig.getLong("squareVignette");
            } catch (Exception e) {
                squareVignette = -1;
                e.printStackTrace();
            }

            int normalVignette = -1;

            try {
                normalVignette = (int) firebaseRemoteConfig.getLong("normalVignette");
            } catch (Exception e) {
                normalVignette = -1;
                e.printStackTrace();
            }

            int squareLight = -1;

            try {
                squareLight = (int) firebaseRemoteConfig.getLong("squareLight");
            } catch (Exception e) {
                squareLight = -1;
                e.printStackTrace();
            }

            int normalLight = -1;

            try {
                normalLight = (int) firebaseRemoteConfig.getLong("normalLight");
            } catch (Exception e) {
                normalLight = -1;
                e.printStackTrace();
            }

            // commit is synchronous, so these values are on disk before remoteConfigReady is set
            // and onRemoteConfigLoaded runs.
            if (preferencesEditor != null) {
                preferencesEditor.putInt("forceUpdateVer", forceUpdateVer);
                // Stored whether picQuality came from the remote value or kept the value loaded
                // from preferences.
                preferencesEditor.putInt("isPicQualityFromFirebase", AppConfig.picQuality);
                preferencesEditor.putInt("seriesVersion", seriesVersion);
                preferencesEditor.putInt("squareVignette", squareVignette);
                preferencesEditor.putInt("normalVignette", normalVignette);
                preferencesEditor.putInt("squareLight", squareLight);
                preferencesEditor.putInt("normalLight", normalLight);
                preferencesEditor.commit();
            }

        Logger.e("serverdata end ");
        // Set before the hook runs so an override already sees remoteConfigReady as true.
        remoteConfigReady = true;
        onRemoteConfigLoaded();
    }

    /**
     * Empty here; it is called once at the end of every applyRemoteConfig.
     */
    protected void onRemoteConfigLoaded() {
    }

    /**
     * Checkbox state of the update dialog; its custom row toggles it, and only the negative button
     * reads it.
     */
    private boolean dontShowAgain = false;

    /**
     * Builds an anonymous CandyDialog with the custom_dialog_update layout: onInitLayout wires the
     * checkbox row and fonts, resizeCustomResizeLayout sizes the label and the body, and the
     * callback handles the two buttons.
     */
    private void showUpdateDialog() {
        CandyDialog updateDialog = new CandyDialog(this, getString(R.string.plz_update), new BaseDialog.DialogCallback() {

            @Override
            public void onResultPositive(final BaseDialog dialog) {
                dialog.dismiss();

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens this package's store listing through a market: URI.
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(i);
            }

            @Override
            public void onResultNegative(final BaseDialog dialog) {
                // The opt-out is saved only when the box is ticked. Recording the promoted version
                // lets a later, higher promoteUpdateVersion bring the dialog back even though
                // isShowRecommandUpdate is false.
                if (preferencesEditor != null && dontShowAgain) {
                    preferencesEditor.putBoolean("isShowRecommandUpdate", false);

                    preferencesEditor.putInt("isLastMinimumVersion", promoteUpdateVersion);
                    preferencesEditor.apply();
                }
                dialog.dismiss();
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                ly_dialog_root = (ConstraintLayout) findViewById(R.id.ly_dialog_root);
                ly_dialog = (ConstraintLayout) findViewById(R.id.ly_dialog);

                // Sets the dummy_softkey view's height to the soft-key height.
                com.camera.base.display.DisplayHelper.setViewHeight(AppConfig.softKeyHeight, ly_dialog_root.findViewById(R.id.dummy_softkey));

                View dontShowAgainButton = ly_dialog.findViewById(R.id.btn_dont_show_again);
                final ImageView checkImage = (ImageView) ly_dialog.findViewById(R.id.iv_dont_show_again);

                // Both drawables are kept in final locals, so the click handler can tell the state
                // from which exact instance is currently shown.
                final Drawable ic_cb = getResources().getDrawable(R.drawable.pic_ic_cb);

                final Drawable ic_cb_sel = getResources().getDrawable(R.drawable.pic_ic_cb_sel);

                // Only the selected image gets the colour filter; the unselected one is shown as
                // loaded.
                ic_cb_sel.setColorFilter(0xFFFFAEB4, PorterDuff.Mode.SRC_ATOP);

                checkImage.setImageDrawable(ic_cb);

                dontShowAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkImage != null) {
                            // The comparison is by reference. The handler toggles between the two
                            // instances created above, and any other drawable in the view leaves
                            // both the image and dontShowAgain unchanged.
                            if (checkImage.getDrawable() == ic_cb) {
                                checkImage.setImageDrawable(ic_cb_sel);
                                dontShowAgain = true;
                                return;
                            }

                            if (checkImage.getDrawable() == ic_cb_sel) {
                                checkImage.setImageDrawable(ic_cb);
                                dontShowAgain = false;
                                return;
                            }
                        }
                    }
                });

                if (tv_title != null) {
                    DisplayHelper.getInstance(getContext())
                            .applyTypeface(AppFonts.typeface,
                                    R.dimen.custom_dialog_user_input_title_text_size,
                                    tv_title);
                }
            }

            @Override
            protected void resizeCustomResizeLayout(View customLayout) {
                TextView dontShowAgain = (TextView) customLayout.findViewById(R.id.tv_dont_show_again);

                if (mDisHelper != null) {
                    mDisHelper.applyTypeface(com.camera.base.util.AppFonts.subTypeface,
                            R.dimen.custom_dialog_rate_btn_again_text_size,
                            dontShowAgain);

                    // The label's left margin is set to 5 in the helper's scaled units, and the
                    // layout params are reassigned so the change takes effect.
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) dontShowAgain.getLayoutParams();

                    margin.leftMargin = mDisHelper.convertJpDpToPx(5);

                    dontShowAgain.setLayoutParams(margin);
                }

                if (ly_dialog != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ly_dialog.getLayoutParams();

                    // The dialog body is a quarter of the screen height; for example, 1920 px tall
                    // gives 480 px.
                    params.height = (int) (AppConfig.screenSize.y / 4.0f);

                    ly_dialog.setLayoutParams(params);
                }
            }
        };

        updateDialog.setDialogType(BaseDialog.DialogType.CUSTOM).setCustomType(CandyDialog.CustomType.CUSTOM.toString()).setLayoutView(R.layout.custom_dialog_update);

        updateDialog.show();
    }

    private void startStorageWatch() {
        // The flag guards registration, so a repeated resume never registers the receiver twice;
        // the path check itself runs every time.
        if (!storageReceiverRegistered)
            registerStorageReceiver();
        checkStoragePath();
    }

    /**
     * On Lollipop and later, the system tree picker opens, and onActivityResult answers it under
     * 2488. Below Lollipop, DirectoryChooserFragment opens, and its callbacks are
     * onSelectDirectory and onCancelChooser. On KitKat nothing opens and no callback follows.
     */
    public void chooseSavePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SAFFileWriter.getInstance(this).show(2488);
        } else {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                directoryChooser = DirectoryChooserFragment.newInstance(
                        DirectoryChooserConfig.builder()
                                .newDirectoryName("Camera")
                                .allowReadOnlyDirectory(false)
                                .allowNewDirectoryNameModification(true)
                                .build(), this);

                directoryChooser.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Decides from the saved imageSavePath and two StorageHelper flags whether to show one of
     * three dialogs. The pending flag is set before the decision. Branches that show a dialog
     * leave it set for that dialog's dismiss listener to clear; the others clear it at once. An
     * empty saved path skips all of this and leaves the flag false.
     */
    @SuppressLint("NewApi")
    private void checkStoragePath() {
        if (storageCheckPending)
            return;

        String imgSavePath = "";

        if (preferences != null)
            imgSavePath = preferences.getString("imageSavePath", "");

        // Any storage dialog still open is closed before deciding again, so storageDialog never
        // refers to two dialogs at once.
        if (storageDialog != null && storageDialog.isShowing()) {
            storageDialog.dismiss();
            storageDialog = null;
        }

        if (!imgSavePath.isEmpty()) {
            Uri savedPathUri = Uri.parse(imgSavePath);

            storageCheckPending = true;
            Logger.e("sdeek check storage " + savedPathUri);
            boolean isMemoryLow = StorageHelper.hasInternalSpace();
            boolean isMemoryZero = StorageHelper.hasExternalSpace(this);
            Logger.e("sdeek check storage2 " + isMemoryLow + " " + isMemoryZero + " " + StorageHelper.isDocumentUri(savedPathUri));

            // For document URIs the volume comes from the document id, up to its first colon; a
            // document id of primary:DCIM gives the volume primary, the device's own shared
            // storage.
            if (StorageHelper.isDocumentUri(savedPathUri)) {
                String docId = DocumentsContract.getDocumentId(savedPathUri);
                String volumeId = docId.split(":")[0];

                Logger.e("sdeek check storage3 " + volumeId);

                // Primary volume: if hasInternalSpace() is true nothing is shown; otherwise
                // hasExternalSpace() picks the no-space dialog when true and the clear-storage
                // dialog when false.
                if ("primary".equalsIgnoreCase(volumeId)) {
                    if (!isMemoryLow) {
                        if (isMemoryZero) {
                            Logger.e("sdeek check storage4 ");
                            showNoSpaceDialog();
                        } else {
                            Logger.e("sdeek check storage4-1 ");
                            showClearStorageDialog();
                        }
                    } else
                        storageCheckPending = false;
                } else {
                    // Any other volume: if hasExternalSpace() is true nothing is shown; otherwise
                    // hasInternalSpace() picks the move dialog when true and the clear-storage
                    // dialog when false.
                    if (!isMemoryZero) {
                        if (isMemoryLow) {
                            Logger.e("sdeek check storage5 ");
                            showMoveToExternalDialog();
                        } else {
                            Logger.e("sdeek check storage6 ");
                            showClearStorageDialog();
                        }
                    } else
                        storageCheckPending = false;
                }
            } else {
                // A plain path counts as external when it contains the external root as a
                // substring. A null or empty root sends every plain path to the internal branch
                // below.
                String externalPath = StorageHelper.getExternalStoragePath(this);
                if (externalPath != null && !externalPath.isEmpty() && imgSavePath.contains(externalPath)) {
                    if (!isMemoryZero) {
                        if (isMemoryLow) {
                            Logger.e("sdeek check storage7 ");
                            showMoveToExternalDialog();
                        } else {
                            Logger.e("sdeek check storage8 ");
                            showClearStorageDialog();
                        }
                    } else
                        storageCheckPending = false;
                } else {
                    // Same rule as the primary-volume branch above.
                    if (!isMemoryLow) {
                        if (isMemoryZero) {
                            Logger.e("sdeek check storage9 ");
                            showNoSpaceDialog();
                        } else {
                            Logger.e("sdeek check storage10 ");
                            showClearStorageDialog();
                        }
                    } else
                        storageCheckPending = false;
                }
            }
        }
    }

    /**
     * The positive button repeats chooseSavePath's version split to open a picker after closing
     * this dialog; the negative button only closes it.
     */
    private void showNoSpaceDialog() {
        storageDialog = new CandyDialog(CameraBaseActivity.this, "",
                "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", new BaseDialog.DialogCallback() {

            @Override
            public void onResultPositive(final BaseDialog dialog) {
                storageDialog.dismiss();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SAFFileWriter.getInstance(CameraBaseActivity.this).show(2488);
                } else {
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                        DirectoryChooserConfig directoryChooserConfig = DirectoryChooserConfig.builder()
                                .newDirectoryName("Camera")
                                .allowReadOnlyDirectory(false)
                                .allowNewDirectoryNameModification(true)
                                .build();

                        directoryChooser = DirectoryChooserFragment.newInstance(directoryChooserConfig, CameraBaseActivity.this);

                        directoryChooser.show(getSupportFragmentManager(), null);
                    }
                }
            }

            @Override
            public void onResultNegative(final BaseDialog dialog) {
                storageDialog.dismiss();

            }
        });

        // Runs on every dismissal, whether from a button, the back key or checkStoragePath, so the
        // pending flag is released however the dialog goes away.
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckPending = false;
            }
        });

        storageDialog.show();
    }

    private void showMoveToExternalDialog() {
        // The positive button returns to recentSavePath, or to AppConfig.defaultSavePath when none
        // was stored. It commits that path and reports it to subclasses before closing.
        storageDialog = new CandyDialog(CameraBaseActivity.this, "", getString(R.string.move_to_external_alert), new BaseDialog.DialogCallback() {

            @Override
            public void onResultPositive(final BaseDialog dialog) {
                if (preferences != null) {
                    AppConfig.savePath = preferences.getString("recentSavePath", AppConfig.defaultSavePath);

                    if (preferencesEditor != null) {
                        preferencesEditor.putString("imageSavePath", AppConfig.savePath);
                        preferencesEditor.commit();
                    }
                    onSavePathSelected(AppConfig.savePath);
                }
                storageDialog.dismiss();

            }

            @Override
            public void onResultNegative(final BaseDialog dialog) {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckPending = false;
            }
        });

        storageDialog.show();
    }

    private void showClearStorageDialog() {
        // Both buttons only close the dialog; its one lasting effect is releasing
        // storageCheckPending through the dismiss listener.
        storageDialog = new CandyDialog(CameraBaseActivity.this, "", getString(R.string.clear_storage_alert), new BaseDialog.DialogCallback() {

            @Override
            public void onResultPositive(final BaseDialog dialog) {
                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(final BaseDialog dialog) {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckPending = false;
            }
        });

        storageDialog.show();
    }

    /**
     * Tests a location by creating and deleting a .check file. Content URIs on Lollipop and later
     * go through SAFFileWriter; other paths use FileOutputStream. Any exception gives false, and
     * KitKat always gets false without a test.
     */
    private boolean canWriteToPath(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (path.contains("content://")) {
                try {
                    DocumentFile parentFolder = SAFFileWriter.getInstance(this).getAppDirectory(path);

                    DocumentFile file = SAFFileWriter.getInstance(this).createFile(parentFolder, ".check", "text/plain");

                    file.delete();
                } catch (Exception e) {
                    Logger.e("SAFileWriter e: " + e.getLocalizedMessage());
                    return false;
                }
            } else {
                FileOutputStream fos = null;
                try {
                    File file = new File(path, ".check");
                    fos = new FileOutputStream(file);
                    file.delete();
                } catch (Exception e) {
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                FileOutputStream fos = null;
                try {
                    File file = new File(path, ".check");
                    fos = new FileOutputStream(file);
                    file.delete();
                } catch (Exception e) {
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return false;
            }
        }

        return true;
    }


    /**
     * A new receiver is created on each registration; storageReceiverRegistered pairs each
     * register with one unregister.
     */
    private BroadcastReceiver storageReceiver = null;
    private boolean storageReceiverRegistered = false;

    private void registerStorageReceiver() {
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // On removal, bad removal or eject of any file-scheme media, a saved non-default
                // path is reset to the default in both AppConfig and preferences, and subclasses
                // are told. The check doesn't look at which volume was removed.
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {

                    if (preferences != null) {
                        String imgSavePath = preferences.getString("imageSavePath", "");
                        if (!imgSavePath.isEmpty() && !imgSavePath.equalsIgnoreCase(AppConfig.defaultSavePath)) {
                            AppConfig.savePath = AppConfig.defaultSavePath;

                            if (preferencesEditor != null) {
                                preferencesEditor.putString("imageSavePath", AppConfig.defaultSavePath);
                                preferencesEditor.apply();
                            }

                            onImagePathChanged();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("file");

        registerReceiver(storageReceiver, intentFilter);
        storageReceiverRegistered = true;
    }

    private void unregisterStorageReceiver() {
        if (storageReceiverRegistered) {
            unregisterReceiver(storageReceiver);
            storageReceiverRegistered = false;
        }
    }

    /**
     * Empty hook, called after a media event has reset the saved path to the default.
     */
    protected void onImagePathChanged() {

    }

    /**
     * Handles only request 2488. On a successful pick it keeps persistent access to the tree, maps
     * it to a stored location, tests it, and re-checks storage. On cancel it may fall back to the
     * default path. onSavePathSelected runs only for a writable pick or a cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 2488) {
            if (resultCode == Activity.RESULT_OK) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Logger.e("sdeek 1");

                    try {
                        Uri treeUri = resultData.getData();

                        // Failures in granting or taking the permission are logged, and the flow
                        // continues to handleResult below.
                        CameraBaseActivity.this.grantUriPermission(CameraBaseActivity.this.getPackageName(), treeUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                        // Only the read and write bits of the result's flags are passed on, the
                        // form that takePersistableUriPermission accepts.
                        final int takeFlags = resultData.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        CameraBaseActivity.this.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    } catch (Exception e) {
                        Logger.e("jayden e : " + e.getLocalizedMessage());
                    }


                    Uri treeUri = SAFFileWriter.getInstance(CameraBaseActivity.this).handleResult(requestCode, resultCode, resultData);

                    if (treeUri != null && StorageHelper.isDocumentUri(treeUri)) {

                        String docId = DocumentsContract.getDocumentId(treeUri);
                        String volumeId = docId.split(":")[0];
                        String savePath = StorageHelper.getPathFromUri(CameraBaseActivity.this, treeUri);

                        String realPath = treeUri.toString();

                        if ("primary".equalsIgnoreCase(volumeId)) {
                            realPath = savePath;
                        }

                        if (canWriteToPath(realPath)) {
                            Logger.e("sdeek 8 " + savePath + " / " + realPath);

                            AppConfig.savePath = realPath;

                            if (preferencesEditor != null) {
                                preferencesEditor.putString("imageSavePath", realPath);
                                preferencesEditor.commit();
                            }

                            // recentSavePath remembers the last location that isExternalPath
                            // rejects; showMoveToExternalDialog falls back to it.
                            if (!StorageHelper.isExternalPath(this, realPath)) {
                                if (preferencesEditor != null) {
                                    preferencesEditor.putString("recentSavePath", realPath);
                                    preferencesEditor.commit();
                                }
                            }

                            onSavePathSelected(savePath);
                        } else {
                            showMessage("해당 경로는 이용할 수 없습니다.", 700, false);
                        }

                        // The new location is checked at once, so a storage dialog may follow
                        // directly after the pick.
                        checkStoragePath();
                    }
                }
            } else {
                // On cancel the default path is restored only when no non-default path is saved.
                // Example: an empty saved path sets the default; a saved SD-card URI leaves
                // AppConfig.savePath unchanged.
                boolean activateRecentSavePath = true;

                if (preferences != null) {
                    String imgSavePath = preferences.getString("imageSavePath", "");

                    if (!imgSavePath.isEmpty() && !imgSavePath.equalsIgnoreCase(AppConfig.defaultSavePath))
                        activateRecentSavePath = false;
                }

                if (activateRecentSavePath)
                    AppConfig.savePath = AppConfig.defaultSavePath;

                onSavePathSelected(AppConfig.savePath);
            }
        }
    }

    /**
     * Empty hook; it receives null when the directory chooser is cancelled or closed.
     */
    public void onSavePathSelected(String path) {

    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // The chooser is dismissed through directoryChooser, which was set when this activity
        // showed the chooser or it was reattached. The choice is saved with apply rather than
        // commit.
        if (null != path) {

            AppConfig.savePath = path;

            directoryChooser.dismiss();

            if (preferencesEditor != null) {
                preferencesEditor.putString("imageSavePath", path);
                preferencesEditor.apply();
            }

            onSavePathSelected(AppConfig.savePath);
        }
    }

    @Override
    public void onCancelChooser() {
        // Cancelling closes the chooser and reports null, leaving AppConfig.savePath and
        // preferences as they were.
        directoryChooser.dismiss();

        onSavePathSelected(null);
    }

    @Override
    public void CancelListener() {
        // Same handling as onCancelChooser.
        directoryChooser.dismiss();

        onSavePathSelected(null);
    }

    @Override
    public void LoadingListener() {

    }

    @Override
    protected Typeface getDialogTypeface() {
        return AppFonts.typeface;
    }

    /*---------------------------------
     * Message Toast
     *---------------------------------*/
    public void showMessage(final String message, final int duration, final boolean risk) {
        // risk selects one of two background colours, and the message goes to
        // showMessageWithColor; any exception from it is swallowed.
        if (toastView != null) {
            int bgColor = risk ? 0xCCFFAEB4 : 0xCCFF2222;

            if (bgColor != 0xFFFFFFFF) {
                try {
                    showMessageWithColor(message, duration, bgColor);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The text and colour change at once, but the fade-in starts only when the view isn't already
     * visible, so a message shown during another just replaces the text. A non-negative duration
     * schedules a fade-out after that delay and then hides the view; a negative one leaves the
     * message up. Example: showMessage with 700 gives a 400 fade-in, a 700 wait and a 500
     * fade-out.
     */
    public void showMessageWithColor(final String message, final int duration, @ColorInt final int bgColor) {
        if (toastView != null) {
            try {
                toastView.setText(message);
                toastView.setBackgroundColor(bgColor);
                if (toastView.getVisibility() != View.VISIBLE) {
                    AnimatorBuilder.with(AnimEffect.FadeIn).duration(400L).withListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(final Animator animation) {
                            // The view becomes visible when the fade-in starts, so the animation
                            // is drawn from its first frame.
                            toastView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            if (duration >= 0) {
                                AnimatorBuilder.with(AnimEffect.FadeOut).duration(500L).delay(duration).withListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(final Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(final Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(final Animator animation) {
                                        // The view is hidden only after the fade-out ends, and
                                        // only while toastView is still set.
                                        if (toastView != null)
                                            toastView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(final Animator animation) {
                                    }
                                }).playOn(toastView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation) {
                        }
                    }).playOn(toastView);
                }
            } catch (Exception ignore) {
            }
        }

    }
}
