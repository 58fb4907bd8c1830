/*
 * Stacks five drawables loaded from resources, centred in the padded content area, and animates
 * between button modes by changing their bounds and alpha. setMode picks one animator set for each
 * handled from/to mode pair. Each update listener writes a drawable's bounds or alpha and calls
 * invalidate, and onDraw then centres each drawable using the current draw sizes kept in fields.
 * The mIsAnimating flag is set by the sets' start callbacks and cleared on end or cancel. It is
 * shared by setMode, which drops new changes while it is true, and by onTouchEvent, which refuses
 * presses while it is true. Touch-downs are debounced and checked with the listener, and an up
 * turns into a click only when its down was accepted.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;

public class VideoShutterView extends AppCompatImageView {

	/**
	 * Minimum gap in milliseconds between two accepted touch-downs, and also the per-animator
	 * duration of the pause, resume and show transitions in setMode.
	 */
	private static final long BUTTON_ENABLE_MIN_TIME = 300L;

	/**
	 * setMode animates only certain ordered pairs of these modes; any other change just records
	 * the new mode.
	 */
	public static enum ModeVideoShutter {
		NORMAL,
		PAUSE,
		RESUME,
		SHOW
	}

	private OnVideoShutterListener mOnVideoShutterListener;
	/**
	 * Starts as NORMAL, so the first animated change can be NORMAL to SHOW.
	 */
	private ModeVideoShutter mModeVideoShutter = ModeVideoShutter.NORMAL;

	/**
	 * Time of the last accepted touch-down; 0 means no press has been accepted yet, so the first
	 * press skips the gap check.
	 */
	private long mCurrentClickTime = 0;
	/**
	 * Set on an accepted ACTION_DOWN and read by the next ACTION_UP, so a click only fires for a
	 * press that passed the checks.
	 */
	private boolean mIsPressAccepted;

	private Drawable mEdgeDrawable;
	/**
	 * mEdgeW and mEdgeH hold the intrinsic size and drive the fit-to-content scale in onDraw; the
	 * Draw pair is the animated size used to centre the drawable.
	 */
	private int mEdgeW;
	private int mEdgeH;
	private int mDrawEdgeW;
	private int mDrawEdgeH;
	private int mDrawableMaxSize;

	private Drawable mInnerDrawable;
	/**
	 * The intrinsic size is the base that the animators multiply by their scale value; the draw
	 * size is the result, kept so onDraw centres on the current bounds.
	 */
	private int mInnerW;
	private int mInnerH;
	private int mDrawInnerW;
	private int mDrawInnerH;

	private Drawable mRecDrawable;
	private int mRecW;
	private int mRecH;
	/**
	 * No animator rewrites these, so they stay equal to the intrinsic size.
	 */
	private int mDrawRecW;
	private int mDrawRecH;

	private Drawable mSmallHole;
	private int mSmallHoleW;
	private int mSmallHoleH;
	private int mDrawHoleW; // not used now
	private int mDrawHoleH; // not used now

	private Drawable mBigHole;
	private int mBigHoleW;
	private int mBigHoleH;

	/**
	 * Both start at alpha 0 in the constructor, so they stay hidden until a transition fades them
	 * in.
	 */
	private Drawable mPauseDrawable;
	private Drawable mResumeDrawable;

	/**
	 * True from the start callback of a non-touch transition until that transition ends or is
	 * cancelled.
	 */
	private boolean mIsAnimating;

	/**
	 * Each drawable gets bounds at its intrinsic size anchored at the origin; onDraw translates
	 * the canvas to centre it, and the animators later rewrite these bounds to scale it.
	 */
	public VideoShutterView(Context context, AttributeSet attrs) {
		super(context, attrs);


        mEdgeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_line);
		mEdgeW = mEdgeDrawable.getIntrinsicWidth();
        mEdgeH = mEdgeDrawable.getIntrinsicHeight();
        mDrawEdgeW = mEdgeW;
        mDrawEdgeH = mEdgeH;
		mEdgeDrawable.setBounds(0, 0, mEdgeW, mEdgeH);

		mDrawableMaxSize = Math.max(mDrawEdgeH, mDrawEdgeW);

		mInnerDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_hole);
		mInnerW = mInnerDrawable.getIntrinsicWidth();
		mInnerH = mInnerDrawable.getIntrinsicHeight();
        mDrawInnerW = mInnerW;
        mDrawInnerH = mInnerH;
		mInnerDrawable.setBounds(0, 0, mInnerW, mInnerH);

		mRecDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_dot);
        mRecW = mRecDrawable.getIntrinsicWidth();
        mRecH = mRecDrawable.getIntrinsicHeight();
        mDrawRecW = mRecW;
        mDrawRecH = mRecH;
		mRecDrawable.setBounds(0, 0, mRecW, mRecH);

		mSmallHole = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole);
		mSmallHoleW = mSmallHole.getIntrinsicWidth();
		mSmallHoleH = mSmallHole.getIntrinsicHeight();
        mDrawHoleW = mSmallHoleW;
        mDrawHoleH = mSmallHoleH;
		mSmallHole.setBounds(0, 0, mSmallHoleW, mSmallHoleH);

		mBigHole = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole_big);
		mBigHoleW = mBigHole.getIntrinsicWidth();
		mBigHoleH = mBigHole.getIntrinsicHeight();

		mPauseDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_pause);
		mPauseDrawable.setBounds(0, 0, mPauseDrawable.getIntrinsicWidth(), mPauseDrawable.getIntrinsicHeight());
        mPauseDrawable.setAlpha(0);

        mResumeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_resume);
        mResumeDrawable.setBounds(0, 0, mResumeDrawable.getIntrinsicWidth(), mResumeDrawable.getIntrinsicHeight());
        mResumeDrawable.setAlpha(0);

	}

    public void setTouchAnimation(boolean isAnimation) {
    }

	/**
	 * animation progressing flag.
	 * @return true while a mode change animation is running
     */
	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void setMode(ModeVideoShutter mode) {
		setMode(mode, false);
	}

	/**
	 * Compares the current mode with the requested one to pick a transition; a pair without a
	 * branch below only updates mModeVideoShutter. The new mode is stored right after start(), so
	 * getMode reports the target while the animation is still running. With isTouch true the
	 * transition never sets mIsAnimating, so it blocks neither further setMode calls nor touches.
	 */
	public void setMode(ModeVideoShutter mode, boolean isTouch) {
		Logger.e("drawablek semod " + mModeVideoShutter + " " + mode);
		// While a transition runs, the request is dropped entirely, including the mode update at
		// the end.
		if (mIsAnimating) return;

		if (mModeVideoShutter == ModeVideoShutter.PAUSE && mode == ModeVideoShutter.SHOW) {

			final ModeVideoShutter lastMode = mModeVideoShutter;
			// Animates from 1.0 to 1.0, so each update sets the inner drawable to its full
			// intrinsic size while the set holds mIsAnimating for 300 ms.
			ValueAnimator pauseOutAnim = ValueAnimator.ofFloat(1.0f, 1.0f);
			pauseOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if(mInnerDrawable == null) return;

					final float animatedValue = (float)animation.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);
					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);

					invalidate();
				}
			});

			AnimatorSet setOut = new AnimatorSet();
			setOut.setDuration(BUTTON_ENABLE_MIN_TIME);
			setOut.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					// Only non-touch transitions mark the view busy; the end and cancel callbacks
					// clear the flag again.
					if (!isTouch) {
						mIsAnimating = true;
					}

					if (mPauseDrawable != null && lastMode == ModeVideoShutter.PAUSE) {
						mPauseDrawable.setAlpha(0);
					}

					if (mRecDrawable != null) {
						mRecDrawable.setAlpha(255);
					}
				}
			});
			setOut.play(pauseOutAnim);
			setOut.start();
		} else if (mModeVideoShutter == ModeVideoShutter.SHOW && mode == ModeVideoShutter.PAUSE) {
			// The pause icon starts fully transparent, so the fade below runs from alpha 0 to 255.
			if (mPauseDrawable != null) {
				mPauseDrawable.setAlpha(0);
			}

			ValueAnimator pauseInAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
			pauseInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float animatedValue = (float)valueAnimator.getAnimatedValue();

					if (mPauseDrawable != null) {
						// Example: at value 0.5 the alpha is (int) 127.5 = 127.
						mPauseDrawable.setAlpha((int) (255.0f * animatedValue));
					}
					invalidate();
				}
			});

			ValueAnimator recOutAnim = ValueAnimator.ofFloat(1.0f, 1.0f);
			recOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mInnerDrawable == null) return;

					final float animatedValue = (float)valueAnimator.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);

					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);
					invalidate();
				}
			});

			AnimatorSet transAnim = new AnimatorSet();
			transAnim.setDuration(BUTTON_ENABLE_MIN_TIME);
			transAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isTouch) {
						mIsAnimating = true;
					}

					// The dot disappears at once when the pause icon starts fading in.
					if (mRecDrawable != null) {
						mRecDrawable.setAlpha(0);
					}
				}
			});
			// AnimatorSet's duration applies to each child, so both run side by side for 300 ms.
			transAnim.play(pauseInAnim).with(recOutAnim);
			transAnim.start();
		} else if (mModeVideoShutter == ModeVideoShutter.PAUSE && mode == ModeVideoShutter.RESUME) {
			ValueAnimator pauseOutAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
			pauseOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float animatedValue = (float)valueAnimator.getAnimatedValue();

					if (mPauseDrawable != null) {
						// Crossfade: at value 0.25 the pause alpha is (int) 191.25 = 191 and the
						// resume alpha is (int) 63.75 = 63.
						mPauseDrawable.setAlpha((int) (255.0f - 255.0f * animatedValue));
					}

					if (mResumeDrawable != null) {
						mResumeDrawable.setAlpha((int) (255.0f * animatedValue));
					}
					invalidate();
				}
			});

			// The constant 1.0 keeps the inner drawable at full size during the crossfade.
			ValueAnimator recInAnim = ValueAnimator.ofFloat(1.0f, 1.0f);
			recInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mInnerDrawable == null) return;

					final float animatedValue = (float)valueAnimator.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);

					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);
					invalidate();
				}
			});

			AnimatorSet pauseToResume = new AnimatorSet();
			pauseToResume.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);

					if (!isTouch) {
						mIsAnimating = true;
					}
				}
			});
			pauseToResume.setDuration(BUTTON_ENABLE_MIN_TIME);
			pauseToResume.play(pauseOutAnim).with(recInAnim);
			pauseToResume.start();
		} else if (mModeVideoShutter == ModeVideoShutter.RESUME && mode == ModeVideoShutter.PAUSE) {
			if (mPauseDrawable != null) {
				mPauseDrawable.setAlpha(0);
			}

			ValueAnimator pauseInAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
			pauseInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float animatedValue = (float)valueAnimator.getAnimatedValue();

					// The reverse crossfade: the resume icon fades out while the pause icon fades
					// in.
					if (mResumeDrawable != null) {
						mResumeDrawable.setAlpha((int) (255.0f - 255.0f * animatedValue));
					}

					if (mPauseDrawable != null) {
						mPauseDrawable.setAlpha((int) (255.0f * animatedValue));
					}
					invalidate();
				}
			});

			ValueAnimator recInAnim = ValueAnimator.ofFloat(1.0f, 1.0f);
			recInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mInnerDrawable == null) return;

					float animatedValue = (float)valueAnimator.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);

					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);
					invalidate();
				}
			});

			AnimatorSet resumeToPause = new AnimatorSet();
			resumeToPause.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isTouch) {
						mIsAnimating = true;
					}
				}
			});
			resumeToPause.setDuration(BUTTON_ENABLE_MIN_TIME);
			resumeToPause.play(pauseInAnim).with(recInAnim);
			resumeToPause.start();
		} else if (mModeVideoShutter == ModeVideoShutter.RESUME && mode == ModeVideoShutter.SHOW) {
			// The dot is hidden first so it fades in from 0 while the resume icon fades out.
			if (mRecDrawable != null) {
				mRecDrawable.setAlpha(0);
			}

			ValueAnimator resumeOutAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
			resumeOutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float animatedValue = (float)valueAnimator.getAnimatedValue();

					if (mResumeDrawable != null) {
						mResumeDrawable.setAlpha((int) (255.0f - 255.0f * animatedValue));
					}

					if (mRecDrawable != null) {
						mRecDrawable.setAlpha((int) (255.0f * animatedValue));
					}
					invalidate();
				}
			});

			AnimatorSet resumeToRec = new AnimatorSet();
			resumeToRec.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isTouch) {
						mIsAnimating = true;
					}
				}
			});
			resumeToRec.setDuration(BUTTON_ENABLE_MIN_TIME);
			resumeToRec.play(resumeOutAnim);
			resumeToRec.start();
		} else if (mModeVideoShutter == ModeVideoShutter.NORMAL && mode == ModeVideoShutter.SHOW) {
			// The ring grows from 80% to full size and fades in over the same range.
			ValueAnimator outlineShow = ValueAnimator.ofFloat(0.8f, 1.0f);
			outlineShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mEdgeDrawable != null) {
						final float animatedValue = (float)valueAnimator.getAnimatedValue();
						mDrawEdgeW = (int) (mEdgeW * animatedValue);
						mDrawEdgeH = (int) (mEdgeH * animatedValue);

						mEdgeDrawable.setBounds(0, 0, mDrawEdgeW, mDrawEdgeH);

						// maps the scale range 0.8..1.0 to alpha 0..255
						int alpha = (int) ((((float)valueAnimator.getAnimatedValue()) - 0.8f) * 1275.0f);
						alpha = Math.min(alpha, 255);
						mEdgeDrawable.setAlpha(alpha);
					}

					invalidate();
				}
			});

			final ValueAnimator innerShow = ValueAnimator.ofFloat(0.8f, 1.0f);
			innerShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mInnerDrawable == null) return;

					float animatedValue = (float)valueAnimator.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);

					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);

					// Same mapping as the ring: 0.8 gives 0, 0.9 gives (int) (0.1 * 1275) = 127,
					// 1.0 gives 255; the min caps any float rounding above 255.
					int alpha = (int) ((((float)valueAnimator.getAnimatedValue()) - 0.8f) * 1275.0f);
					alpha = Math.min(alpha, 255);
					mInnerDrawable.setAlpha(alpha);

					invalidate();
				}
			});

			final ValueAnimator recShow = ValueAnimator.ofFloat(0.0f, 1.0f);
			recShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mRecDrawable == null) return;
					// The dot's alpha is linear: at 0.4 it is (int) 102.0 = 102.
					int alpha = (int) (((float)valueAnimator.getAnimatedValue()) * 255);
					mRecDrawable.setAlpha(alpha);
					invalidate();
				}
			});

			AnimatorSet normalToShow = new AnimatorSet();
			// The duration applies to each child. Because the dot fades after the ring and inner,
			// the whole change takes about 500 ms.
			normalToShow.setDuration(250);
			normalToShow.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isTouch) {
						mIsAnimating = true;
					}

					// The view is made visible at start because the SHOW to NORMAL branch leaves
					// it INVISIBLE when it ends.
					final int visibility = getVisibility();
					if (visibility != View.VISIBLE) {
						setVisibility(View.VISIBLE);
					}

					// The dot stays hidden until recShow runs, after the ring and inner have
					// finished.
					if (mRecDrawable != null) {
						mRecDrawable.setAlpha(0);
					}
				}
			});
			// The ring and inner scale in together; the dot's fade starts only when they finish.
			normalToShow.play(outlineShow).with(innerShow).before(recShow);
			normalToShow.start();
		} else if (mModeVideoShutter == ModeVideoShutter.SHOW && mode == ModeVideoShutter.NORMAL) {
			// The reverse of NORMAL to SHOW: the ring shrinks from full size to 80% while its
			// alpha falls.
			ValueAnimator outlineShow = ValueAnimator.ofFloat(1.0f, 0.8f);
			outlineShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mEdgeDrawable != null) {
						float animatedValue = (float)valueAnimator.getAnimatedValue();
						mDrawEdgeW = (int) (mEdgeW * animatedValue);
						mDrawEdgeH = (int) (mEdgeH * animatedValue);

						mEdgeDrawable.setBounds(0, 0, mDrawEdgeW, mDrawEdgeH);

						// At the end value 0.8 the alpha reaches 0, so the ring is fully
						// transparent by the time the view is hidden.
						int alpha = (int) ((((float)valueAnimator.getAnimatedValue()) - 0.8f) * 1275.0f);
						alpha = Math.min(alpha, 255);
						mEdgeDrawable.setAlpha(alpha);
					}

					invalidate();
				}
			});

			final ValueAnimator innerShow = ValueAnimator.ofFloat(1.0f, 0.8f);
			innerShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mInnerDrawable == null) return;

					float animatedValue = (float)valueAnimator.getAnimatedValue();
					mDrawInnerW = (int) (mInnerW * animatedValue);
					mDrawInnerH = (int) (mInnerH * animatedValue);

					mInnerDrawable.setBounds(0, 0, mDrawInnerW, mDrawInnerH);

					int alpha = (int) ((((float)valueAnimator.getAnimatedValue()) - 0.8f) * 1275.0f);
					alpha = Math.min(alpha, 255);
					mInnerDrawable.setAlpha(alpha);

					invalidate();
				}
			});

			// The dot fades from opaque to transparent before the ring and inner shrink.
			final ValueAnimator recShow = ValueAnimator.ofFloat(1.0f, 0.0f);
			recShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if(mRecDrawable == null) return;
					int alpha = (int) (((float)valueAnimator.getAnimatedValue()) * 255);
					mRecDrawable.setAlpha(alpha);
					invalidate();
				}
			});

			AnimatorSet normalToShow = new AnimatorSet();
			normalToShow.setDuration(250);
			normalToShow.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Hiding the view at the end leaves NORMAL invisible; the NORMAL to SHOW start
					// callback makes it visible again.
					final int visibility = getVisibility();
					if (visibility == View.VISIBLE) {
						setVisibility(View.INVISIBLE);
					}
					mIsAnimating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isTouch) {
						mIsAnimating = true;
					}

					// The dot starts opaque so its fade-out begins from 255.
					if (mRecDrawable != null) {
						mRecDrawable.setAlpha(255);
					}
				}
			});
			// after(recShow) runs the dot fade-out first, then the ring and inner shrink together,
			// about 500 ms in all.
			normalToShow.play(outlineShow).with(innerShow).after(recShow);
			normalToShow.start();
		}

		mModeVideoShutter = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There is no content centre before layout gives the view a width.
		if(getWidth() == 0) return;

		final int l = getPaddingLeft();
        final int t = getPaddingTop();
        final int r = getPaddingRight();
        final int b = getPaddingBottom();

        // The content area inside the padding; every drawable below is centred on its midpoint.
        final int contentW = getWidth() - l - r;
        final int contentH = getHeight() - t - b;


		// Shrinks the drawing so the ring fits, but never enlarges it. Example: content 100x120
		// and ring 150x150 give min(0.667, 0.8) = 0.667. The scale stays on the canvas for the
		// rest of this method, so all five drawables get the same factor.
		final float ratioEdge = (mEdgeW > contentW || mEdgeH > contentH) ? Math.min(((float) contentW) / mEdgeW, ((float) contentH) / mEdgeH) : 1.0f;

		// Scaling about the content centre keeps the centred drawables in place.
		canvas.scale(ratioEdge, ratioEdge, contentW / 2 + l, contentH / 2 + t);


		// draw edge
		if (mEdgeDrawable != null) {
			canvas.save();
			// Moves to the content centre, then back by half the current animated size, because
			// bounds start at the origin; a ring scaled to 0.8 therefore stays centred.
			canvas.translate(contentW / 2 + l, contentH / 2 + t);
			canvas.translate(-mDrawEdgeW / 2, -mDrawEdgeH / 2);

			mEdgeDrawable.draw(canvas);
			canvas.restore();
		}

		// draw inner
		if (mInnerDrawable != null) {
			canvas.save();
			// Same centring as the ring, using the inner drawable's animated size.
			canvas.translate(contentW / 2 + l, contentH / 2 + t);
			canvas.translate(-mDrawInnerW / 2, -mDrawInnerH / 2);

			mInnerDrawable.draw(canvas);
			canvas.restore();
		}

		// draw rec
		if (mRecDrawable != null) {
			canvas.save();
			canvas.translate(contentW / 2 + l, contentH / 2 + t);
			canvas.translate(-mDrawRecW / 2, -mDrawRecH / 2);

			mRecDrawable.draw(canvas);
			canvas.restore();
		}

		// draw pause
        if (mPauseDrawable != null) {
            canvas.save();
            canvas.translate(contentW / 2 + l, contentH / 2 + t);
            canvas.translate(-mPauseDrawable.getIntrinsicWidth() / 2, -mPauseDrawable.getIntrinsicHeight() / 2);
            mPauseDrawable.draw(canvas);
            canvas.restore();
        }

        // draw resume
        if (mResumeDrawable != null) {
            canvas.save();
            canvas.translate(contentW / 2 + l, contentH / 2 + t);
            canvas.translate(-mResumeDrawable.getIntrinsicWidth() / 2, -mResumeDrawable.getIntrinsicHeight() / 2);
            mResumeDrawable.draw(canvas);
            canvas.restore();
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pivot at the centre so any scale or rotation applied to the view happens about its
		// middle.
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);

        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN :
            {

				// Each down starts unaccepted, so an up after a refused down fires no click.
				mIsPressAccepted = false;
				boolean isEnable = true;
				// Without a listener the press is allowed.
				if (mOnVideoShutterListener != null) {
					isEnable = mOnVideoShutterListener.onEnableTouchDown();
				}

				// A press is refused while a non-touch transition runs.
				if (isEnable && !mIsAnimating) {

					boolean isFirst = false;
					// The 0 sentinel means this is the first press, which is accepted without a
					// gap check.
					if (mCurrentClickTime == 0) {
						mCurrentClickTime = System.currentTimeMillis();
						isFirst = true;
					}

					long gapTime = System.currentTimeMillis() - mCurrentClickTime;
					// Example: an accepted down at 1000 ms, then a down at 1200 (gap 200, ignored,
					// and the stored time is not updated), then one at 1350 (gap 350, accepted).
					if (!isFirst && gapTime < BUTTON_ENABLE_MIN_TIME) {
						Logger.log("button touchdown ignore ");
						// The event is still consumed, and the following ACTION_UP sees
						// mIsPressAccepted false.
						return true;
					}

					Logger.log("button touchdown " + gapTime);
					mCurrentClickTime = System.currentTimeMillis();
					mIsPressAccepted = true;

					Logger.e("drawablek down");
				}
	            break;
            }
            case MotionEvent.ACTION_UP:
            {
				if (mIsPressAccepted) {
					// callOnClick runs the attached click listener; the up's position is not
					// checked.
					callOnClick();
				}
				mIsPressAccepted = false;

				Logger.e("drawablek up");
                break;
            }
            default: ;
        }
		// Every event is consumed and super.onTouchEvent is never called, so clicks come only from
		// callOnClick above.
		return true;
	}

	/**
	 * Returns the last requested mode, which may still be animating.
	 */
	public ModeVideoShutter getMode() {
		return mModeVideoShutter;
	}

	public void setOnVideoShutterListener(OnVideoShutterListener onVideoShutterListener) {
		mOnVideoShutterListener = onVideoShutterListener;
	}

	/**
	 * Asked on each touch-down; returning false refuses the press so no click follows.
	 */
	public interface OnVideoShutterListener {
		boolean onEnableTouchDown();
	}
}
