/*
 * Paints a bitmap through a clamped BitmapShader, clipped to a rounded rectangle or an oval, with
 * an optional stroked border around it. onBoundsChange stores the bounds, and updateDrawMatrix
 * derives strokeRect (the border outline), borderRect (the area the image fills) and the shader
 * matrix for the current ScaleType; draw only fills those shapes. The border colour comes from a
 * ColorStateList and follows the drawable state. Static helpers turn other drawables into this
 * type, recursing through LayerDrawable layers and rasterizing the rest. Only bounds changes and
 * setScaleType recompute the geometry, so set the border width before bounds are assigned.
 */
package com.camera.base.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.camera.base.util.log.Logger;

/**
 *
 * Example usage
 *  Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beach);
 *  Drawable drawable = RoundedBitmapDrawable.fromBitmap(bitmap);
 *  ((RoundedBitmapDrawable) drawable).setCornerRadius(cornerRadius);
 *  drawable.setBounds(canvas.getClipBounds());
 *  drawable.draw(canvas);
 *
  */
public class RoundedBitmapDrawable extends Drawable {
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final BitmapShader bitmapShader;
	private final int bitmapWidth;
	private final int bitmapHeight;
	/**
	 * The last bounds passed to onBoundsChange; every ScaleType is laid out against it.
	 */
	private final RectF viewBounds = new RectF();
	/**
	 * The area filled with the bitmap, which is strokeRect shrunk by borderWidth on each side.
	 */
	private final RectF borderRect = new RectF();
	private final RectF bitmapRect = new RectF();
	/**
	 * The border outline, inset at the end by half the stroke width so the centred stroke stays
	 * inside the bounds.
	 */
	private final RectF strokeRect = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private float cornerRadius = 0;
	private boolean circle = false;
	private float borderWidth = 0;
	private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

	public RoundedBitmapDrawable(Bitmap bitmap) {
		this.bitmapWidth = bitmap.getWidth();
		this.bitmapHeight = bitmap.getHeight();

		this.bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

		// CLAMP repeats the bitmap's edge pixels, so parts of borderRect that the scaled bitmap
		// does not cover show stretched edge colours.
		this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		this.bitmapShader.setLocalMatrix(this.shaderMatrix);

		this.fillPaint = new Paint();
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setShader(this.bitmapShader);

		this.strokePaint = new Paint();
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		// Uses the colour for the current state, falling back to black for a state the list does
		// not name.
		this.strokePaint.setColor(this.borderColor.getColorForState(getState(), Color.BLACK));
		this.strokePaint.setStrokeWidth(this.borderWidth);
	}


	/**
	 * Returns null for a null bitmap.
	 */
	public static Drawable fromBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			return new RoundedBitmapDrawable(bitmap);
		} else {
			return null;
		}
	}

	/**
	 * Already rounded drawables and ColorDrawables come back unchanged. A LayerDrawable has its
	 * layers replaced in place and the same object is returned. Anything else is rasterized, and
	 * it is returned unchanged when that fails, for example when it has no positive intrinsic
	 * size.
	 */
	public static Drawable fromDrawable(Drawable drawable) {
		if (drawable != null) {
			if (drawable instanceof RoundedBitmapDrawable) {
				return drawable;
			} else if (drawable instanceof ColorDrawable) {
				return drawable;
			} else if (drawable instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable) drawable;

				int num = ld.getNumberOfLayers();
				for (int i = 0; i < num; i++) {
					Drawable d = ld.getDrawable(i);
					// setDrawable(int, Drawable) exists from API 23 on; before that the layer is
					// looked up by its id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// The recursion also converts layers nested inside further LayerDrawables.
						ld.setDrawable(i, fromDrawable(d));
					} else {
						ld.setDrawableByLayerId(ld.getId(i), fromDrawable(d));
					}
				}

				return ld;
			}

			Bitmap bm = drawableToBitmap(drawable);
			if (bm != null) {
				return new RoundedBitmapDrawable(bm);
			} else {
				Logger.warn("Failed to create bitmap from drawable!");
			}
		}
		return drawable;
	}

	/**
	 * A BitmapDrawable gives back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size, which also resets that drawable's bounds to the bitmap size.
	 * It returns null when either dimension is not positive.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
			Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();

			if (!(intrinsicWidth > 0 && intrinsicHeight > 0)) {
				return null;
			}

			bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	@Override
	public boolean isStateful() {
		// Stateful only when the border colour varies by state; the fill never depends on state.
		return this.borderColor.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// A state missing from the list yields colour 0 here. It returns true only if the stroke
		// colour actually changed, which requests a redraw.
		int newColor = this.borderColor.getColorForState(state, 0);
		if (this.strokePaint.getColor() != newColor) {
			this.strokePaint.setColor(newColor);
			return true;
		} else {
			return super.onStateChange(state);
		}
	}

	private void updateDrawMatrix() {
		float scaleFactor, dx, dy;

		// Re-calculate view bounds
		this.strokeRect.set(this.viewBounds);
		this.borderRect.set(this.borderWidth, this.borderWidth, this.strokeRect.width() - this.borderWidth, this.strokeRect.height() - this.borderWidth);

		// The unscaled rects computed just above are replaced in every case below.
		switch (this.scaleType) {
			case CENTER:
				this.strokeRect.set(this.viewBounds);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);

				this.shaderMatrix.set(null);
				// No scaling; the bitmap is centered in whole pixels. For example, a 100-wide
				// borderRect and a 60-wide bitmap give dx = (int)(20 + 0.5) = 20, then offset by borderRect's left edge.
				this.shaderMatrix.setTranslate((int) (((this.borderRect.width() - this.bitmapWidth) * 0.5f) + 0.5f) + this.borderRect.left, (int) (((this.borderRect.height() - this.bitmapHeight) * 0.5f) + 0.5f) + this.borderRect.top);
				break;
			case CENTER_CROP:
				this.strokeRect.set(this.viewBounds);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);

				this.shaderMatrix.set(null);

				dx = 0;
				dy = 0;

				// Compares aspect ratios by cross-multiplying to avoid division. For example, a
				// 200x100 bitmap in a 100x100 borderRect gives 20000 > 10000, so scale = 100/100 =
				// 1 and dx = (100 - 200) / 2 = -50, which crops 50 px from each side.
				if (bitmapWidth * this.borderRect.height() > this.borderRect.width() * bitmapHeight) {
					scaleFactor = this.borderRect.height() / (float) bitmapHeight;
					dx = (this.borderRect.width() - bitmapWidth * scaleFactor) * 0.5f;
				} else {
					scaleFactor = this.borderRect.width() / (float) bitmapWidth;
					dy = (this.borderRect.height() - bitmapHeight * scaleFactor) * 0.5f;
				}

				this.shaderMatrix.setScale(scaleFactor, scaleFactor);
				this.shaderMatrix.postTranslate((int) (dx + 0.5f) + this.borderRect.left, (int) (dy + 0.5f) + this.borderRect.top);
				break;
			case CENTER_INSIDE:
				this.shaderMatrix.set(null);

				// Only shrinks, never enlarges. For example, a 200x50 bitmap in 100x50 bounds
				// gives scale = min(0.5, 1) = 0.5, so it is drawn 100x25 with dy = (int)(12.5 +
				// 0.5) = 13.
				if (bitmapWidth <= this.viewBounds.width() && bitmapHeight <= this.viewBounds.height()) {
					scaleFactor = 1.0f;
				} else {
					scaleFactor = Math.min(this.viewBounds.width() / (float) bitmapWidth, this.viewBounds.height() / (float) bitmapHeight);
				}

				dx = (int) ((this.viewBounds.width() - bitmapWidth * scaleFactor) * 0.5f + 0.5f);
				dy = (int) ((this.viewBounds.height() - bitmapHeight * scaleFactor) * 0.5f + 0.5f);

				this.shaderMatrix.setScale(scaleFactor, scaleFactor);
				this.shaderMatrix.postTranslate(dx + this.viewBounds.left, dy + this.viewBounds.top);

				// The border is fitted to where the image landed rather than to the view, and the
				// final FILL mapping squeezes the image inside that border.
				this.strokeRect.set(this.bitmapRect);
				this.shaderMatrix.mapRect(this.strokeRect);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.borderRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_CENTER:
				this.strokeRect.set(this.bitmapRect);
				// The ScaleToFit mode places the aspect-preserving bitmap rect within viewBounds,
				// and the border then hugs that rect. The same steps with END and START give
				// FIT_END and FIT_START.
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.viewBounds, Matrix.ScaleToFit.CENTER);
				this.shaderMatrix.mapRect(this.strokeRect);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.borderRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_END:
				this.strokeRect.set(this.bitmapRect);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.viewBounds, Matrix.ScaleToFit.END);
				this.shaderMatrix.mapRect(this.strokeRect);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.borderRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_START:
				this.strokeRect.set(this.bitmapRect);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.viewBounds, Matrix.ScaleToFit.START);
				this.shaderMatrix.mapRect(this.strokeRect);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.borderRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_XY:
			default:
				this.strokeRect.set(this.viewBounds);
				this.borderRect.set(this.strokeRect.left + this.borderWidth, this.strokeRect.top + this.borderWidth, this.strokeRect.right - this.borderWidth, this.strokeRect.bottom - this.borderWidth);

				this.shaderMatrix.set(null);
				// Stretches the bitmap to fill borderRect regardless of aspect ratio.
				this.shaderMatrix.setRectToRect(this.bitmapRect, this.borderRect, Matrix.ScaleToFit.FILL);
				break;
		}

		// A stroke is centred on its path, so insetting by half the width keeps its outer edge on
		// the outline. For example, borderWidth 4 insets by 2, and the stroke then covers exactly
		// the 4 px band outside borderRect.
		this.strokeRect.inset(this.borderWidth / 2.0f, this.borderWidth / 2.0f);

		// Re-applied after every recompute so the shader draws with the new matrix.
		this.bitmapShader.setLocalMatrix(this.shaderMatrix);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		this.viewBounds.set(bounds);

		updateDrawMatrix();
	}

	@Override
	public void draw(Canvas canvas) {
		// The border is stroked first and the image filled inside it. In circle mode, cornerRadius
		// is ignored and both shapes become ovals.
		if (this.circle) {
			if (this.borderWidth > 0) {
				canvas.drawOval(this.strokeRect, this.strokePaint);
				canvas.drawOval(this.borderRect, this.fillPaint);
			} else {
				canvas.drawOval(this.borderRect, this.fillPaint);
			}
		} else {
			if (this.borderWidth > 0) {
				canvas.drawRoundRect(this.strokeRect, this.cornerRadius, this.cornerRadius, this.strokePaint);
				// The inner radius is reduced by the border width so the inner corner follows the
				// outer curve. For example, a radius of 10 with border 4 gives 6, and it never
				// goes below 0.
				canvas.drawRoundRect(this.borderRect, Math.max(this.cornerRadius - this.borderWidth, 0), Math.max(this.cornerRadius - this.borderWidth, 0), this.fillPaint);
			} else {
				canvas.drawRoundRect(this.borderRect, this.cornerRadius, this.cornerRadius, this.fillPaint);
			}
		}
	}

	@Override
	public int getOpacity() {
		// Always translucent, because corners and any area outside the shape stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha and the other paint settings below change only the fill; the border stroke keeps
		// its colour.
		this.fillPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.fillPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		this.fillPaint.setDither(dither);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		this.fillPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is the source bitmap's size, which lets views size this drawable like
		// a plain bitmap.
		return bitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmapHeight;
	}

	public RoundedBitmapDrawable setCornerRadius(float cornerRadius) {
		// Read only in draw and neither recomputes nor invalidates, so the change shows on the
		// next redraw.
		this.cornerRadius = cornerRadius;
		return this;
	}

	public RoundedBitmapDrawable setBorderWidth(int borderWidth) {
		// Updates the stroke width but not strokeRect or borderRect; those keep the old width
		// until the bounds or the scale type change.
		this.borderWidth = borderWidth;
		this.strokePaint.setStrokeWidth(this.borderWidth);
		return this;
	}

	public RoundedBitmapDrawable setBorderColor(ColorStateList borderColor) {
		// null becomes a list holding colour 0, which is transparent.
		this.borderColor = borderColor != null ? borderColor : ColorStateList.valueOf(0);
		this.strokePaint.setColor(this.borderColor.getColorForState(getState(), Color.BLACK));
		return this;
	}

	public RoundedBitmapDrawable setCircle(boolean circle) {
		this.circle = circle;
		return this;
	}

	/**
	 * null counts as FIT_XY. The geometry is recomputed only when the type actually changes, and
	 * before any bounds are set it is laid out against empty viewBounds.
	 */
	public RoundedBitmapDrawable setScaleType(ImageView.ScaleType scaleType) {
		if (scaleType == null) {
			scaleType = ImageView.ScaleType.FIT_XY;
		}

		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;
			updateDrawMatrix();
		}

		return this;
	}
}
