/*
 * Draws rectangles and bands over the image. When visible, it fills one white rectangle per stored
 * fractional region, scaled into a centered area of mRealWidth by mRealHeight. It then paints
 * white bands, top and bottom or left and right, so the selected region's aspect ratio fits the
 * view. init seeds one full-area region with a total ratio of 1, and setVisible triggers a redraw.
 * In edit mode both setup and drawing are skipped.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.cysavan.android.gpulumera.common.DisplayHelper;

import java.util.ArrayList;

public class RatioView extends AppCompatImageView {
	
    private Rect	mRect = new Rect();

	/**
	 * Regions are fractions of the real area; RectF(0,0,1,1) covers all of it.
	 */
	private ArrayList<RectF>	mIRect = new ArrayList<RectF>();
	/**
	 * Multiplies a region's width-to-height ratio when onDraw picks the band direction.
	 */
	private float	mTotalRatio;

	private int mSelPosition = 0;
	private Paint	mRectPaint;
	private Paint	mPaddingPaint;
	private boolean mIsVisible;
	private int mWidth, mHeight;
	private int mCenterX;
	private int mRealWidth, mRealHeight;
	private int mPadding;
	private int mSmallPadding;
	private int mTextSize; 
	private int mTextPadding;
	private long INTERVAL;

	public RatioView(Context context) {
		super(context);
		init(context);
	}

	public RatioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RatioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		if(!isInEditMode())
		{
			mPadding = (int) getDip(10);
			mSmallPadding = (int) getDip(1);
			
			mRectPaint = new Paint();
			mRectPaint.setColor(Color.parseColor("#FFFFFF"));
			mRectPaint.setStyle(Paint.Style.FILL);
	
			// 가로세로 비율을 표시한다.
			
			mPaddingPaint = new Paint();
			mPaddingPaint.setColor(Color.parseColor("#FFFFFF"));
			mPaddingPaint.setStyle(Paint.Style.FILL);
	
			mTextSize = (int) DisplayHelper.getInstance(context).toPixel(10);
			mTextPadding = (int) DisplayHelper.getInstance(context).toPixel(4);

			mIRect.add(new RectF(0,0,1,1));
			mTotalRatio = 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!isInEditMode())
		{
			mWidth = getMeasuredWidth();
			mHeight = getMeasuredHeight();
	
			// A zero measured width skips drawing entirely.
			if (mWidth==0) return;
	
			mCenterX = mWidth/2;
	
			if(mIsVisible){
				int realWidth = mRealWidth;
				int realHeight = mRealHeight;
	
				// Centers the real area in the view; the offsets go negative if the real size
				// exceeds the view.
				int offsetX = (mWidth - realWidth)/2;
				int offsetY = (mHeight - realHeight)/2;
	
				int maxY = 0;
				for(int i = 0;i<mIRect.size();i++)
				{
					RectF fRect = mIRect.get(i);
					// Each edge is scaled and then inset by mSmallPadding, so realWidth 200 with
					// left 0.5 gives 100 plus the padding plus offsetX.
					int left = (int) (realWidth*fRect.left)+mSmallPadding+offsetX;
					int top = (int) (realHeight*fRect.top)+mSmallPadding+offsetY;
					int right = (int) (realWidth*fRect.right)-mSmallPadding+offsetX;
					int bottom= (int) (realHeight*fRect.bottom)-mSmallPadding+offsetY;
					mRectPaint.setColor(Color.parseColor("#FFFFFF"));
					canvas.drawRect(left,top,right, bottom, mRectPaint);
					if(maxY < bottom)
						maxY = bottom;
				}
				
				float imageWidth = mWidth;
				float imageHeight = mHeight;
				
				float ratio = (float) imageWidth/imageHeight;
				if(mIRect == null || (mIRect != null && mSelPosition >= mIRect.size()) )
					return;

				RectF fRect = mIRect.get(mSelPosition);

				// The factors of 100 cancel, so this is the region's width over height times
				// mTotalRatio; the full region with total ratio 1.777 gives 1.777.
				float viewRatio = fRect.width() * (mTotalRatio * 100) / (fRect.height() * 100);
				// The 0.001 margin on both comparisons means near-equal ratios draw no bands.
				float myRatio = ratio+0.001f;
				
				// 기존 해상도로 변경할때 가로 사이즈를 기준으로 맞추면 된다.
				if (viewRatio > myRatio)
				{
					// 위아래 여백을 채운다.
					// 넓이는 차이없음
					float nowHeight = imageWidth / viewRatio;
					// For a 1000x1000 view and viewRatio 2, nowHeight is 500, giving 250-pixel
					// bands above and below.
					int padding = (int) ((imageHeight-nowHeight)/2);
					mRect.set(0,0,mWidth,padding);
					canvas.drawRect(mRect, mPaddingPaint);
					mRect.set(0,mHeight-padding,mWidth,mHeight);
					canvas.drawRect(mRect, mPaddingPaint);
				}
				// 기존 해상도로 변경할때 세로 사이즈를 기준으로 맞추면 된다.
				else if (viewRatio < ratio-0.001f)
				{
					// For a 1000x1000 view and viewRatio 0.5, maxResX is 500, giving 250-pixel
					// bands left and right.
					float maxResX = imageHeight * viewRatio;
					int padding = (int)((imageWidth-maxResX)/2);
					mRect.set(0,0,padding,mHeight);
					canvas.drawRect(mRect, mPaddingPaint);
					// 오른쪽 여백을 채운다.
					mRect.set(mWidth-padding,0,mWidth,mHeight);
					canvas.drawRect(mRect, mPaddingPaint);
				}
			}
		}
	}
	


    public boolean isVisible() {
    	return mIsVisible;
    }

	public void setVisible(boolean visible) {
    	mIsVisible = visible;
    	invalidate();
    }

	/***
	 * dip 사이즈를 픽셀로 변환한다.
	 * 
	 * @param dip 단위
	 *            
	 * @return 픽셀 크기
	 */
	public float getDip(float dip) {
		// Scales by display density, so 10 dip at density 2 returns 20 pixels.
		float returnValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
		return returnValue;
	}

}
