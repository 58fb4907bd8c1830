/*
 * A horizontal seek bar with a fixed range of -100 to 100. The bar is filled from the value 0 to
 * the thumb, on either side. A value passes through three forms: the value itself, a normalized
 * position from 0 to 1 held in normalizedThumbValue, and a screen x inside a half-thumb margin at
 * each end. Touches map x back to a normalized position and report the value to the
 * OnSeekListener. setValue moves the thumb from code.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar whose range is drawn from a start point, value 0, to the thumb, so values left of the
 * start point are negative. Values run from -100 to 100; the thumb is kept as a normalized value
 * between 0 and 1.
 */
public class StartPointSeekBar extends View {

    public static final int DEFAULT_BACKGROUND_COLOR = Color.GRAY;
    public static final int DEFAULT_RANGE_COLOR = 0xff33b5e5;
    /**
     * Height in pixels, not dp, used when no thumb is set.
     */
    private static final int DEFAULT_HEIGHT = 48;

    /**
     * With these bounds, the value 0 is normalized to 0.5, so the start point sits in the middle
     * of the track.
     */
    private final double absoluteMinValue = -100;
    private final double absoluteMaxValue = 100;
    /**
     * Kept between 0 and 1 by setNormalizedValue, which every change goes through.
     */
    private double normalizedThumbValue;
    private Drawable thumb;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected OnSeekListener listener;

    public interface OnSeekListener {
        void onProgressChanged(StartPointSeekBar seekBar, double progress);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The thumb starts on the start point, so the filled range begins empty.
        normalizedThumbValue = valueToNormalized(0);
    }

    public void setOnSeekBarChangeListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void setThumb(Drawable d) {
        thumb = d;
        requestLayout();
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    public double getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public double getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public double getNormalizedThumbValue() {
        return normalizedThumbValue;
    }

    /**
     * The thumb's value rounded to a whole number.
     */
    public int getProgress() {
        // Example: a normalized value of 0.613 gives -100 + 0.613 * 200 = 22.6, which rounds to
        // 23.
        return (int) Math.round(normalizedToValue(normalizedThumbValue));
    }

    public void setValue(double value) {
        setValue(value, false);
    }

    /**
     * With trigger set, the listener hears of the new value as if the user had moved the thumb.
     */
    public void setValue(double value, boolean trigger) {
        // A value outside the range is clamped. For example, 150 normalizes to 1.25, is stored as
        // 1, and is reported as 100.
        setNormalizedValue(valueToNormalized(value));
        if (trigger && listener != null) {
            listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
        }
    }

    protected void setNormalizedValue(double value) {
        normalizedThumbValue = Math.max(0d, Math.min(1d, value));
        invalidate();
    }

    public double normalizedToValue(double normalized) {
        return absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
    }

    public double valueToNormalized(double value) {
        // An empty range would divide by zero, so the method returns 0 instead.
        if (absoluteMaxValue == absoluteMinValue) {
            return 0d;
        }
        return (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * Half a thumb is kept free at each end, so the thumb never leaves the view.
     */
    private float thumbHalfWidth() {
        Drawable d = getThumb();
        return d == null ? 0f : d.getIntrinsicWidth() * 0.5f;
    }

    /**
     * Example: with a 40-pixel-wide thumb on a 200-pixel view, the margin is 20 and the usable
     * track is 160. A normalized value of 0.5 maps to x = 100.
     */
    protected float normalizedToScreen(double normalizedCoord) {
        float padding = thumbHalfWidth();
        return (float) (padding + normalizedCoord * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float screenCoord) {
        float padding = thumbHalfWidth();
        int width = getWidth();
        // Before layout, or when the view is narrower than the thumb, there is no usable track, so
        // the method returns 0.
        if (width <= 2 * padding) {
            return 0d;
        }
        // Touches in the margins are clamped: x = 10 in the 200-pixel example gives a negative
        // value, which becomes 0.
        return Math.max(0d, Math.min(1d, (screenCoord - padding) / (width - 2 * padding)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag after it starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                // The lift position is applied first, then the code falls through to the same stop
                // handling as a cancel. A cancel leaves the thumb at the last MOVE position.
                trackTouchEvent(event);
                // falls through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        setNormalizedValue(screenToNormalized(event.getX()));
        if (listener != null) {
            listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is whatever the parent offers. Height is the thumb's own height, capped by the
        // parent's limit unless the parent leaves height open.
        int height = thumb != null ? thumb.getIntrinsicHeight() : DEFAULT_HEIGHT;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() * 0.5f;
        float thumbX = normalizedToScreen(normalizedThumbValue);
        float startX = normalizedToScreen(valueToNormalized(0));

        paint.setColor(DEFAULT_BACKGROUND_COLOR);
        // A 2-pixel background track from the thumb centre at normalized 0 to the thumb centre at
        // normalized 1.
        canvas.drawRect(normalizedToScreen(0), centerY - 1, normalizedToScreen(1), centerY + 1, paint);
        paint.setColor(DEFAULT_RANGE_COLOR);
        // min and max order the ends, so the filled bar is drawn on whichever side of the start
        // point the thumb is.
        canvas.drawRect(Math.min(startX, thumbX), centerY - 2, Math.max(startX, thumbX), centerY + 2, paint);

        if (thumb != null) {
            int halfWidth = thumb.getIntrinsicWidth() / 2;
            int halfHeight = thumb.getIntrinsicHeight() / 2;
            // Centres the thumb on its x and on the track line. Integer halves drop one pixel from
            // an odd-sized thumb.
            thumb.setBounds((int) thumbX - halfWidth, (int) centerY - halfHeight,
                    (int) thumbX + halfWidth, (int) centerY + halfHeight);
            thumb.draw(canvas);
        }
    }
}
