/*
 * Measures the default display once and derives a width-based scale ratio for resizing pixel
 * values, text sizes and views. The constructor calls getRealSize, which caches the screen size,
 * trims its height to the usable height, records the difference as the bottom bar height and then
 * runs calculateScale. Only after that does the constructor read scaleRatio to decide
 * useDensityScaling. The convert methods multiply pixel sizes by scaleRatio, the text helpers
 * apply those sizes only when useDensityScaling is on, and the static helpers write fixed sizes
 * into a view's layout params.
 */
package com.camera.base.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.camera.base.util.log.Logger;

import java.lang.reflect.Method;

public class DisplayHelper {
    /**
     * When true, each conversion logs its input, ratio and result.
     */
    protected boolean debug = false;

    protected Point realSize;
    protected final Context context;
    protected static DisplayHelper instance;
    /**
     * Guards the lazy creation in getInstance so concurrent first calls still build a single
     * helper.
     */
    protected static final Object instanceLock = new Object();
    protected int bottomBarHeight;
    protected boolean scaled;
    protected boolean useDensityScaling = false; // 일본향 스케일링 사용 모드 플래그
    /**
     * Stays 0 only until the constructor's getRealSize call runs calculateScale; afterwards it is
     * either 1 or the correction factor.
     */
    private float scaleRatio = 0.0f;

    protected DisplayHelper(Context context) {
        this.context = context;
        // Must come before the ratio check below, because scaleRatio is computed as a side effect
        // of measuring the screen.
        getRealSize();
        // 일본향 스케일링 사용 모드 조건 분기.
        if (getScaleRatio() > 1.0f) {
            useDensityScaling = true;
        }
    }

    public static DisplayHelper getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null)
                instance = new DisplayHelper(context.getApplicationContext());
            return instance;
        }
    }

    @TargetApi(17)
    public Point getRealSize() {
        // Measured once; later calls return the same cached Point.
        if (realSize == null) {
            Display display = getDisplay();
            int usableHeight = 0;
            try {
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // getMetrics reports the height apps can use, which can be smaller than the real
                // panel height; if it throws, usableHeight stays 0.
                usableHeight = dm.heightPixels;
            } catch (Exception ignored) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                realSize = new Point();
                display.getRealSize(realSize);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int realWidth, realHeight;

                try {
                    // Before API 17 the raw size is read through reflection on getRawHeight and
                    // getRawWidth; on failure the app-visible width and height are used and an
                    // error is logged.
                    Method getRawH = Display.class.getMethod("getRawHeight");
                    Method getRawW = Display.class.getMethod("getRawWidth");
                    realWidth = (Integer) getRawW.invoke(display);
                    realHeight = (Integer) getRawH.invoke(display);
                } catch (Exception e) {
                    realWidth = display.getWidth();
                    realHeight = display.getHeight();
                    Logger.e("Couldn't use reflection to get the real display metrics.");
                }

                realSize = new Point(realWidth, realHeight);
            } else {
                int width = display.getWidth();
                int height = display.getHeight();
                realSize = new Point(width, height);
            }

            // Example: real height 1920 with usable height 1794 gives bottomBarHeight 126 and
            // realSize.y 1794, so realSize then describes the usable area rather than the full
            // panel.
            if (realSize.y > usableHeight) {
                bottomBarHeight = realSize.y - usableHeight;
                realSize.y = usableHeight;
            }
            // The scale depends only on the width, so it can be computed as soon as the width is
            // known.
            applyWidthScale();
            Logger.e(Build.VERSION.SDK_INT + " realWidth : " + realSize.x + " realHeight : " + realSize.y + " usableheight : " + usableHeight);
        }

        return realSize;
    }

    public int getBottomBarHeight() {
        return bottomBarHeight;
    }

    protected void applyWidthScale() {
        int width = realSize.x;

        calculateScale(width);
    }

    /**
     * ratio is the pixel size of 50 dp divided by the screen width. If it is within 0.000001 of
     * targetRatio, no scaling applies and scaleRatio is 1; otherwise scaleRatio becomes
     * targetRatio / ratio. Example: density 2.0 and width 1080 give 100 / 1080 ≈ 0.0926, so
     * scaleRatio ≈ 0.13888888 / 0.0926 ≈ 1.5 and scaled is true.
     */
    public void calculateScale(int width) {
        float densityRatio = 0.0f;
        float targetRatio = 0.13888888f;

        // densityRatio is set to 0 just above, so the 50 dp size is always used here.
        if (0 == densityRatio)
            densityRatio = dpToPx(50);

        float ratio = (float) (densityRatio / (float) width);

        scaleRatio = ratio;

        float diff = Math.abs((scaleRatio - targetRatio));

        if (diff > 0.000001f) {
            scaled = true;
            scaleRatio = targetRatio / scaleRatio;
        } else {
            scaled = false;
            scaleRatio = 1f;
        }

        Logger.e("DisplayHelper calJPGuideSize" + densityRatio + " / " + width + " targetRatio : " + scaleRatio + " diff ratio :  + " + Math.abs(scaleRatio - targetRatio));
    }

    /**
     * Px to 일본향 Px
     */
    public float convertJpPxToPx(float fromPixel) {
        // With no scaling the input passes through unchanged; otherwise, for example, 40 px at
        // ratio 1.5 becomes 60 px.
        float rValue = fromPixel;

        if (scaleRatio != 1.0f) {
            rValue = fromPixel * scaleRatio;

            if (debug) {
                Logger.e("DisplayHelper convertJPPXtoPX(float fromPixel) : " + rValue + " = " + fromPixel + " * " + scaleRatio + " from " + fromPixel + "px");
            }
        }

        return rValue;
    }

    /**
     * Dp to 일본향 Px
     */
    public int convertJpDpToPx(int fromDp) {
        int rValue = 0;
        // The dp size is rounded to whole pixels before scaling: 10 dp at density 1.5 is 15 px,
        // and at ratio 1.5 becomes Math.round(22.5) = 23.
        float pxSize = Math.round(dpToPx(fromDp));

        if (scaleRatio != 1.0f) {
            rValue = Math.round(pxSize * scaleRatio);

            if (debug) {
                Logger.e("DisplayHelper convertJPDPtoPX(int fromDp) : " + rValue + " = " + pxSize + " * " + scaleRatio + " from " + fromDp + "dp");
            }
        } else {
            rValue = Math.round(pxSize);
        }

        return rValue;
    }

    /**
     * Dp to 일본향 Px
     */
    public int convertJpDpToPx(float fromDp) {
        int rValue = 0;
        // Unlike the int overload, the pixel size is not rounded before scaling: 10.5 dp at
        // density 1.5 gives 15.75 px, and at ratio 1.5 Math.round(23.625) = 24.
        float pxSize = dpToPx(fromDp);

        if (scaleRatio != 1.0f) {
            rValue = Math.round(pxSize * scaleRatio);

            if (debug) {
                Logger.e("DisplayHelper convertJPDPtoPX(float fromDp) : " + rValue + " = " + pxSize + " * " + scaleRatio + " : " + fromDp + "dp");
            }
        } else {
            rValue = Math.round(pxSize);
        }

        return rValue;
    }

    /**
     * DimenId to 일본향 Px
     */
    public float convertJpDpToPxFromDimenId(int dimenId) {
        float rValue = 0;
        // getDimensionPixelOffset truncates the dimension to whole pixels; the scaled result is
        // rounded, while the unscaled one is returned as is.
        float pxSize = context.getResources().getDimensionPixelOffset(dimenId);

        if (scaleRatio != 1.0f) {
            rValue = Math.round(pxSize * scaleRatio);

            if (debug) {
                Logger.e("DisplayHelper convertJPDPtoPXFromDimenId(int dimenId) :  " + rValue + " = " + pxSize + " * " + scaleRatio + " from dimenId : " + dimenId);
            }
        }else{
            rValue = pxSize;
        }

        return rValue;
    }

    public float getDimension(int dimenId) {
        return convertJpDpToPxFromDimenId(dimenId);
    }

    /**
     * SetTextSize 에 보정된 값 세팅하기 위해
     */
    public void applyTextSize(TextView textview, @DimenRes int dimenId) {
        if (textview != null) {
            // The convert methods scale whenever scaleRatio is not 1, but text here is resized
            // only when useDensityScaling was set, meaning the ratio exceeded 1 at construction.
            if (useDensityScaling) {
                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertJpDpToPxFromDimenId(dimenId));
            }
        }
    }

    /**
     * TypeFace 로 설정할 때 및 TextSize 보정된 값 세팅하기 위해
     */
    public void applyTypeface(Typeface target, @DimenRes int dimenId, TextView... textView) {
        // Without density scaling only the typeface changes and dimenId is ignored. With it, the
        // size is computed once and shared by all views. Null views are skipped in both branches.
        if (!useDensityScaling) {
            for (TextView text : textView) {
                if (text != null) {
                    text.setTypeface(target);
                }
            }
        } else {
            float textSize = convertJpDpToPxFromDimenId(dimenId);
            for (TextView text : textView) {
                if (text != null) {
                    text.setTypeface(target);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * setTextStyle and applyTextStyle both just delegate to applyTypeface.
     */
    public void setTextStyle(Typeface target, @DimenRes int dimenId, TextView... textView) {
        applyTypeface(target, dimenId, textView);
    }

    public void applyTextStyle(Typeface target, @DimenRes int dimenId, TextView... textView) {
        applyTypeface(target, dimenId, textView);
    }

    /**
     * TypeFace 로 설정할 때 및 TextSize 보정된 값 세팅하기 위해
     *
     * @param style    ex) Typeface.NORMAL , Typeface.BOLD
     */
    public void applyTypefaceWithStyle(Typeface target, int style, @DimenRes int dimenId, TextView... textView) {
        // Same split as applyTypeface, with style also passed to setTypeface.
        if (!useDensityScaling) {
            for (TextView text : textView) {
                if (text != null) {
                    text.setTypeface(target, style);
                }
            }
        } else {
            float textSize = convertJpDpToPxFromDimenId(dimenId);
            for (TextView text : textView) {
                if (text != null) {
                    text.setTypeface(target, style);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    public float dpToPx(float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public float toPixels(float unit) {
        Resources r = context.getResources();
        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so this conversion is
        // an identity.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, unit, r.getDisplayMetrics());
    }

    protected final Display getDisplay() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        return windowManager.getDefaultDisplay();
    }

    /**
     * getScaled, shouldResizeLayout and isResizeNeeded all return the same flag set by
     * calculateScale.
     */
    public boolean getScaled() {
        return scaled;
    }

    public boolean shouldResizeLayout() {
        return scaled;
    }

    public boolean isResizeNeeded() {
        return scaled;
    }

    public float getScaleRatio() {
        return scaleRatio;
    }

    /**
     * View의 width값을 고정 값으로 지정할 때 호출하는 함수입니다
     *
     * @param width        : 고정 width px
     * @param targetView: width값을 변경할 뷰
     */
    public static void setViewWidth(int width, View targetView) {
        if (targetView != null) {
            // The view must already have layout params, for example from inflation or from being
            // added to a parent; null views are skipped.
            ViewGroup.LayoutParams param = targetView.getLayoutParams();
            param.width = width;
            targetView.setLayoutParams(param);
        }
    }

    /**
     * View의 width값을 고정 값으로 지정할 때 호출하는 함수입니다
     *
     * @param width        : 고정 width px
     * @param targetView: width값을 변경할 뷰
     */
    public static void setViewWidth(int width, View... targetView) {

        // Each argument goes through the single-view overload, which skips nulls.
        for (View item : targetView) {
            setViewWidth(width, item);
        }
    }

    /**
     * View의 height값을 고정 값으로 지정할 때 호출하는 함수입니다
     *
     * @param height        : 고정 height px
     * @param targetView: height값을 변경할 뷰
     */
    public static void setViewHeight(int height, View targetView) {
        if (targetView != null) {
            ViewGroup.LayoutParams param = targetView.getLayoutParams();
            param.height = height;
            targetView.setLayoutParams(param);
        }
    }

    /**
     * View의 height값을 고정 값으로 지정할 때 호출하는 함수입니다
     *
     * @param height        : 고정 height px
     * @param targetView: height값을 변경할 뷰
     */
    public static void setViewHeight(int height, View... targetView) {

        for (View item : targetView) {
            setViewHeight(height, item);
        }
    }

    /**
     * View의 width, height값을 고정 값으로 지정할 때 호출하는 함수입니다
     *
     * @param w        : 고정 width px
     * @param h        : 고정 height px
     * @param targetView: 크기를 변경할 뷰
     */
    public static void setViewSize(int w, int h, View targetView) {
        if (targetView != null) {
            ViewGroup.LayoutParams param = targetView.getLayoutParams();
            param.width = w;
            param.height = h;
            targetView.setLayoutParams(param);
        }
    }
}
