/*
 * Makes a ConstraintLayout act as a press button: a touch-down scales every direct child to 1.1,
 * and a release, a cancel or a move outside the view scales them back to 1.0. Touches are also
 * observed from onInterceptTouchEvent, so the effect can run while a child receives the touch, and
 * the click listener fires only for a release inside the view's bounds.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScaleConstraintLayout extends ConstraintLayout {

    /**
     * Local rectangle (0,0,width,height) refreshed in onSizeChanged; right and bottom are
     * exclusive, so in a 200x100 view the point (199,99) is inside and (200,50) is not.
     */
    private final Rect bounds = new Rect();

    private final float targetScale = 1.1f;
    private final float defaultScale = 1.0f;

    /**
     * When true, events are no longer observed during interception, so scaling happens only when
     * this layout handles the touch itself.
     */
    private boolean blockInterceptEvent;
    private boolean buttonEnabled;

    private OnClickListener onClickListener;

    public ScaleConstraintLayout(Context context) {
        this(context, null);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The result of onTouchEvent is ignored, so observing an event never takes it from a
        // child; interception stays as ConstraintLayout decides.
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
                    // Returning true claims the gesture, so this view can receive the following
                    // move and up events.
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

        // Kept here instead of being passed to the superclass, so clicks come only from the
        // ACTION_UP branch above.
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
