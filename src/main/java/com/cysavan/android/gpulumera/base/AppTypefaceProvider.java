/*
 * BaseFragment subclass whose only change is returning AppFonts.defaultTypeface from
 * getDialogTypeface, so every subclass gets the same dialog typeface.
 */
package com.cysavan.android.gpulumera.base;

import android.graphics.Typeface;

import com.camera.base.fragment.BaseFragment;
import com.cysavan.android.gpulumera.common.AppFonts;

public class AppTypefaceProvider extends BaseFragment {

    @Override
    protected Typeface getDialogTypeface() {
        return AppFonts.defaultTypeface;
    }
}
