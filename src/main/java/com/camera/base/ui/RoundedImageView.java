/*
 * Shows an image whose drawables can get rounded corners, a border or an oval shape. Drawables set
 * through setImageDrawable, setImageBitmap, setImageResource or the background setters are passed
 * through RoundedBitmapDrawable. applyRounding then pushes the view's scale type, corner radius,
 * border width, border colors and oval flag into each RoundedBitmapDrawable it finds, descending
 * into LayerDrawable layers. Each setter for these values re-runs that push for the drawables it
 * affects, and ImageView itself is held at FIT_XY or MATRIX while the requested scale type lives
 * in this class.
 */
package com.camera.base.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.camera.base.R;
import com.camera.base.util.log.Logger;

public class RoundedImageView extends ImageView {

	/**
	 * Indexed by the integer value of the android:scaleType attribute, so the order must match
	 * that attribute's values: a value of 6 picks CENTER_CROP.
	 */
	private static final ScaleType[] scaleTypes = { ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START,
			ScaleType.FIT_CENTER, ScaleType.FIT_END, ScaleType.CENTER, ScaleType.CENTER_CROP,
			ScaleType.CENTER_INSIDE, };
	private Drawable backgroundDrawable;
	private Drawable imageDrawable;
	private int cornerRadius = 0;
	private int borderWidth = 0;
	/**
	 * Border colors by view state; the constructor and setBorderColors both fall back to black
	 * instead of storing null.
	 */
	private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
	private boolean oval = false;
	private boolean roundBackground = false;
	private int imageResId;
	/**
	 * The scale type callers asked for, which is handed to the drawables; ImageView's own scale
	 * type is set separately in setScaleType.
	 */
	private ScaleType scaleType;
	private long reservedFirstLong = 0;
	private long reservedSecondLong = 0;
	private int reservedFirstInt = 0;
	private int reservedSecondInt = 0;
	private int reservedThirdInt = 0;
	private boolean reservedFlag = false;

	public RoundedImageView(final Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public RoundedImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray = context
				.obtainStyledAttributes(attrs,
						R.styleable.RoundedImageView, defStyle, 0);
		// -1 means the attribute is absent, and then the ImageView default FIT_CENTER is used.
		final int index = typedArray.getInt(
				R.styleable.RoundedImageView_android_scaleType, -1);
		if (index >= 0) {
			setScaleType(scaleTypes[index]);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}

		// An absent size attribute comes back as -1 and, like any negative size, is clamped to 0
		// below, which gives no rounding and no border.
		cornerRadius = typedArray.getDimensionPixelSize(
				R.styleable.RoundedImageView_corner_radius, -1);
		borderWidth = typedArray
				.getDimensionPixelSize(
						R.styleable.RoundedImageView_border_width, -1);

		if (cornerRadius < 0) {
			cornerRadius = 0;
		}
		if (borderWidth < 0) {
			borderWidth = 0;
		}

		borderColors = typedArray.getColorStateList(R.styleable.RoundedImageView_border_color);
		if (borderColors == null) {
			borderColors = ColorStateList.valueOf(Color.BLACK);
		}

		roundBackground = typedArray.getBoolean(
				R.styleable.RoundedImageView_round_background, false);
		oval = typedArray.getBoolean(R.styleable.RoundedImageView_is_oval,
				false);

		// Re-applied here so any drawable already held picks up the attribute values just read.
		applyImageDrawable();
		applyBackgroundDrawable();

		// Recycled only after the last attribute read, since a TypedArray must not be used once
		// recycled.
		typedArray.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on each drawable state change, such as press or focus, so a state-dependent
		// border color can be drawn for the new state.
		invalidate();
	}

	@Override
	public ScaleType getScaleType() {
		// Returns the requested type, not the one ImageView uses internally.
		return scaleType;
	}

	@Override
	public void setScaleType(final ScaleType scaleType) {
		if (scaleType == null) {
			throw new NullPointerException();
		}
		// Setting the same type again does nothing, so no re-apply or redraw happens.
		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;

			switch (scaleType) {
			default:
			case CENTER:
			case CENTER_CROP:
			case CENTER_INSIDE:
			case FIT_CENTER:
			case FIT_START:
			case FIT_END:
			case FIT_XY:
				// Every non-matrix type makes ImageView stretch the drawable over the whole view;
				// the requested type reaches each RoundedBitmapDrawable through applyRounding
				// instead. MATRIX is passed to ImageView unchanged.
				super.setScaleType(ScaleType.FIT_XY);
				break;
			case MATRIX:
				super.setScaleType(scaleType);
				break;
			}
			applyImageDrawable();
			applyBackgroundDrawable();

			invalidate();
		}
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		// Cleared so a later setImageResource with the previously loaded id is not skipped by its
		// equality check.
		imageResId = 0;
		imageDrawable = RoundedBitmapDrawable.fromDrawable(drawable);
		applyImageDrawable();
		super.setImageDrawable(imageDrawable);
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		imageResId = 0;
		imageDrawable = RoundedBitmapDrawable.fromBitmap(bitmap);
		applyImageDrawable();
		super.setImageDrawable(imageDrawable);
	}

	@Override
	public void setImageResource(final int segmentResourceId) {
		// Repeating the current id does nothing: a second call with the same id keeps the drawable
		// already shown.
		if (imageResId != segmentResourceId) {
			imageResId = segmentResourceId;
			imageDrawable = loadResourceDrawable();
			applyImageDrawable();
			super.setImageDrawable(imageDrawable);
		}
	}

	private Drawable loadResourceDrawable() {
		Drawable drawable = null;

		final Resources resources = getResources();
		if (resources != null) {
			if (imageResId != 0) {
				try {
					drawable = resources.getDrawable(imageResId);
				} catch (final Exception e) {
					// A failed lookup leaves the drawable null and resets the id, so the same id
					// can be tried again later.
					Logger.warn("Unable to find resource: " + imageResId, e);
					imageResId = 0;
				}
			}
			// Runs even when nothing was loaded, so a null drawable reaches fromDrawable here.
			drawable = RoundedBitmapDrawable.fromDrawable(drawable);
		}
		return drawable;
	}

	@Override
	@SuppressLint("Override")
	public void setBackground(final Drawable background) {
		// Routed through setBackgroundDrawable so both setters convert and configure the
		// background the same way.
		setBackgroundDrawable(background);
	}

	private void applyImageDrawable() {
		applyRounding(imageDrawable, false);
	}

	private void applyBackgroundDrawable() {
		applyRounding(backgroundDrawable, true);
	}

	/**
	 * Backgrounds get zero corner radius and zero border unless roundBackground is set, while the
	 * oval flag applies to both: with a radius of 12 and roundBackground false, the image gets 12
	 * and the background 0. Drawables that are neither RoundedBitmapDrawable nor LayerDrawable are
	 * left unchanged.
	 */
	private void applyRounding(final Drawable drawable, final boolean isBackground) {

		if (drawable != null) {
			if (drawable instanceof RoundedBitmapDrawable) {
				((RoundedBitmapDrawable) drawable)
						.setScaleType(scaleType)
						.setCornerRadius(
								isBackground && !roundBackground ? 0f
										: cornerRadius)
						.setBorderWidth(
								isBackground && !roundBackground ? 0 : borderWidth)
						.setBorderColor(borderColors).setCircle(oval);
			} else if (drawable instanceof LayerDrawable) {
				final LayerDrawable layerDrawable = (LayerDrawable) drawable;
				// Each layer, nested LayerDrawables included, gets the same image or background
				// rules.
				for (int i = 0, layers = layerDrawable.getNumberOfLayers(); i < layers; i++) {
					applyRounding(layerDrawable.getDrawable(i), isBackground);
				}
			}
		}
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(final Drawable drawable) {
		// The converted drawable is kept before super receives it, so later setters can
		// reconfigure it.
		backgroundDrawable = RoundedBitmapDrawable.fromDrawable(drawable);
		applyBackgroundDrawable();
		super.setBackgroundDrawable(backgroundDrawable);
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(final int cornerRadius) {
		if (this.cornerRadius != cornerRadius) {
			this.cornerRadius = cornerRadius;
			applyImageDrawable();
			applyBackgroundDrawable();
		}
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(final int borderWidth) {
		if (this.borderWidth != borderWidth) {
			this.borderWidth = borderWidth;
			applyImageDrawable();
			applyBackgroundDrawable();
			invalidate();
		}
	}

	public int getBorderColor() {
		// Reports only the default color of the state list.
		return borderColors.getDefaultColor();
	}

	public void setBorderColor(final int borderColor) {
		setBorderColors(ColorStateList.valueOf(borderColor));
	}

	public ColorStateList getBorderColors() {
		return borderColors;
	}

	public void setBorderColors(final ColorStateList colors) {
		if (!borderColors.equals(colors)) {
			borderColors = (colors != null) ? colors : ColorStateList.valueOf(Color.BLACK);
			applyImageDrawable();
			applyBackgroundDrawable();
			if (borderWidth > 0) {
				invalidate();
			}
		}
	}

	public void setOval(final boolean oval) {
		this.oval = oval;
		applyImageDrawable();
		applyBackgroundDrawable();
		invalidate();
	}

	public void setRoundBackground(final boolean roundBackground) {
		if (this.roundBackground != roundBackground) {
			this.roundBackground = roundBackground;
			// Only the background is re-applied, because this flag does not change how the image
			// drawable is configured.
			applyBackgroundDrawable();
			invalidate();
		}
	}
}
