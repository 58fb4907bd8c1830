package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.camera.base.analytics.ColorAnimator;
import com.camera.base.util.MessageHandler;
import com.cysavan.android.gpulumera.R;

/**
 * @Class Name : FocusCirclularView
 * @Bisic Info : 초점 등의 부가 정보를 보여주는 부분
 */
public class FocusCirclularView extends View {
    /**
     * The state codes double as the handler's message "what", so FOCUS_NON is both the idle state
     * and the clear-the-mark message.
     */
    public static final int FOCUS_NON = 300;
    public static final int FOCUS_ING = 301;
    public static final int FOCUS_FAILED = 302;
    public static final int FOCUS_SUCCESS = 303;
    private ColorAnimator mColorManager;

    private Bitmap mFocusBitmap;
    private int mFocusState;
    private int mX;
    private int mY;

    private Context mContext;
    private Paint mDrawingPaint;
    private ValueAnimator mAnimator;

    private Matrix mMatrix;
    private boolean mIsAnim = false;
    private int mBottomPadding;

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMatrix = new Matrix();
        mDrawingPaint = new Paint();
        mDrawingPaint.setColor(Color.WHITE);
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeWidth(2);
        mFocusState = FOCUS_NON;
        mFocusBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.preview_rect_focus_ing);
    }

    /***
     * 초점상태를 저장한다.
     *
     * @param focusState 초점상태
     */
    public void setFocusState(int focusState, int focusAreaX, int focusAreaY) {
        mFocusState = focusState;
        // Runs before the offsets are computed because the offsets use the new bitmap's size. With
        // FOCUS_NON or an unknown state the bitmap stays null and the offsets are left as they were.
        decodeBit();

        // Centres the bitmap on the touch point, e.g. a 100px wide bitmap at x=500 gives mX=450.
        // The bitmap has just been decoded for the new state, so its size is the one drawn.
        if (mFocusBitmap != null) {
            mX = focusAreaX - mFocusBitmap.getWidth() / 2;
            mY = focusAreaY - mFocusBitmap.getHeight() / 2;
        }
        focusAnimation();
    }

    public void setFocusState(int focusState) {
        mFocusState = focusState;
        decodeBit();

        focusAnimation();
    }

    public void setColorManager(ColorAnimator manager) {
        mColorManager = manager;
    }

    /***
     * 화면에 보여줄 이미지를 별도로 읽어서 넣는다.
     * 이렇게 해야지 초점 애니메이션 및 좌표변경을 할 수 있다.
     * <p>FOCUS_NON : 초점이 받아들여지지 않은 상태 / 초점 이미지를 생성하지 않습니다.</p>
     * <p>FOCUS_ING : 초점이 조정중입니다. / 에니메이션을 위해서 사각형 비트맵이미지를 생성합니다.</p>
     * <p>FOCUS_FAILED : 초점이 실패한 상태입니다. / 실패 사각형 비트맵이미지를 생성합니다.</p>
     * <p>FOCUS_SUCCESS : 초점이 성공한 상태입니다. / 기본 테마 색상을 입힌 사각형 비트맵이미지를 생성합니다.</p>
     */
    public void decodeBit() {
        // The previous bitmap is recycled before the new state's bitmap is decoded, so only one
        // bitmap is held at a time.
        if (mFocusBitmap != null) {
            mFocusBitmap.recycle();
            mFocusBitmap = null;
        }

        switch (mFocusState) {
            case FOCUS_ING:
                mDrawingPaint.setColorFilter(null);
                mFocusBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.camera_focus);
                break;

            case FOCUS_FAILED:
                mDrawingPaint.setColorFilter(null);
                mFocusBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.preview_rect_focus_failed);
                break;

            case FOCUS_SUCCESS:
                // Without a ColorAnimator the filter from the previous state is kept, so the
                // success mark keeps whatever tint it had.
                if (mColorManager != null) {
                    // Multiplying by 0 and adding the theme colour paints every visible pixel in
                    // the theme colour while keeping the bitmap's alpha.
                    mDrawingPaint.setColorFilter(
                            new LightingColorFilter(0, mColorManager.getThemeColor()));
                }
                mFocusBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.preview_rect_focus_successed);
                break;

            default:
                break;
        }
    }

    /***
     * 초점 표시를 그린다.
     * 초점 실패/성공 상태는 잠시 후 지우도록 예약한다.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (mFocusState != FOCUS_NON) {
            canvas.drawBitmap(mFocusBitmap, mMatrix, mDrawingPaint);
            if (mFocusState == FOCUS_FAILED || mFocusState == FOCUS_SUCCESS) {
                // Each draw of a finished state restarts the 300 ms countdown, so the mark is
                // cleared 300 ms after the last redraw, not after the first.
                if (mHandler.hasMessages(FOCUS_NON)) {
                    mHandler.removeMessages(FOCUS_NON);
                }
                mHandler.sendEmptyMessageDelayed(FOCUS_NON, 300);
            }
        }
    }

    /**
     * 초점 표시를 축소하며 보여준 뒤 서서히 사라지게 한다.
     */
    private void focusAnimation() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (mMatrix != null) {
            setAlpha(1.0f);
            // The animation copies the matrix as it stood at start, then rebuilds from that copy
            // on each frame so earlier scales do not pile up.
            final Matrix animMatrix = new Matrix(mMatrix);
            // From 1.3 to 1.0 the mark shrinks to full size. From 1.0 to 0.0 it fades out through
            // view alpha, with the matrix left as set.
            mAnimator = ValueAnimator.ofFloat(1.3f, 1.0f, 0.0f);
            mAnimator.setDuration(400);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (value >= 1.0f) {
                        mMatrix = new Matrix(animMatrix);
                        // setTranslate replaces the copied matrix's contents, so only the offset
                        // and the later scale take effect.
                        mMatrix.setTranslate(mX, mY - mBottomPadding);
                        if (mFocusBitmap != null && !mFocusBitmap.isRecycled()) {
                            // Scaling is about the bitmap's centre, so the mark shrinks in place
                            // instead of toward its top-left corner.
                            mMatrix.preScale(value, value, mFocusBitmap.getWidth() / 2,
                                    mFocusBitmap.getHeight() / 2);
                        }
                        invalidate();
                    } else {
                        setAlpha(value);
                    }
                }
            });
            mAnimator.start();
        }
    }

    /**
     * 초점 상태를 지워야 하는 핸들러
     */
    private MessageHandler mHandler = new MessageHandler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOCUS_NON:
                    mFocusState = FOCUS_NON;
                    invalidate();
                    break;
            }
        }
    };

    public void setBottomPadding(int padding) {
        // Only half of the padding is stored, and this half is what shifts the mark upward.
        mBottomPadding = padding / 2;
    }
}
