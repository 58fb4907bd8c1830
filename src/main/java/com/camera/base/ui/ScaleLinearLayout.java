/*
 * Makes a LinearLayout act as a press button by scaling each direct child: 1.1 on touch-down, back
 * to 1.0 on a release, a cancel or a move that leaves the view. Events are also observed during
 * interception, so the effect can run while a child receives the touch, and the click listener
 * fires only for a release within the layout's bounds.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ScaleLinearLayout extends LinearLayout {

    /**
     * Local rectangle (0,0,width,height) set in onSizeChanged; right and bottom are exclusive, so
     * a release at x equal to the width counts as outside and gives no click.
     */
    private final Rect bounds = new Rect();

    private final float targetScale = 1.1f;
    private final float defaultScale = 1.0f;

    /**
     * When true, interception no longer feeds events into onTouchEvent, so scaling happens only
     * when the layout itself handles the touch.
     */
    private boolean blockInterceptEvent;
    private boolean buttonEnabled;

    private OnClickListener onClickListener;

    public ScaleLinearLayout(Context context) {
        super(context);
        buttonEnabled = true;
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonEnabled = true;
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buttonEnabled = true;
    }

    public void setBlockInterceptEvent(boolean blockInterceptEvent) {
        this.blockInterceptEvent = blockInterceptEvent;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds.set(0, 0, w, h);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The result is discarded, so observing never takes the event from a child; LinearLayout
        // still decides interception.
        if(!blockInterceptEvent) onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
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
                    // Returning true claims the gesture so later move and up events can reach this
                    // view.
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
        // Also returned when disabled, consuming the touch without any scaling or click.
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        // Not passed to the superclass, so the ACTION_UP branch is the only place the click fires.
        this.onClickListener = l;
    }

    private void scaleUp()
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(targetScale);
            child.setScaleY(targetScale);
        }
    }

    private void scaleDown()
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(defaultScale);
            child.setScaleY(defaultScale);
        }
    }

    public void setButtonEnabled(boolean enabled)
    {
        this.buttonEnabled = enabled;
    }


}
