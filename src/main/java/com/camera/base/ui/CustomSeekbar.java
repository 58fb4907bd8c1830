/*
 * Draws a thin horizontal bar with a thumb on top of StartPointSeekBar's value handling. The bar
 * has two parts. rangeRect runs from the screen position of value 0 to the thumb and is painted
 * with rangePaint. backgroundRect runs from the thumb to the right edge, less rightPadding, and is
 * painted with backgroundPaint. setThumb supplies the thumb and derives its sizes, onSizeChanged
 * fixes the bar's vertical band, and every value change recomputes both rects through updateRects.
 * onDraw then paints the background, the range, the ticks and the thumb, in that order.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.ViewGroup;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.log.Logger;

public class CustomSeekbar extends StartPointSeekBar {

    /**
     * Stays null until setThumb receives a non-null drawable, and drawThumb and getThumb rely on
     * it.
     */
    protected Drawable thumbDrawable;

    protected float barThickness;
    protected RectF backgroundRect; //배경 사각형
    protected RectF rangeRect; //선택한 영역 사각형
    protected Paint backgroundPaint; //배경색
    protected Paint rangePaint; //선택한 영역색
    protected float thumbHalfWidth;
    protected float rightPadding; //오른쪽 끝에서 빈 영역, 픽셀단위 크기

    public CustomSeekbar(Context context) {
        super(context);
        initPaints();
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Each constructor calls this only after the superclass constructor returns, so any overridden
     * setter reached earlier finds null paints and rects; that is why those setters check for
     * null.
     */
    protected void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(DEFAULT_BACKGROUND_COLOR);

        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setColor(DEFAULT_RANGE_COLOR);

        backgroundRect = new RectF();
        rangeRect = new RectF();
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        if (backgroundPaint != null)
            backgroundPaint.setColor(color);
    }

    public void setRangeColor(@ColorInt int color) {
        if (rangePaint != null)
            rangePaint.setColor(color);
    }

    @Override
    public void setThumb(Drawable d) {
        if (d != null) {
            thumbDrawable = d;
            // A 40 px thumb gives 20 px for both thumbHalfWidth and rightPadding.
            thumbHalfWidth = thumbDrawable.getIntrinsicWidth() * 0.5f;
            rightPadding = thumbHalfWidth;
            // onSizeChanged reads barThickness, so until setThumb has run the bar's band has zero
            // height.
            barThickness = DisplayHelper.getInstance(getContext()).convertJpDpToPx(1);
            updateLayoutHeight();
            updateRects();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The band is centred vertically, e.g. a height of 60 and a thickness of 3 give top 28.5
        // and bottom 31.5.
        rangeRect.top = backgroundRect.top   = (getHeight() - barThickness) * 0.5f;
        rangeRect.bottom = backgroundRect.bottom = (getHeight() + barThickness) * 0.5f;

        updateRects();
    }

    @Override
    protected void setNormalizedValue(double value) {
        // Both rects follow the thumb position, so each value change must recompute them or the
        // bar would lag behind the thumb.
        super.setNormalizedValue(value);
        updateRects();
    }

    @Override
    public void setValue(double value, boolean trigger) {
        super.setValue(value, trigger);
        updateRects();
    }

    public void setFontSize(float size){
        if(rangePaint!=null)
            rangePaint.setTextSize(size);
    }

    public void updateLayoutHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null && thumbDrawable != null) {
            // Reserves room for the thumb plus one line of text, e.g. a 48 px thumb and a 40 px
            // text size give a height of 88.
            params.height = (int) (thumbDrawable.getIntrinsicHeight() + rangePaint.getTextSize());
            setLayoutParams(params);
        }
    }

    public void updateRects() {
        // For example, a width of 500, a rightPadding of 20 and a thumb at x 300 give a background
        // of 300..480.
        final float thumbXPos = normalizedToScreen(getNormalizedThumbValue());

        if(backgroundRect != null) {
            backgroundRect.left = thumbXPos;
            backgroundRect.right = getWidth() - rightPadding;
            // If the thumb lies past the padded right edge, for instance at 490 with a right edge
            // of 480, left is clamped to 480 and the rect has zero width.
            if ((backgroundRect.right - backgroundRect.left) < 0) {
                backgroundRect.left = backgroundRect.right;
            }
        }

        if(rangeRect != null) {
            // The range starts at the screen position of value 0. With 0 at x 100 and the thumb at
            // 300 it spans 100..300, and with the thumb at 50 it collapses to 50..50, so it shows
            // only to the right of zero.
            rangeRect.left = normalizedToScreen(valueToNormalized(0));
            rangeRect.right = thumbXPos;
            if ((rangeRect.right - rangeRect.left) < 0) {
                rangeRect.left = rangeRect.right;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If no thumb was set, drawThumb throws on the null drawable; the catch logs it, and the
        // bar parts drawn before it stay on the canvas.
        try {
            canvas.drawRect(backgroundRect, backgroundPaint);
            canvas.drawRect(rangeRect, rangePaint);
            drawTicks(canvas);
            drawThumb(normalizedToScreen(getNormalizedThumbValue()), canvas);
        } catch (Exception e) {
            Logger.error("DEV","Exception e : " + e.toString());
            e.printStackTrace();

        }

    }

    public Drawable getThumb() {
        return thumbDrawable;
    }

    protected void drawThumb(float screenCoord, Canvas canvas) {
        // The thumb is centred on screenCoord at the top of the view, e.g. x 150 with a 40 px
        // thumb gives bounds 130..170.
        thumbDrawable.setBounds(
                (int) (screenCoord - thumbHalfWidth),
                0,
                (int) (thumbDrawable.getIntrinsicWidth() + screenCoord - thumbHalfWidth),
                thumbDrawable.getIntrinsicHeight()
        );
        thumbDrawable.draw(canvas);
    }

    /**
     * Subclasses draw markers here, between the bar and the thumb.
     */
    protected void drawTicks(Canvas canvas) { }

    /**
     * SRC_ATOP tints only the thumb's opaque pixels, so its shape is kept while the range takes
     * the same colour.
     */
    public void setUpdateColor(int color) {
        if(thumbDrawable!=null)
            thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if(rangeRect!=null)
            rangePaint.setColor(color);
        invalidate();
    }

    public void setThumbColorFilter(int color) {
        if(thumbDrawable!=null)
            thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }
}
