/*
 * An on/off switch view that draws a track, a frame over it and a square slider over both, placing
 * the slider by a 0 to 1 position. setChecked either animates that position toward the new end
 * over 200 ms or jumps there, and every change redraws; the slider drawable's state follows
 * checked, so a selector drawable can change its look. Drawables set after setChecked still pick
 * up the current state.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn from a track, a frame and a slider that moves to the right when checked.
 * The slider drawable gets the checked state, so a selector can tell the two apart.
 */
public class SwitchButton extends View {

    /**
     * State set given to the slider when checked; when unchecked it gets an empty set.
     */
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private Drawable frame;
    private Drawable normal;
    private Drawable slider;
    private boolean checked;
    /** 0 = slider at the left, 1 = at the right. */
    private float position;
    /**
     * At most one animation runs; each setChecked cancels the previous one.
     */
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The mask is not drawn: the track is drawn whole inside the frame.
     */
    public void setDrawableResIds(int frameId, int normalId, int maskId, int sliderId) {
        frame = ContextCompat.getDrawable(getContext(), frameId);
        normal = ContextCompat.getDrawable(getContext(), normalId);
        slider = ContextCompat.getDrawable(getContext(), sliderId);
        // The slider takes the current checked state, so calling this after setChecked still shows
        // the right look.
        slider.setState(checked ? CHECKED_STATE : new int[0]);
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    public void setCheckedNotAnimation(boolean checked) {
        setChecked(checked, false);
    }

    private void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        if (slider != null)
            slider.setState(checked ? CHECKED_STATE : new int[0]);
        if (animator != null)
            animator.cancel();
        if (animate) {
            // Starts from the current position, not from an end, so reversing mid-slide continues
            // from where the slider is.
            animator = ValueAnimator.ofFloat(position, checked ? 1f : 0f).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    position = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            // Without animation the slider jumps straight to its end.
            position = checked ? 1f : 0f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Each drawable is skipped until setDrawableResIds sets it, so nothing shows before that
        // call.
        if (normal != null) {
            normal.setBounds(0, 0, w, h);
            normal.draw(canvas);
        }
        if (frame != null) {
            frame.setBounds(0, 0, w, h);
            frame.draw(canvas);
        }
        if (slider != null) {
            // The slider is an h by h square moving over w - h pixels; for example w 100, h 40 and
            // position 0.5 put its left edge at 30.
            int left = (int) ((w - h) * position);
            slider.setBounds(left, 0, left + h, h);
            slider.draw(canvas);
        }
    }
}
