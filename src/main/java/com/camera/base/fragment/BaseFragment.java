/*
 * Base fragment that gates clicks by lifecycle and runs a permission retry flow. Clicks from
 * onClick and onClickRipple reach onClickView only between onResume and onPause. A permission
 * result with any denial shows the short names of the denied permissions in a PermissionDialog.
 * The dialog's first listener re-requests them under the saved requestCode and its second only
 * dismisses. A full grant sets ALL_GRANTED and calls onPermissionsReady. The remove, hide and show
 * helpers commit transactions on the activity's support fragment manager, printing and swallowing
 * failures.
 */
package com.camera.base.fragment;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.camera.base.PermissionDialog;
import com.camera.base.ui.RippleClickListener;
import com.camera.base.util.AppFonts;
import com.camera.base.util.log.Logger;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements View.OnClickListener, RippleClickListener {
    /**
     * NORMAL before any result or after the dialog's second button, ALL_GRANTED after a result
     * with every permission granted, FAIL once a retry has started from the dialog.
     */
    public enum PermissionState {
        NORMAL, ALL_GRANTED, FAIL;
    }

    protected boolean viewCreated;

    private boolean clickEnabled = true;

    private boolean pendingRefresh = false;
    protected String permissions[];
    private PermissionDialog permissionDialog;
    protected ArrayList<String> deniedPermissions = new ArrayList<>();
    /**
     * Code of the last partly denied request, reused when the dialog retries.
     */
    protected int requestCode;
    protected PermissionState permissionState = PermissionState.NORMAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setClickEnabled(false); // 생명 주기때문에 초기값 false (onResume에서 true로 변경)
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.e("");
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setClickEnabled(true);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so no click is handled while the fragment is pausing.
        setClickEnabled(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void setClickEnabled(boolean b) {
        clickEnabled = b;
    }

    protected boolean getClickEnabled() {
        return clickEnabled;
    }

    /**
     * Call only while attached, since getActivity() is used here without a null check.
     */
    protected void resetWindowFlags() {
        Logger.e("remember fragment " + getActivity().getLocalClassName());
        clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void clearWindowFlags(int flag) {
        getActivity().getWindow().clearFlags(flag);
    }

    @Override
    public void onClick(View v) {
        Logger.debug("button onClick parent!!!!!!!!!! " + getClickEnabled());
        if (getClickEnabled())
            onClickView(v);
    }

    @Override
    public void onClickRipple(View v) {
        Logger.debug("button onClick parent!!!!!!!!!! " + getClickEnabled());
        if (getClickEnabled())
            onClickView(v);
    }

    protected void onClickView(View v) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        boolean allGranted = true;
        // Indexes permissions and grantResults in step, so both arrays must have the same length.
        // An empty result means the request was interrupted and is ignored.
        if (grantResults.length == 0)
            return;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                // Only the part after the last dot is kept, so "android.permission.CAMERA" is
                // listed as "CAMERA".
                missingPermissions.add(permissions[i].substring(permissions[i].lastIndexOf(".") + 1));
            }
        }

        if (allGranted) {
            handleAllGranted(requestCode);
        } else {
            // Saved so the dialog's retry can re-request under the same code.
            this.requestCode = requestCode;
            showPermissionDialog(missingPermissions);
        }
    }

    private void handleAllGranted(int requestCode) {
        // The state is set before the hook runs, so onPermissionsReady already sees ALL_GRANTED.
        permissionState = PermissionState.ALL_GRANTED;
        onPermissionsReady(requestCode);
    }

    protected void onPermissionsReady(int requestCode) {
    }

    protected void showPermissionDialog(final ArrayList<String> deniedList) {
        permissionDialog = new PermissionDialog(getActivity(), deniedList.toArray(new String[deniedList.size()]), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionState = PermissionState.FAIL;
                // The list is refilled on every retry from the currently denied set.
                deniedPermissions.clear();
                if (deniedPermissions.isEmpty()) {
                    for (int i = 0; i < deniedList.size(); i++) {
                        // Restores the prefix removed in onRequestPermissionsResult, turning
                        // "CAMERA" back into "android.permission.CAMERA".
                        deniedPermissions.add("android.permission." + deniedList.get(i));
                    }
                }

                permissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);

                if (permissionDialog != null)
                    permissionDialog.dismiss();
                // The new result returns through onRequestPermissionsResult, so a further denial
                // shows the dialog again.
                requestPermissions(permissions, requestCode);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionState = PermissionState.NORMAL;
                if (permissionDialog != null)
                    permissionDialog.dismiss();
            }
        });
        // Subclasses change the dialog font by overriding getDialogTypeface.
        permissionDialog.setTypeface(getDialogTypeface());
        permissionDialog.show();
    }

    protected Typeface getDialogTypeface() {
        return AppFonts.defaultTypeface;
    }

    public void removeFragment() {
        if( getActivity() != null && getActivity().getSupportFragmentManager() != null ) {
            try {
                // commitAllowingStateLoss schedules the removal, while hideFragment and
                // showFragment use commitNowAllowingStateLoss to apply at once.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public void hideFragment() {
        if( getActivity() != null && getActivity().getSupportFragmentManager() != null ) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public void showFragment() {
        if( getActivity() != null && getActivity().getSupportFragmentManager() != null ) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
}
