/*
 * Offers the same helpers as DisplayHelper under the settings page's names, through its own
 * application-context instance.
 */
package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.DimenRes;
import android.widget.TextView;

/**
 * The settings page's names for DisplayHelper.
 */
public class ScaleHelper extends DisplayHelper {

    private static ScaleHelper instance;

    private ScaleHelper(Context context) {
        super(context);
    }

    /**
     * Returns a ScaleHelper object that is distinct from DisplayHelper.getInstance's.
     */
    public static ScaleHelper getInstance(Context context) {
        if (instance == null)
            instance = new ScaleHelper(context.getApplicationContext());
        return instance;
    }

    public void applyTextSize(Typeface target, @DimenRes int dimenId, TextView... textView) {
        applyTypeface(target, dimenId, textView);
    }

    public float getScaledDimension(@DimenRes int dimenId) {
        return getDimension(dimenId);
    }
}
