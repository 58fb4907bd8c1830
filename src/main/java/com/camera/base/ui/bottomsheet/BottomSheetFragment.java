package com.camera.base.ui.bottomsheet;

import android.support.design.widget.BottomSheetDialogFragment;

/**
 * A fragment shown as a sheet that slides up from the bottom of the screen.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    public void closeSheet() {
        dismissAllowingStateLoss();
    }
}
