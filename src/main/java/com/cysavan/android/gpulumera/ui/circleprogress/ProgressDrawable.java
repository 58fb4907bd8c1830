/*
 * Draws one round-capped arc stroked with a sweep-gradient shader, animated as an indeterminate
 * spinner. The inner ProgressAnimator runs two linear, endlessly restarting 1250 ms
 * ValueAnimators. One feeds the arc's start angle through updateCurrentProgress and the other
 * feeds its length through updateSweepProgress. onBoundsChange sizes the stroke, the arc rectangle
 * and the shader. stop() discards the animator pair and start() builds a new one.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class ProgressDrawable extends Drawable implements Animatable {
    private static final float CUSTOM_PROGRESS_STROKE_WIDTH_RATIO = 0.125f;
    private static final int CUSTOM_PROGRESS_DURATION = 1250; //ms
    private static final float CUSTOM_PROGRESS_ROTATE_ANGLE = 90f;
    /**
     * Set by the constructor and used as the minimum stroke width in onBoundsChange.
     */
    private float CUSTOM_PROGRESS_STROKE_WIDTH = 7.5f;

    private int[] mGradientColorListType = { 0xffffaeb4, 0xffffaeb4, 0xffffaeb4, 0xffffaeb4, 0xffffaeb4, 0xffffaeb4, 0xffffaeb4, 0xffffaeb4 };

    private float[] mGradientPosList = { 0.f,	0.05f,	0.2f,	0.3f,	0.415f,	0.465f,	0.9f,	1f };

    private float mCurrentValue; /* Degrees */
    private float mSweepValue; /* Degrees */

    private Paint mPaint;
    private ProgressAnimator mAnimateController = null;
    private RectF mRect = new RectF();

    public ProgressDrawable(float strokeWidth) {
        CUSTOM_PROGRESS_STROKE_WIDTH = strokeWidth;
        initAnimator();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CUSTOM_PROGRESS_STROKE_WIDTH);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void updateCurrentProgress(float SweepAngle) {
        // Subtracting 90 moves the zero point from 3 o'clock to 12 o'clock. For example, an
        // animated 360 gives 270, which is the same point as -90 (the top).
        mCurrentValue = SweepAngle - CUSTOM_PROGRESS_ROTATE_ANGLE;
        invalidateSelf();
    }

    public void updateSweepProgress(float SweepAngle) {
        // Does not invalidate, so the new length appears on the next redraw triggered by the
        // start-angle update.
        mSweepValue = SweepAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            canvas.drawArc(mRect, mCurrentValue, mSweepValue, false, mPaint);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // For example, with 100x100 bounds and a base width of 5: 100 * 0.125 = 12.5, then 12.5 -
        // (12.5 - 5) * 0.075 * 5 = 9.6875. A result below the base width is raised to the base
        // width.
        float strokeWidth = Math.min(bounds.width(), bounds.height()) * CUSTOM_PROGRESS_STROKE_WIDTH_RATIO;
        strokeWidth = strokeWidth - ( strokeWidth - CUSTOM_PROGRESS_STROKE_WIDTH ) * 0.075f * CUSTOM_PROGRESS_STROKE_WIDTH;
        if(strokeWidth < CUSTOM_PROGRESS_STROKE_WIDTH) strokeWidth = CUSTOM_PROGRESS_STROKE_WIDTH;
        mPaint.setStrokeWidth(strokeWidth);
        // Insets the arc by the whole stroke width on every side, so the stroke, which is centred
        // on the path, stays inside the bounds.
        mRect.left = bounds.left + strokeWidth;
        mRect.top = bounds.top + strokeWidth;
        mRect.right = bounds.right - strokeWidth;
        mRect.bottom = bounds.bottom - strokeWidth;

        // Set Sweep Gradient
        SweepGradient sg = new SweepGradient(
                strokeWidth + (mRect.width() < 1.f ? 1.f : mRect.width()) / 2f,
                strokeWidth + (mRect.height() < 1.f ? 1.f : mRect.height()) / 2f, mGradientColorListType, mGradientPosList);
        mPaint.setShader(sg);
    }


    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    @Override
    public void start() {
        // Needed because stop() sets the animator to null, so a start after a stop builds a fresh
        // pair.
        initAnimator();
        mAnimateController.start();
    }

    private void initAnimator() {
        if (mAnimateController == null) {
            mAnimateController = new ProgressAnimator(this);
        }
    }


    @Override
    public void stop() {
        if (mAnimateController != null) {
            mAnimateController.stop();
        }
        // Setting it to null makes isRunning() return false until start() runs again.
        mAnimateController = null;
    }

    @Override
    public boolean isRunning() {
        // Reports only the state of the start-angle animator.
        return mAnimateController != null ? mAnimateController.isRunning() : false;
    }


    private class ProgressAnimator {
        private ProgressDrawable mDrawable;

        private ValueAnimator       mProgressAnimator;
        private ValueAnimator       mSweepAnimator;

        public ProgressAnimator(ProgressDrawable drawable) { // MARK: It should not null

            mDrawable = drawable;

            // The 13 start-angle keyframes are evenly spaced in time, about 104 ms apart. The
            // angle falls from 360 to 0, moving counterclockwise, in steps of up to 70 degrees in
            // the middle of the cycle, so the arc speeds up there. The arc length stays at 20
            // degrees, widens to 160 at the ninth keyframe (about 833 ms), then shrinks back to
            // 20.
            mProgressAnimator = ValueAnimator.ofFloat(360f, 350f, 340f, 320f, 290f, 230f, 170f, 110f, 40f, 30f, 20f, 10f, 0f);
            mSweepAnimator = ValueAnimator.ofFloat(20f, 20f, 20f, 20f, 40f, 70f, 90f, 140f, 160f, 60f, 40f, 20f, 20f);

            mProgressAnimator.addUpdateListener(mMainAnimator);
            mProgressAnimator.setDuration(CUSTOM_PROGRESS_DURATION);
            mProgressAnimator.setInterpolator(new LinearInterpolator());
            mProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            mProgressAnimator.setStartDelay(0);

            mSweepAnimator.addUpdateListener(mSweepAnimatorUpdate);
            mSweepAnimator.setDuration(CUSTOM_PROGRESS_DURATION);
            mSweepAnimator.setInterpolator(new LinearInterpolator());
            mSweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mSweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            mSweepAnimator.setStartDelay(0);
        }

        public boolean isRunning() {
            return mProgressAnimator != null ? mProgressAnimator.isRunning() : false;
        }

        private void startAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }

        private void stopAnimator(ValueAnimator animator) {
            if (animator != null) {
                // end() jumps to the final keyframe, and the listeners fire once more while
                // mDrawable is still set.
                animator.end();
            }
        }

        public void start() {
            startAnimator(mProgressAnimator);
            startAnimator(mSweepAnimator);
        }

        public void stop() {
            stopAnimator(mProgressAnimator);
            stopAnimator(mSweepAnimator);

            // Clearing the fields after ending makes a second stop() skip both animators.
            mProgressAnimator = null;
            mSweepAnimator = null;
            mDrawable = null;
        }
        /**
         * Any exception while updating the start angle ends only this animator. The sweep animator
         * has its own handler.
         */
        private ValueAnimator.AnimatorUpdateListener    mMainAnimator = new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    // The animator was built with ofFloat, so the animated value is a Float.
                    float value = (Float) animation.getAnimatedValue();
                    mDrawable.updateCurrentProgress(value);
                } catch(Exception e) {
                    stopAnimator(mProgressAnimator);
                }
            }
        };
        private ValueAnimator.AnimatorUpdateListener    mSweepAnimatorUpdate = new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float value = (Float) animation.getAnimatedValue();
                    mDrawable.updateSweepProgress(value);
                } catch(Exception e) {
                    stopAnimator(mSweepAnimator);
                }
            }
        };

    }

}
