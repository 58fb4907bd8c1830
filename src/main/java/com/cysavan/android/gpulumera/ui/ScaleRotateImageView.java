package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.camera.base.ui.ScaleImageView;

/**
 * A press-to-enlarge button that its screen turns with the device (View rotation).
 */
public class ScaleRotateImageView extends ScaleImageView {

    public ScaleRotateImageView(Context context) {
        super(context);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
