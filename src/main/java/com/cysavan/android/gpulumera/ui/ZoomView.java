package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;

/**
 * Draws a square centred on the view plus an "X" zoom label, only while in ZOOM_ING mode.
 */
public class ZoomView extends View {
    /** 줌 중이 아닐 시 감추는 상태  */
    public static final int ZOOM_NON = 11;
    /** 줌 중 중심화면에 사각형을 그리는 모드 상태  */
    public static final int ZOOM_ING = 10;
    /** 줌 중 그리는 사각형의 최소 사각형 크기 **/
    public static final int ZOOM_RECTSIZE = 100;

    private int mZoomMode = ZOOM_NON;

    /** 그리기에 사용할 페인트 **/
    private Paint mZoomPaint;
    private Paint mTextPaint;

    /** 중심 및 사각형 사이즈 변수 선언 **/
    private int mRectSize = ZOOM_RECTSIZE; // 사각형 사이즈
    private int mMaxRectSize = ZOOM_RECTSIZE + 200; // 최대 사각형 사이즈
    private int mMaxZoom = 10; // 최대 줌 레벨
    private int mZoomLevel = 0; // 줌 레벨
    private int mCenterX = -1; // 센터 X
    private int mCenterY = -1; // 센터 Y
    private float mZoomText = 0; // 줌 텍스트

    /** 줌 레벨당 사각형 증가량 **/
    private int mRatioRect;
    /** 하단 여백 **/
    private int mBottomPadding;

    public ZoomView(Context context) {
        super(context);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mZoomPaint = new Paint();
        mZoomPaint.setAntiAlias(true);
        mZoomPaint.setStrokeCap(Paint.Cap.ROUND);
        mZoomPaint.setStrokeJoin(Paint.Join.ROUND);
        mZoomPaint.setColor(Color.parseColor("#fafafa"));
        mZoomPaint.setStyle(Paint.Style.STROKE);
        mZoomPaint.setStrokeWidth(3f);

        mTextPaint = new Paint();
        int TEXT_SIZE = DisplayHelper.getInstance(context).getSize(13);
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setColor(Color.parseColor("#fafafa"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(AppFonts.typeface);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 처음 들어오면 측정된 영역에 중심위치 센터를 설정
        if (mCenterX == -1) {
            mCenterX = getMeasuredWidth() / 2;
        }
        if (mCenterY == -1) {
            mCenterY = getMeasuredHeight() / 2;
        }

        switch (mZoomMode) {
            case ZOOM_NON:
                break;
            case ZOOM_ING:
                // 파라미터 의미: left, top, right, bottom
                canvas.drawRect(mCenterX - mRectSize, mCenterY - mRectSize - mBottomPadding, mCenterX + mRectSize, mCenterY + mRectSize - mBottomPadding, mZoomPaint);
                // For example, zoom level 5 gives a label of "X 1.5".
                mZoomText = (mZoomLevel / 10.0f);
                canvas.drawText("X " + (1.0f + mZoomText), mCenterX, mCenterY + mRectSize + 30 - mBottomPadding, mTextPaint);
                break;
        }
    }

    /** 줌모드 getter **/
    public int getZoomMode() {
        return mZoomMode;
    }

    /** 줌모드 setter **/
    public void setZoomMode(final int zoomMode) {
        mZoomMode = zoomMode;
    }

    /** 줌레벨 setter **/
    public void setZoomLevel(final int zoomLevel) {
        mZoomLevel = zoomLevel;
        Logger.e(" zoomLevel : " + zoomLevel);
        // mRatioRect stays 0 until setMaxRectSize runs, so the square stays at ZOOM_RECTSIZE.
        // Nothing here redraws; the caller must invalidate.
        mRectSize = mRatioRect * mZoomLevel + ZOOM_RECTSIZE;
    }

    public void setMaxRectSize(final int maxRectSize) {
        // This reads mMaxZoom, so call setMaxZoom first. A max zoom of 0 throws on the integer
        // division. For example, 1000 with max zoom 10 gives 400, then a ratio of 35, so level 10
        // gives a half-width of 450.
        mMaxRectSize = maxRectSize / 2 - 100;
        mRatioRect = (mMaxRectSize - 50) / mMaxZoom;
    }

    public void setMaxZoom(final int maxZoom) {
        mMaxZoom = maxZoom;
    }

    public void setBottomPadding(final int padding) {
        // Halved before use, matching the halved rect size.
        mBottomPadding = padding / 2;
    }
}
