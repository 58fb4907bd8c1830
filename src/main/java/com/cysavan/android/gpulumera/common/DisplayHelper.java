/*
 * Gives app-specific names to the base display helper's conversions and computes the camera
 * screens' bottom bar height, storing it and the screen sizes into AppConfig. A single instance is
 * kept on the application context; most methods delegate directly to the base helper.
 * getBottomMargin is meaningful only after setBottomDimensions has run, and it is 0 before.
 */
package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * The app's names for com.camera.base.display.DisplayHelper, plus the bottom bar size the camera
 * screens lay out against.
 */
public class DisplayHelper {

    /**
     * Separate from ScaleHelper's instance, so a bottom margin set on one is not seen by the
     * other.
     */
    private static DisplayHelper instance;
    protected final com.camera.base.display.DisplayHelper helper;
    protected final Context context;
    private int bottomMargin;

    protected DisplayHelper(Context context) {
        this.context = context;
        helper = com.camera.base.display.DisplayHelper.getInstance(context);
    }

    public static DisplayHelper getInstance(Context context) {
        if (instance == null)
            instance = new DisplayHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * The bottom bar is what a 4:3 preview under the top bar leaves of the screen, but at least the
     * shutter (or its circle) with the minimum padding above and below. The screen sizes and this
     * bar (navBarHeight; softKeyHeight is the system's) go into AppConfig for the screens that lay
     * out against them.
     */
    public void setBottomDimensions(@DimenRes int dimenTop, @DimenRes int dimenMinPadding, @DrawableRes int drawableShutter, @DimenRes int dimenCircle) {
        Point size = helper.getRealSize();
        int top = (int) getDimension(dimenTop);
        int shutter = Math.max(context.getResources().getDrawable(drawableShutter).getIntrinsicHeight(), (int) getDimension(dimenCircle));
        // Multiplying before dividing keeps integer precision: width 1080 gives 1440, width 1081
        // gives 1441.
        int previewHeight = size.x * 4 / 3;

        // For example, on a 1080×2340 screen with top 150, the remainder 750 beats a 200-pixel
        // shutter plus 2×40 padding (280); on 1080×1800, the remainder 210 loses and the bar is
        // 280.
        bottomMargin = Math.max(size.y - top - previewHeight, shutter + 2 * (int) getDimension(dimenMinPadding));

        AppConfig.screenSize = size;
        AppConfig.screenHeight = size.y;
        AppConfig.softKeyHeight = helper.getBottomBarHeight();
        AppConfig.navBarHeight = bottomMargin;
        AppConfig.topBarHeight = top;
        AppConfig.previewHeight = previewHeight;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public boolean needsResize() {
        return helper.getScaled();
    }

    public boolean needsTextResize() {
        return helper.getScaled();
    }

    public boolean useDrawablePadding() {
        return helper.getScaled();
    }

    public void resizeText(TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.convertJpPxToPx(textView.getTextSize()));
    }

    public void applyFont(TextView textView) {
        textView.setTypeface(AppFonts.typeface);
        if (needsTextResize())
            resizeText(textView);
    }

    public void applyTypeface(Typeface target, @DimenRes int dimenId, TextView... textView) {
        helper.applyTypeface(target, dimenId, textView);
    }

    public void applyFont(Typeface target, @DimenRes int dimenId, TextView... textView) {
        helper.applyTypeface(target, dimenId, textView);
    }

    public void setFont(Typeface target, @DimenRes int dimenId, TextView... textView) {
        helper.applyTypeface(target, dimenId, textView);
    }

    public void setFontAndSize(Typeface target, @DimenRes int dimenId, TextView... textView) {
        helper.applyTypeface(target, dimenId, textView);
    }

    public void setTextSize(TextView textView, @DimenRes int dimenId) {
        helper.applyTextSize(textView, dimenId);
    }

    public float getDimension(@DimenRes int dimenId) {
        return helper.convertJpDpToPxFromDimenId(dimenId);
    }

    public float convertJppxToPx(float px) {
        return helper.convertJpPxToPx(px);
    }

    public int convertJppxToPxInt(int px) {
        return (int) helper.convertJpPxToPx(px);
    }

    public int convertJpDpToPx(int dp) {
        return helper.convertJpDpToPx(dp);
    }

    public int scale(int dp) {
        return helper.convertJpDpToPx(dp);
    }

    public int getSize(int dp) {
        return helper.convertJpDpToPx(dp);
    }

    public float scaleSize(float px) {
        return helper.toPixels(px);
    }

    public float toPixel(float px) {
        return helper.toPixels(px);
    }

    public int dpToPx(float dp) {
        return Math.round(helper.dpToPx(dp));
    }

    public static void adjustHeight(int height, View targetView) {
        com.camera.base.display.DisplayHelper.setViewHeight(height, targetView);
    }

    public static void setWidth(int width, View... targetView) {
        com.camera.base.display.DisplayHelper.setViewWidth(width, targetView);
    }
}
