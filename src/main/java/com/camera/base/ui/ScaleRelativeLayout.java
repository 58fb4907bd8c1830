/*
 * Makes a RelativeLayout act as a press button: a touch-down scales either the layout itself or
 * each direct child to 1.1, and a release, a cancel or a move outside the view returns them to
 * 1.0. scaleTarget chooses which, and it is read again on each scale step. Events are also
 * observed during interception, so the effect can run while a child receives the touch, and the
 * click listener fires only for a release inside the bounds.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ScaleRelativeLayout extends RelativeLayout {

    /**
     * Local rectangle (0,0,width,height) set in onSizeChanged; right and bottom are exclusive, so
     * in a 300x80 layout (299,79) is inside and (300,40) is not.
     */
    private final Rect bounds = new Rect();

    private final float targetScale = 1.1f;
    private final float defaultScale = 1.0f;

    /**
     * When true, interception stops feeding events into onTouchEvent, so scaling happens only when
     * this layout handles the touch itself.
     */
    private boolean blockInterceptEvent;
    private boolean buttonEnabled;

    /**
     * Public and also set through setScaleTarget; CHILD is the default.
     */
    public ScaleTarget scaleTarget = ScaleTarget.CHILD;

    private OnClickListener onClickListener;

    public ScaleRelativeLayout(Context context) {
        super(context);
        buttonEnabled = true;
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonEnabled = true;
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The result is discarded, so observing never takes the event from a child; RelativeLayout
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
                    // Returning true claims the gesture, so later move and up events can reach
                    // this view.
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
        // Also returned when disabled, consuming the touch without scaling or a click.
        return true;
    }

    public void setScaleTarget(ScaleTarget target) {
        scaleTarget = target;
    }

    /**
     * CHILD scales each direct child and leaves the layout's own scale alone; THIS scales the
     * layout, and with it everything it draws.
     */
    public enum ScaleTarget {
        CHILD, THIS
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Not passed to the superclass, so clicks come only from the ACTION_UP branch.
        this.onClickListener = l;
    }

    private void scaleUp()
    {
        switch (scaleTarget) {
            case THIS:
                setScaleX(targetScale);
                setScaleY(targetScale);
                break;
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(targetScale);
                    child.setScaleY(targetScale);
                }
                break;
        }
    }

    private void scaleDown()
    {
        switch (scaleTarget) {
            case THIS:
                setScaleX(defaultScale);
                setScaleY(defaultScale);
                break;
            case CHILD:
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setScaleX(defaultScale);
                    child.setScaleY(defaultScale);
                }
                break;
        }
    }

    public void setButtonEnabled(boolean enabled)
    {
        this.buttonEnabled = enabled;
    }


}
