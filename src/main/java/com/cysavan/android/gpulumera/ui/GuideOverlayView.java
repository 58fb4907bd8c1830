package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class GuideOverlayView extends View {

	/** The paint used to draw the guidelines. */
	private Paint mGuidelinePaint;
	
	/** The paint used to clear the circle guide. */
	private Paint mGuideCirclePaint;
	
	/** Number of horizontal and vertical tilt guide lines. */
	private int mHoriLine = 7;
	private int mVertiLine = 7;	
	
	/** Stores the current guidelines setting. */
	private int mGuidelines = 0;

	/** Whether the 16x9 ratio is active or not. */
	private boolean mIs16x9 = false;
	
	/** GuidelineMode : OFF. */
	private static final int GUIDELINES_OFF = 0;
	
	/** GuidelineMode : ON. */
	private static final int GUIDELINES_ON = 1;
	
	/** GuidelineMode : Circle . */
	private static final int GUIDELINES_CIRCLE = 2;
	
	/** GuidelineMode : Tilt. */
	public static final int GUIDELINES_TILT = 3;
	
	public GuideOverlayView(Context context) {
		super(context);
		init();
	}

	public GuideOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) 
		{
			// draw selected guide lines
			if (mGuidelines == GUIDELINES_ON) {
				drawRuleOfThirdsGuidelines(canvas);
			}
			else if(mGuidelines == GUIDELINES_CIRCLE){
				drawCircleGuide(canvas);
			}
			else if(mGuidelines == GUIDELINES_TILT){
				drawTiltGuidelines(canvas);
			}
		}
	}
	
	/**
	 * Sets which guidelines should be displayed. Pass one of
	 * GUIDELINES_OFF, GUIDELINES_ON, GUIDELINES_CIRCLE or GUIDELINES_TILT.
	 * @throws IllegalArgumentException If guidelineMode is out of range.
	 */
	public void setGuidelines(int guidelineMode) {
		// The range check relies on the mode constants being consecutive from 0 to 3.
		if(guidelineMode >= GUIDELINES_OFF && guidelineMode <= GUIDELINES_TILT)
			mGuidelines = guidelineMode;
		else
			throw new IllegalArgumentException("Guideline value must be set between "+GUIDELINES_OFF+" and "+GUIDELINES_TILT+". See documentation.");
		
		if(mGuidelines == GUIDELINES_ON){
			mGuidelinePaint.setColor(0xAAf8f8f8);
		}
		else if(mGuidelines == GUIDELINES_TILT){
			mGuidelinePaint.setColor(0x66f8f8f8);
		}
		else if(mGuidelines == GUIDELINES_OFF){
			mGuidelinePaint.setColor(0x00f8f8f8);
		}
		else if(mGuidelines == GUIDELINES_CIRCLE){
			// Circle mode sets the colour on the CLEAR paint, which has no visible effect because
			// CLEAR erases whatever the colour.
			mGuideCirclePaint.setColor(0xAAf8f8f8);
		}
		invalidate();
	}

	/**
	 * Initializes the paints, has to be called in the constructor.
	 */
	private void init() {
		// paint for the guidelines
		mGuidelinePaint = new Paint();
		mGuidelinePaint.setColor(Color.parseColor("#AAf8f8f8"));
		mGuidelinePaint.setStrokeWidth(1F);
		
		mGuideCirclePaint = new Paint();
		// CLEAR punches the circle out of the tinted fill in drawCircleGuide, leaving the preview
		// visible inside it.
		mGuideCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		// this is where we start
		mGuidelines = 0;
	}
	
	/**
	 * Sets the stroke width of the guide lines.
	 */
	public void setGuideLineWidth(int size){
		if(mGuidelinePaint != null)
			mGuidelinePaint.setStrokeWidth(size);
	}
	
	/**
	 * Sets image aspect ratio. 
	 */
	public void setImageSize(int width, int height){
		mHoriLine = 7;
		mVertiLine = 7;
		float ratio = (float)Math.max(width, height)/Math.min(width, height);
		if(width > height){
			// The int field is divided by a float and truncated back. For example, 7 / 1.777 gives
			// 3. Each call starts again from 7, so repeated calls give the same count for the same
			// size.
			mHoriLine /= ratio;
		}
		else{
			mVertiLine /= ratio;
		}
		
		// Two lines is the lowest count kept, so the tilt grid is never drawn empty.
		if(mVertiLine < 2)
			mVertiLine = 2;
		
		if(mHoriLine < 2)
			mHoriLine = 2;
	}
	
	/**
	 * Draw Rule-Of-Thirds guides: Divides the view with two equidistant vertical and
	 * horizontal lines.
	 */
	private void drawRuleOfThirdsGuidelines(Canvas canvas) {
		final float top = 0;
		final float bottom = getHeight();

		float width = getWidth();
		float height = getHeight();
		
		// draw the inner frame, aka the 'rule-of-thirds' lines
		float widthDelta = width / 3.0f;
		float heightDelta = (bottom - top) / 3.0f;

		float startX = 0, startY = top;
		startX += widthDelta;
		canvas.drawLine(startX, startY, startX, startY + height, mGuidelinePaint);
		startX = width - widthDelta;
		startY = top;
		canvas.drawLine(startX, startY, startX, startY + height, mGuidelinePaint);
		startX = 0; startY = top;
		startY += heightDelta;
		canvas.drawLine(startX, startY, startX + width, startY, mGuidelinePaint);
		startX = 0; startY = bottom - heightDelta;
		canvas.drawLine(startX, startY, startX + width, startY, mGuidelinePaint);
	}

	/**
	 * draw circle guide
	 */
	private void drawCircleGuide(Canvas canvas){
		final float top = 0;
		
		float width = getWidth();
		float height = getHeight();
		float cX = (width - 0) / 2 + 0;
		// In 16x9 mode the circle centre is moved up to three quarters of the half-height. For
		// example, a height of 1600 puts it at y=600 instead of 800.
		float cY = (float) ((((height - top) / 2 + top)) / (mIs16x9 ? 1.33333333333333 : 1));
		
		// fill the view and clear a circle out of it
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.drawColor(Color.parseColor("#ddffffff"));
		
		// The radius is half the width minus 1px, so the circle stays just inside the left and
		// right edges.
		canvas.drawCircle(cX, cY, (width - 0) / 2 - 1, mGuideCirclePaint);
		canvas.restore();
	}
	
	private void drawTiltGuidelines(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		
		// This return comes before the divisions below.
		if(getWidth()==0 || getHeight()==0)
			return;
		
		float widthDelta = width/mVertiLine;
		float heightDelta = height/mHoriLine;

		float startX = 0, startY = 0;
		
		// The last vertical line lands at x=width, on the right edge, so only count-1 lines are
		// visible inside the view.
		for(int i = 0 ; i < mVertiLine ; i++){
			startX += widthDelta;
			canvas.drawLine(startX, startY, startX, startY + height, mGuidelinePaint);
		}
		
		for(int i = 0 ; i < mHoriLine ; i++){
			startY += heightDelta;
			canvas.drawLine(0, startY, width, startY, mGuidelinePaint);
		}
		
	}
	
	public void setIs16x9(boolean value){
		mIs16x9 = value;
	}	
}
