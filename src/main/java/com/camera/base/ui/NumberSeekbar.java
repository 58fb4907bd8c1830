/*
 * Extends the bar with a numeric label drawn above the thumb. It can also draw peek markers at
 * each integer value and can snap values to integers. On each recompute, updateRects builds the
 * label from getProgress() with an optional prefix and suffix, or uses zeroText at 0, then
 * measures it and finds the thumb's top, textY. onDraw draws the base bar first and then centres
 * the label on the thumb's x. drawThumb uses the textY from the most recent updateRects.
 */
package com.camera.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class NumberSeekbar extends CustomSeekbar {

    private String displayText;

    private float textWidth;
    private float textHalfSize; //폰트크기 절반
    private float textY;
    private Rect textBounds = new Rect(); //텍스트를 출력하기 위한 사각형
    private String zeroText = null;
    private String prefix = null;
    private String suffix = null;
    private boolean magnetic = false;

    private Drawable peekDrawable = null;
    public NumberSeekbar(Context context) {
        super(context);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NumberSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * CustomSeekbar's constructor calls this before this class's field initializers run, so it
     * touches only the inherited rangePaint. The 40 px size also sets the extra height that
     * updateLayoutHeight reserves.
     */
    protected void initPaints() {
        super.initPaints();
        if (rangePaint != null) {
            rangePaint.setTextSize(40);
        }
    }

    public void setFontSize(float size){
        if(rangePaint!=null)
            rangePaint.setTextSize(size);
    }

    public void setTypeface(Typeface tf) {
        if(rangePaint != null) {
            rangePaint.setTypeface(tf);
        }
    }

    @Override
    protected void setNormalizedValue(double value) { //value는 0~1사이의 정규화된 값
        // The cast truncates toward zero, so 3.7 snaps to 3 and -2.5 snaps to -2 before being
        // normalized again.
        if (magnetic)
            // normalizedToValue : 정규화된 값을 원래크기로 돌려주고, 이 값을 int화한 후 다시 정규화
            super.setNormalizedValue( valueToNormalized( (int)normalizedToValue(value) ));
        else
            super.setNormalizedValue(value);
    }

    public void setMagnetic(boolean b) {
        magnetic = b;
    }

    public void setZero(String zeroText) {
        this.zeroText = zeroText;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setPeekDrawable(Drawable d) {
        peekDrawable = d;
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    @Override
    public void updateRects() {
        super.updateRects();

        // With zeroText "Off", a progress of 0 shows "Off". Otherwise prefix "+" and suffix "%"
        // with progress 5 show "+5%".
        if( getProgress() == 0 && zeroText != null) {
            displayText = zeroText;
        }
        else {
            displayText = ( prefix == null ? "" : prefix) + getProgress() + (suffix == null ? "" : suffix);
        }

        rangePaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        textWidth = rangePaint.measureText(displayText);
        textHalfSize = rangePaint.getTextSize() / 2f;

        // The thumb's top sits thumbHalfWidth above the bar's centre, e.g. centre 30 and half
        // width 20 give 10. A thumb whose height equals its width is therefore centred on the bar.
        textY = (rangeRect.top + (rangeRect.height() / 2f)) - thumbHalfWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // The label is centred on the thumb, e.g. thumb x 150 and text width 60 start it at
            // 120. Its baseline is the bounds height plus half the text size, e.g. 29 + 20 = 49.
            canvas.drawText(displayText, normalizedToScreen(getNormalizedThumbValue()) - (textWidth / 2f),
                    textBounds.height() + textHalfSize, rangePaint);
        } catch (Exception e) {

        }
    }

    @Override
    protected void drawThumb(float screenCoord, Canvas canvas) {
        thumbDrawable.setBounds(
                (int) (screenCoord - thumbHalfWidth),
                (int) textY,
                (int) (thumbDrawable.getIntrinsicWidth() + screenCoord - thumbHalfWidth),
                (int) (textY + thumbDrawable.getIntrinsicHeight())
        );
        thumbDrawable.draw(canvas);
    }

    @Override
    protected void drawTicks(Canvas canvas) {
        if (peekDrawable != null) {
            // One marker is drawn per integer in the truncated range, e.g. a minimum of -3 and a
            // maximum of 3 draw 7 markers.
            for (int i = (int) getAbsoluteMinValue(); i <= (int) getAbsoluteMaxValue(); i++) {
                final float coord = normalizedToScreen(valueToNormalized(i));
                drawPeekAt(canvas, coord);
            }
        }
    }

    private void drawPeekAt(Canvas canvas, float screenCoord) {
        // Integer division halves the width, so a 9 px marker is offset by 4. The marker is
        // centred vertically in the view.
        peekDrawable.setBounds(
                (int) (screenCoord - peekDrawable.getIntrinsicWidth() / 2),
                (int) ((getHeight() - peekDrawable.getIntrinsicHeight()) * 0.5f),
                (int) (peekDrawable.getIntrinsicWidth() + screenCoord - peekDrawable.getIntrinsicWidth() / 2),
                (int) ((getHeight() + peekDrawable.getIntrinsicHeight()) * 0.5f)
        );
        peekDrawable.draw(canvas);
    }
}
