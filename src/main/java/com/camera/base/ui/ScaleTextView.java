/*
 * Makes a TextView act as a press button by scaling itself to 1.1 on touch-down and back to 1.0 on
 * a release, a cancel or a move outside the view. Its own listener field replaces the usual click
 * handling, firing only for a release inside the view's bounds.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ScaleTextView extends TextView {

    /**
     * Local rectangle (0,0,width,height) refreshed in onSizeChanged; right and bottom are
     * exclusive, so a release exactly at the right edge gives no click.
     */
    private final Rect bounds = new Rect();

    private final float targetScale = 1.1f;
    private final float defaultScale = 1.0f;

    private boolean buttonEnabled;

    private OnClickListener onClickListener;

    public ScaleTextView(Context context) {
        super(context);
        buttonEnabled = true;
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonEnabled = true;
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Also returned when disabled, so the touch is consumed with no scaling and no click.
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        // Stored here rather than in the superclass, so the ACTION_UP branch is the only place
        // clicks fire.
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
