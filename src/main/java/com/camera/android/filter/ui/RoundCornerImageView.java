/*
 * ImageView that clips its drawing to a rounded rectangle the size of the whole view. The radius
 * comes from a dimension resource, with 12 px as the fallback.
 */
package com.camera.android.filter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.camera.android.filter.R;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {
    private float cornerRadius = 12.0f;

    public RoundCornerImageView(Context context) {
        super(context);
        initRadius();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadius();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadius();
    }

    private void initRadius() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Before API 18, clipPath is not supported under hardware acceleration, so older devices
        // draw this view in a software layer.
        if (currentapiVersion < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        try {
            cornerRadius = getResources().getDimension(R.dimen.filter_down_dialog_radius);
        } catch (Exception e) {
            cornerRadius = 12.0f;
        }
    }

    /**
     * Builds a new path on each draw from the current size, so a resized view needs no extra
     * handling. The clip must come before super.onDraw for the image to be clipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()),
                cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
