/*
 * Makes an ImageView act as a press button by scaling itself: a touch-down sets both scales to
 * targetScale, and a release, a cancel or a move outside the view sets them to defaultScale.
 * Callers can change both values, and the click listener runs only for a release inside the view.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    /**
     * Local rectangle (0,0,width,height) refreshed in onSizeChanged; event coordinates are also
     * local, so contains tells whether the finger is over the view.
     */
    private final Rect bounds = new Rect();

    private float targetScale = 1.1f;
    private float defaultScale = 1.0f;

    private boolean buttonEnabled;

    private OnClickListener onClickListener;

    public ScaleImageView(Context context) {
        super(context);
        buttonEnabled = true;
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonEnabled = true;
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buttonEnabled = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds.set(0, 0, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled() && buttonEnabled)
        {
            boolean valid = bounds.contains((int)event.getX(), (int)event.getY());
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    scaleUp();
                    // Returns at once to claim the gesture; a down needs no bounds check.
                    return true;
                case MotionEvent.ACTION_UP:
                    scaleDown();
                    if(valid && onClickListener != null) onClickListener.onClick(this);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    scaleDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!valid) scaleDown();
                    break;
            }
        }
        // Returned even when disabled, so the touch is consumed without scaling or a click.
        return true;
    }

    public void setDefaultScale(float defaultScale) {
        // Applied at the next scaleDown; until then the view keeps whatever scale it already has.
        this.defaultScale = defaultScale;
    }

    public void setTargetScale(float scale) {
        this.targetScale = scale;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        // Stored here and not given to the superclass, so clicks come only from onTouchEvent.
        this.onClickListener = l;
    }

    private void scaleUp()
    {
        setScaleX(targetScale);
        setScaleY(targetScale);
    }

    private void scaleDown()
    {
        setScaleX(defaultScale);
        setScaleY(defaultScale);
    }

    public void setButtonEnabled(boolean enabled)
    {
        this.buttonEnabled = enabled;
    }


}
