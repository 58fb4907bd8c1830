/*
 * Draws the seek bar as two horizontal bars centred vertically: a light grey background track
 * across the full width, and a value bar in a settable color. The value bar runs from the screen
 * position of value 0 to the thumb. The value bar's horizontal span is recomputed whenever the
 * value, the normalized value or the size changes, and onMeasure sets both rectangles from the
 * spec sizes. setPush switches between two bar thicknesses loaded from dimensions.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.cysavan.android.gpulumera.R;

public class FilterSeekBar extends com.camera.base.ui.StartPointSeekBar {
	private Paint mBackgroundPaint;
	private Paint mValuePaint;

	private RectF mRect;
	private RectF mRectSel;

	/**
	 * mHeight comes from di_seekbar_height_sel and is drawn while push is on; mSelectedHeight
	 * comes from di_seekbar_height and is drawn while push is off.
	 */
	private float mHeight;
	private float mSelectedHeight;

	private boolean mIsPush = true;

	public FilterSeekBar(Context context) {
		super(context);
		init(context);
	}

	public FilterSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FilterSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (context != null) {
			try {
				// If this lookup fails, both heights stay 0 and the bars are drawn with no
				// thickness.
				mSelectedHeight = context.getResources().getDimension(R.dimen.di_seekbar_height);
				mHeight = context.getResources().getDimension(R.dimen.di_seekbar_height_sel);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mBackgroundPaint = new Paint();
			mBackgroundPaint.setColor(0xffe7e9e8);
			mValuePaint = new Paint();

			mRect = new RectF();
			mRectSel = new RectF();
		}
	}

	/**
	 * Sets mRect to the whole view but gives mRectSel only its vertical extent; calcRect supplies
	 * its left and right edges.
	 */
	public void setRect(int w, int h) {
		if(mRect != null) 
			mRect.set(0, 0, w, h);
		if(mRectSel != null) {
			mRectSel.top = 0;
			mRectSel.bottom = h;
		}
	}

	/**
	 * map a normalized value to a screen x coordinate
	 */
	@Override
	protected float normalizedToScreen(double normalizedCoord) {
		// Scales the width minus 2 by the normalized value. For example, a width of 302 and a
		// value of 0.5 give x = 150.
		float val = (float) ((this.getWidth() - 2) * normalizedCoord);
		return val;
	}

	/**
	 * set value
	 */
	@Override
	public void setValue(double value) {
		super.setValue(value);
		calcRect();
		// The listener hears the raw value only after the bar has been recomputed, so a redraw it
		// triggers already sees the new span.
		if (listener != null) {
			listener.onProgressChanged(this, value);
		}
		this.invalidate();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calcRect();
	}

	/* (non-Javadoc)
	 * @see com.camera.base.ui.StartPointSeekBar#setNormalizedValue(double)
	 */
	@Override
	protected void setNormalizedValue(double value) {
		super.setNormalizedValue(value);
		calcRect();
	}

	private void calcRect() {
		float val = normalizedToScreen(getNormalizedThumbValue());
		if(mRectSel != null) {
			// The bar starts at the screen position of value 0. If the thumb sits left of that
			// point, the left edge collapses onto the right one and the bar has zero width, so
			// only values above zero show a bar.
			mRectSel.left = normalizedToScreen(valueToNormalized(0));
			mRectSel.right = val;
			if(mRectSel.right - mRectSel.left < 0)
				mRectSel.left = mRectSel.right;
		}
	}

	public void setPaintColor(int color) {
		if(mValuePaint != null)
			mValuePaint.setColor(color);
	}

	/**
	 * Applies to both paints. A later setPaintColor replaces the value paint's alpha with the
	 * alpha of the new color.
	 */
	public void setAlpha(int alpha) {
		if(mValuePaint != null)
			mValuePaint.setAlpha(alpha);
		if(mBackgroundPaint != null)
			mBackgroundPaint.setAlpha(alpha);
	}

	public void setPush(boolean isPush) {
		this.mIsPush = isPush;
		this.invalidate();
	}

	/* (non-Javadoc)
	 * @see com.camera.base.ui.StartPointSeekBar#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(mRect != null && mRectSel != null && 
				mBackgroundPaint != null && mValuePaint != null) {
			if(mIsPush) {
				canvas.drawRect(mRect.left, mRect.centerY() - mHeight / 2f, mRect.right, mRect.centerY() + mHeight / 2f, mBackgroundPaint);
				canvas.drawRect(mRectSel.left, mRectSel.centerY() - mHeight / 2f, mRectSel.right, mRectSel.centerY() + mHeight / 2f, mValuePaint);
			} else {
				canvas.drawRect(mRect.left, mRect.centerY() - mSelectedHeight / 2f, mRect.right, mRect.centerY() + mSelectedHeight / 2f, mBackgroundPaint);
				canvas.drawRect(mRectSel.left, mRectSel.centerY() - mSelectedHeight / 2f, mRectSel.right, mRectSel.centerY() + mSelectedHeight / 2f, mValuePaint);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as they are, whatever the measure mode.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setRect(w, h);
		setMeasuredDimension(w ,h);
	}
}
