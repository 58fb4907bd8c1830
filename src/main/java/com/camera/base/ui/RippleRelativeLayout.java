/*
 * Draws a circle of the ripple colour that grows from the finger while the layout is pressed, and
 * clears it on release or cancel. On press, the touch point is stored and a ValueAnimator is
 * started. Each animation frame writes rippleRadius and invalidates the view. dispatchDraw paints
 * the circle after the children, so it lies over them. A release whose point falls inside the
 * view's bounds calls the RippleClickListener.
 */
package com.camera.base.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that spreads a circle of the ripple colour from the touch point when pressed, and
 * reports a release inside it to its RippleClickListener.
 */
public class RippleRelativeLayout extends RelativeLayout {

    /**
     * Milliseconds for the radius to grow from zero to the view's diagonal.
     */
    private static final long RIPPLE_DURATION = 300;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ARGB colour. It is read on every draw, so a change made by setRippleColor shows on the next
     * frame.
     */
    private int rippleColor = 0x33000000;
    private RippleClickListener rippleClickListener;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;
    private ValueAnimator rippleAnimator;

    public RippleRelativeLayout(Context context) {
        this(context, null);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleClickListener = listener;
    }

    public void setRippleColor(@ColorInt int color) {
        rippleColor = color;
        invalidate();
    }

    public int getRippleColor() {
        return rippleColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Every action of an enabled view returns true, so the view keeps getting the rest of the
        // gesture. MOVE is not handled, so the ripple keeps growing while the finger slides.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                startRipple(event.getX(), event.getY());
                return true;
            // The circle is removed as soon as the finger lifts. The click test uses the lift
            // point, with the edges counted as inside.
            case MotionEvent.ACTION_UP:
                setPressed(false);
                endRipple();
                if (event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight()
                        && rippleClickListener != null) {
                    rippleClickListener.onClickRipple(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                endRipple();
                return true;
        }
        return true;
    }

    private void startRipple(float x, float y) {
        rippleX = x;
        rippleY = y;
        // Cancelling the earlier animator stops its update listener, so only the newest ripple
        // writes rippleRadius.
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        // The diagonal is the largest distance between two points of the view, so a circle from
        // any touch point covers the whole view. For a 300 by 400 view the radius runs to 500.
        rippleAnimator = ValueAnimator.ofFloat(0f, (float) Math.hypot(getWidth(), getHeight()));
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    private void endRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        rippleRadius = 0f;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A radius of zero, as set by endRipple, means no ripple is drawn.
        if (rippleRadius > 0f) {
            ripplePaint.setColor(rippleColor);
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
