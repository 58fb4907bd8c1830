/*
 * Opens an image handed over by another app through a send or edit intent and shows it in the edit
 * fragment. onCreate and onNewIntent both call readIntent, which accepts only the SEND, SENDB and
 * EDIT actions and then calls resolveImageUri. resolveImageUri writes the image location into the
 * shared AppConfig fields and clears supported for extensions other than jpg, jpeg and png. The
 * editor opens only once storage permissions under request code 13 are held, either at once in
 * requestNeededPermissions or later in onAllPermissionsGranted, and only while supported is true.
 * Back presses go to the edit fragment first, and the activity closes when the fragment does not
 * consume them.
 */
package com.cysavan.android.gpulumera.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.camera.base.BaseActivity;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.EditFragment;
import com.cysavan.android.gpulumera.util.Util;

import java.util.ArrayList;

public class OtherEditActivity extends ExternBaseActivity {

    /**
     * Created lazily by showFragment and reused after that; it stays null until the editor is
     * first opened.
     */
    protected EditFragment editFragment = null;             // edit 관련 fragment
    /**
     * Set by showFragment and cleared when back closes the editor; isEditorShown counts the editor
     * as shown while this is true, even before the fragment reports itself visible.
     */
    private boolean fragmentAttached = false;               // 프래그먼트가 붙어있을경우

    /**
     * Cleared by resolveImageUri for an unsupported extension; both permission paths check it
     * before calling openEditor.
     */
    private boolean supported = true;
    /**
     * Set by readIntent for an accepted action, and cleared when the intent carries no image or
     * the editor fails to load it; openEditor does nothing while it is false.
     */
    private boolean captureIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        // readIntent fills AppConfig.mSaveUri and the supported and captureIntent flags that
        // openEditor later reads, or closes the activity for an unknown action.
        readIntent();
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> alwaysDeniedPermissions, boolean deniedCheckNeverAskAgain) {
        super.onPermissionsDenied(requestCode, deniedPermissions, alwaysDeniedPermissions, deniedCheckNeverAskAgain);
        // Request code 13 is the storage permission request made in requestNeededPermissions;
        // denying it leaves nothing to edit, so the activity closes.
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
        // The same request code as in requestNeededPermissions; this path opens the editor when
        // the grant comes back from the permission dialog instead of already being held.
        if (requestCode == 13) {
            if (supported) {
                openEditor();
            }
        }
    }

    @Override
    protected void requestNeededPermissions() {
        super.requestNeededPermissions();
        // When both permissions are already held, the editor opens at once; otherwise the result
        // arrives later in onAllPermissionsGranted or onPermissionsDenied.
        if (requestPermissionsIfNeeded(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            if (supported) {
                openEditor();
            }
        }
    }

    /**
     * Shows the edit fragment with pager mode off and loads AppConfig.mSaveUri into it. If
     * setImage reports failure, captureIntent is cleared and the activity closes.
     */
    private void openEditor() {
        if (captureIntent) {
            // For this tag showFragment creates the fragment when it is null, so editFragment is
            // non-null on the next line.
            showFragment("frag_edit", false);
            editFragment.setPagerMode(false);
            if (editFragment.setImage(AppConfig.mSaveUri)) {
                Logger.log("success");
            } else {
                Logger.log("fail");
                captureIntent = false;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is processed only if it does not point at the picture already loaded. The
        // first group is true unless the intent is SEND or SENDB with a STREAM extra whose real
        // path equals AppConfig.mPicturePath. The second group is true unless it is EDIT with data
        // resolving to that same path. Example: an EDIT intent for the current picture makes the
        // second group false, so nothing reloads. While mPicturePath is null, both groups are
        // true.
        if (((AppConfig.mPicturePath == null) ||
                (intent == null) ||
                (intent.getExtras() == null) ||
                (intent.getAction() == null) ||
                ( !("android.intent.action.SEND".equals(intent.getAction())) &&
                        !("android.intent.action.SENDB".equals(intent.getAction())) ) ||
                (!intent.hasExtra("android.intent.extra.STREAM")) ||
                (!AppConfig.mPicturePath.equals(Util.getRealPathFromURI(this, (Uri) intent.getExtras().getParcelable("android.intent.extra.STREAM")))))
                        && ((AppConfig.mPicturePath == null) ||
                (intent == null) ||
                (intent.getData() == null) ||
                (intent.getAction() == null) ||
                (!"android.intent.action.EDIT".equals(intent.getAction())) ||
                (!AppConfig.mPicturePath.equals(Util.getRealPathFromURI(this, intent.getData()))) )) {
            // Replacing the stored intent makes readIntent and resolveImageUri, which read
            // getIntent, work on the new one.
            setIntent(intent);
            readIntent();
            requestNeededPermissions();
        }
    }

    private void readIntent() {
        String action = getIntent().getAction();
        // Any other action, or a missing one, calls finish; the log line below still runs in
        // either case.
        if ((action != null) && (
                "android.intent.action.SEND".equals(action) ||
                        "android.intent.action.SENDB".equals(action) ||
                        "android.intent.action.EDIT".equals(action))) {
            captureIntent = true;
            resolveImageUri();
        } else {
            finish();
        }

        Logger.log("mIsImageCaptureIntent action " + action + " | " + this.getIntent().hasExtra("android.intent.extra.STREAM"));
    }

    private void resolveImageUri() {
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (captureIntent) {
                // With neither extras nor data there is no image, so the intent is no longer
                // treated as a capture request; the empty Uri has no supported extension below.
                if ((extras == null) && (getIntent().getData() == null)) {
                    captureIntent = false;
                    AppConfig.mSaveUri = Uri.EMPTY;
                } else {
                    if (getIntent().getData() != null) {
                        AppConfig.mSaveUri = getIntent().getData();
                    } else {
                        AppConfig.mSaveUri = extras.getParcelable("android.intent.extra.STREAM");
                    }
                    Logger.log("C.mSaveUri pre : " + AppConfig.mSaveUri);

                    if ((AppConfig.mSaveUri != null) &&
                            !AppConfig.mSaveUri.toString().contains("file://") && !AppConfig.mSaveUri.toString().contains("file:///")) {
                        try {
                            AppConfig.mPicturePath = Util.getRealPathFromURI(this, AppConfig.mSaveUri);
                            AppConfig.mSaveUri = Uri.parse("file://" + AppConfig.mPicturePath);
                        } catch (Exception e) {
                            AppConfig.mExternalSaveUseUri = AppConfig.mSaveUri;
                            Logger.log("morgan exception : " + e.toString());
                        }
                    }

                    Logger.log("C.mSaveUri post: " + AppConfig.mSaveUri);
                }
            }

            if (AppConfig.mSaveUri != null) {
                // The extension is the text after the last dot of the path. Without a dot,
                // lastIndexOf gives -1 and the whole path is taken. Example: a path ending in
                // photo.PNG yields "PNG", which passes because the checks ignore case.
                String extension = AppConfig.mSaveUri.getPath().substring(AppConfig.mSaveUri.getPath().lastIndexOf(".") + 1);

                // For an unsupported type, supported is cleared so neither permission path opens
                // the editor, a toast names the extension, and finish runs 2000 ms later.
                if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png")) {
                    supported = false;
                    try {
                        // A failure to show the toast is only printed, so the delayed finish is
                        // still posted.
                        Toast.makeText(this, extension + " " + getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.log("fail - extension : " + extension);

                    new MessageHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000L);
                }
            }
        }
    }

    /**
     * For the "frag_edit" tag, the first call creates the EditFragment with a navFunction argument
     * and places it in R.id.ly_edit. Later calls show it again if it is hidden; other tags are
     * ignored. commitAllowingStateLoss lets the commit go ahead even after the activity state has
     * been saved.
     */
    private void showFragment(String tag, boolean doAddToBackStack) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "frag_edit":
                if (editFragment == null) {
                    editFragment = new EditFragment();
                    Bundle args = new Bundle();
                    args.putString("navFunction", getNavFunction());
                    editFragment.setArguments(args);
                    transaction.replace(R.id.ly_edit, editFragment, tag);
                    transaction.commitAllowingStateLoss();
                } else if (editFragment.isHidden()) {
                    transaction.show(editFragment);
                    transaction.commitAllowingStateLoss();
                }
                // Set even when the fragment was already visible and no transaction ran.
                fragmentAttached = true;
                break;
            default:
                break;
        }
    }

    /**
     * The value handed to the editor as its "navFunction" argument; subclasses can override it,
     * and this class passes null.
     */
    protected String getNavFunction() {
        return null;
    }

    private boolean isEditorShown() {
        return editFragment != null && (editFragment.isVisible() || fragmentAttached);
    }

    /**
     * While the editor is shown, the fragment's handleBack decides: true keeps the activity open,
     * false clears fragmentAttached and finishes. Otherwise the base class decides.
     */
    @Override
    public boolean isBackBlocked() {
        boolean isBlocked = false;

        if (isEditorShown()) {
            isBlocked = editFragment.handleBack();

            if (editFragment != null) {
                if (!isBlocked) {
                    fragmentAttached = false;
                    finish();
                }
            } else {
                fragmentAttached = false;
                finish();
            }

            return isBlocked;
        }

        if (!isBlocked) {
            isBlocked = super.isBackBlocked();
        }
        return isBlocked;
    }

}
