/*
 * Shows an overlay guide made of a hint text, an arrow image and a hand image, whose layout, text
 * and looping hand animation depend on the GuideState given through setState. onCreateView
 * inflates the views, lets updateGuide build the layout and animators for the current state, then
 * fades the whole view in. mainListener and reverseListener restart the animators in turn so the
 * hand keeps moving; onPause cancels them and onResume restarts them. toggleGuide fades the view
 * out and then does one of two things: it moves CAMERA_SWITCH_FILTER on to CAMERA_SHOW_FILTER and
 * fades back in through a delayed handler message, or it removes the fragment. Both paths report
 * the flag to the Callback.
 */
package com.cysavan.android.gpulumera.guide;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.base.util.log.Logger;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;

public class GuideFragment extends AppTypefaceProvider  {

	/**
	 * Receives the flag set through setFlag when the guide moves on from the switch-filter step
	 * and again whenever the fragment removes itself.
	 */
	public interface Callback {
		void onResult(boolean isChangeFilter);
	}

	private Callback callback;

	/**
	 * Fade durations in milliseconds, as passed to setDuration; the fade-out takes half as long as
	 * the fade-in.
	 */
	private final int fadeInDuration = 700;
	private final int fadeOutDuration = 350;

	/**
	 * What-code of the message that showFilterGuide posts after showDelay milliseconds; the
	 * handler answers it with fadeIn.
	 */
	private final int hideMessage = 11;
	private final int showDelay = 100;

	/**
	 * Steps of the guide; updateGuide lays out each one, and NONE makes the guide dismiss itself
	 * through toggleGuide.
	 */
	public enum GuideState {
		CAMERA_SWITCH_FILTER,
		CAMERA_SHOW_FILTER,
		EDIT_BACK_TO_PREVIEW,
		ALBUM_CHOOSE_DIRECTORY,
		CAMERA_CHANGE_CAMERA,
		NONE;

		public static int FIRST_VALUE = 0;
		public static int SECOND_VALUE = 1;
		/**
		 * Each enum constant is a single shared instance, so a value set here is seen by every
		 * holder of that constant.
		 */
		private int value;

		public void setValue(int value){
			this.value = value;
		}

		public int getValue(){
			return this.value;
		}
	}

	private RelativeLayout layoutGuide;
	private ImageView handImage;
	private ImageView arrowImage;
	private TextView guideText;
	/**
	 * Starts as NONE, for which updateGuide dismisses the guide at once, so setState has to run
	 * before the view is created for any other step to show.
	 */
	private GuideState state = GuideState.NONE;

	/**
	 * Second phase for CAMERA_SHOW_FILTER and CAMERA_CHANGE_CAMERA: it moves the hand between two
	 * positions while fading it to transparent over 500 ms.
	 */
	private AnimatorSet showAnimatorSet;
	private boolean showAnimationPending;
	/**
	 * Rebuilt by updateGuide for every state except ALBUM_CHOOSE_DIRECTORY and NONE; mainListener
	 * decides what plays after it ends.
	 */
	private ObjectAnimator mainAnimator = null;
	private ObjectAnimator reverseAnimator = null;
	/**
	 * Frame animation of the album drawable; onResume starts it and onPause stops it.
	 */
	private AnimationDrawable handAnimation;
	private Resources resources;
	private DisplayHelper displayHelper;
	private boolean highlighted;

	/**
	 * Set when a fade-in ends and cleared after a fade-out ends.
	 */
	private boolean shown = false;
	private boolean flag = false;

	/**
	 * True while a fade-out runs, so a second toggle during it skips the animation and acts at
	 * once.
	 */
	private boolean animating = false;

	private View guideView;
	/**
	 * Delivers the delayed fade-in; onDestroy sets this field to null, so senders check it first.
	 */
	private MessageHandler handler = new MessageHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case hideMessage:
					// Drops any other queued copy, so two quick advances lead to only one fade-in.
					handler.removeMessages(hideMessage);
					fadeIn();
					break;
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Logger.trace("");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_guide, container, false);
		guideView = rootView;
		if (rootView == null)
			return null;

		// Without a context the helper and resources stay null; updateGuide retries the helper and
		// getFormattedString retries the resources.
		if (getContext() != null) {
			displayHelper = DisplayHelper.getInstance(getContext());
			resources = getContext().getApplicationContext().getResources();
		}

		layoutGuide = (RelativeLayout) rootView.findViewById(R.id.layout_guide);
		handImage = (ImageView) rootView.findViewById(R.id.iv_guide);
		arrowImage = (ImageView) rootView.findViewById(R.id.iv_guide_arrow);
		guideText = (TextView) rootView.findViewById(R.id.tv_guide);

		if (displayHelper != null)
			displayHelper.applyFont(AppFonts.defaultFont, R.dimen.guide_hint_font_size, new TextView[]{guideText});

		// The layout for the current step is built while the view is still transparent, before the
		// fade-in starts.
		updateGuide();
		fadeIn();

		return rootView;
	}

	/**
	 * Starts from alpha 0 each time, so it also brings the guide back after fadeOut left it
	 * transparent. The view's property animator keeps one listener across animations, so this call
	 * installs its own and replaces the one fadeOut left.
	 */
	public void fadeIn() {
		if (guideView != null) {
			guideView.setAlpha(0.f);
			guideView.animate()
					.alpha(1.f)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							shown = true;
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					})
					.setDuration(fadeInDuration)
					.start();
		}
	}

	/**
	 * Returns true when the guide is being removed, and false when it moves on from
	 * CAMERA_SWITCH_FILTER to CAMERA_SHOW_FILTER after the fade-out.
	 */
	public boolean toggleGuide() {
		boolean isShowOff = false;
		if (state != null && state == GuideFragment.GuideState.CAMERA_SWITCH_FILTER) {
			fadeOut(false);
		} else {
			fadeOut(true);
			isShowOff = true;
		}
		return isShowOff;
	}

	public GuideState getState() {
		return state;
	}

	/**
	 * Reports the flag and switches to CAMERA_SHOW_FILTER. It then rebuilds the layout and
	 * animators while the view is transparent and fades it in showDelay (100 ms) later through the
	 * handler.
	 */
	private void showFilterGuide() {
		if (callback != null)
			callback.onResult(flag);

		state = GuideFragment.GuideState.CAMERA_SHOW_FILTER;
		updateGuide();
		if (handler != null)
			handler.sendEmptyMessageDelayed(hideMessage, showDelay);
	}

	/**
	 * Fades to transparent over 350 ms, then removes the fragment or shows the filter step. With
	 * no view, or with a fade-out already running, it acts at once without animating; the running
	 * fade still performs its own action when it ends.
	 */
	private void fadeOut(final boolean removeView) {

		if (guideView != null && !animating) {
			guideView
					.animate()
					.alpha(0.f)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							animating = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							animating = false;
							if (removeView) {
								removeFragment();
							} else {
								showFilterGuide();
							}
							shown = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					})
					.setDuration(fadeOutDuration)
					.start();
		} else {
			if (removeView) {
				removeFragment();
			} else {
				showFilterGuide();
			}
		}
	}

	public void setCallback(Callback _callback){
		callback = _callback;
	}

	/**
	 * Chains what follows the main animator. The two horizontal steps get the reverse swipe,
	 * CAMERA_SHOW_FILTER gets the lift-and-fade set, and any other state replays the same animator
	 * after 300 ms.
	 */
	private Animator.AnimatorListener mainListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The main and reverse animators chain into each other through these two listeners, so
			// the hand keeps swiping until the fragment pauses (a cancel also ends an animation)
			// or the state leaves these cases. onResume starts the loop again.
			if (!isResumed()) return;
			switch (state) {
				case EDIT_BACK_TO_PREVIEW:
				case CAMERA_SWITCH_FILTER:
					if (reverseAnimator != null) reverseAnimator.start();
					break;
				case CAMERA_SHOW_FILTER:
					if (showAnimatorSet != null) showAnimatorSet.start();
					break;
				default:
					// A new Handler, bound to the thread running this callback, replays the ended
					// animator 300 ms later. For CAMERA_CHANGE_CAMERA, for example, the hand moves
					// down from 0, pauses, and moves down from 0 again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							animation.start();
						}
					}, 300);
					break;
			}
		}

		// Acts only in CAMERA_SHOW_FILTER. It strips every listener from the cancelled animator
		// and zeroes its duration, so later runs of it no longer chain; for an AnimatorSet, each
		// ObjectAnimator child is also reversed.
		@Override
		public void onAnimationCancel(Animator animation) {
			if (state == GuideState.CAMERA_SHOW_FILTER) {
				animation.removeAllListeners();
				animation.setDuration(0);
				if (animation instanceof AnimatorSet) {
					for (Animator a : ((AnimatorSet) animation).getChildAnimations()) {
						if (a != null && a instanceof ObjectAnimator) ((ObjectAnimator) a).reverse();
					}
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	};

	/**
	 * Attached to reverseAnimator and to showAnimatorSet, so its end handler closes both loops by
	 * starting mainAnimator again.
	 */
	private Animator.AnimatorListener reverseListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (!isResumed()) return;
			switch (state) {
				// No break: after restoring the alpha that showAnimatorSet faded to 0, this step
				// also starts mainAnimator, which lifts the hand again from 0.
				case CAMERA_SHOW_FILTER:
					if (handImage != null) handImage.setAlpha(1f);
				case EDIT_BACK_TO_PREVIEW:
				case CAMERA_SWITCH_FILTER:
					if (mainAnimator != null) mainAnimator.start();
					break;
				default:
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							animation.start();
						}
					}, 300);
					break;
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			if (state == GuideState.CAMERA_SHOW_FILTER) {
				animation.removeAllListeners();
				animation.setDuration(0);
				// The cast is unchecked. A cancelled reverseAnimator is an ObjectAnimator, so the
				// cast throws and is caught here, after its listeners have been removed and its
				// duration set to zero.
				try {
					for (Animator a : ((AnimatorSet) animation).getChildAnimations()) {
						((ObjectAnimator) a).reverse();
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	};

	/**
	 * Applies the current state to the views and removes the fragment if the activity or any of
	 * the four views is missing. Rules are added to the existing layout params, so rules from an
	 * earlier state stay in place unless a case clears or overrides them.
	 */
	private void updateGuide() {
		if (getActivity() == null) {
			removeFragment();
			return;
		}
		if (displayHelper == null && getContext() != null) {
			displayHelper = DisplayHelper.getInstance(getContext());
		}
		if (handImage == null || arrowImage == null || guideText == null || layoutGuide == null || state == null) {
			removeFragment();
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutGuide.getLayoutParams();
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) handImage.getLayoutParams();
		RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();

		String color = highlighted ? "#f7a8a8" : "#77cdc9";

		switch (state) {
			case NONE:
				// NONE has nothing to show, and since it is not CAMERA_SWITCH_FILTER, toggleGuide
				// fades out and removes the fragment.
				toggleGuide();
				break;
			// No break: this case sets its own text, then shares the horizontal swipe layout and
			// animators of CAMERA_SWITCH_FILTER, whose text is set only when the state really is
			// that case.
			case EDIT_BACK_TO_PREVIEW: {
				String html = getFormattedString(R.string.guide_edit_back_to_preview, color);
				guideText.setText(Html.fromHtml(html));
			}
			case CAMERA_SWITCH_FILTER: {
				if (state == GuideState.CAMERA_SWITCH_FILTER) {
					String html = getFormattedString(R.string.guide_camera_switch_filter, color);
					guideText.setText(Html.fromHtml(html));
				}
				arrowImage.setImageResource(R.drawable.guide_arrow1);
				handImage.setImageResource(R.drawable.guide_hand);

				arrowParams.width = displayHelper.dpToPx(130);
				arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageParams.addRule(RelativeLayout.BELOW, R.id.iv_guide_arrow);
				imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageParams.setMargins(0, displayHelper.dpToPx(5), 0, 0);
				handImage.setLayoutParams(imageParams);
				arrowImage.setLayoutParams(arrowParams);

				// The end value is negated, so the hand swipes between a point left of its place
				// and a point right of it. With a start of 60 px and an end of 80 px, it runs from
				// -80 to 60 and back, taking 1200 ms each way.
				int startPosition = (int) displayHelper.getDimension(R.dimen.guide_camera_switch_filter_start);
				int endPosition = (int) -displayHelper.getDimension(R.dimen.guide_camera_switch_filter_end);
				mainAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, endPosition, startPosition);
				mainAnimator.setDuration(1200);
				mainAnimator.setInterpolator(new DecelerateInterpolator());
				mainAnimator.addListener(mainListener);
				reverseAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_X, startPosition, endPosition);
				reverseAnimator.setDuration(1200);
				reverseAnimator.setInterpolator(new DecelerateInterpolator());
				reverseAnimator.addListener(reverseListener);
				break;
			}
			case CAMERA_SHOW_FILTER: {
				// The state is already CAMERA_SHOW_FILTER here, so the cancel handlers strip the
				// old swipe animators' listeners before new animators replace them.
				if (mainAnimator != null) mainAnimator.cancel();
				if (reverseAnimator != null) reverseAnimator.cancel();

				// Centers the hand horizontally with integer math, using sizes from the last
				// layout pass; a 400 px layout and a 100 px hand give x = 150.
				handImage.setX((layoutGuide.getWidth()-handImage.getWidth())/2);
				handImage.setY(0);

				String html = getFormattedString(R.string.guide_camera_show_filter, color);
				guideText.setText(Html.fromHtml(html));
				arrowImage.setImageResource(R.drawable.guide_arrow2);
				handImage.setImageResource(R.drawable.guide_hand);

				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				arrowParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);

				imageParams.setMargins(displayHelper.dpToPx(18.75f), 0, 0, 0);
				imageParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_guide_arrow);
				layoutGuide.setLayoutParams(params);
				handImage.setLayoutParams(imageParams);
				arrowImage.setLayoutParams(arrowParams);
				handImage.setAlpha(1.f);


				// Both values are negated to move upward. mainAnimator lifts the hand from 0 to
				// -start over 1000 ms, then showAnimatorSet carries it on to -end while fading it
				// out over 500 ms.
				int startPosition = (int) -displayHelper.getDimension(R.dimen.guide_camera_show_filter_start);
				int endPosition = (int) -displayHelper.getDimension(R.dimen.guide_camera_show_filter_end);
				mainAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, 0, startPosition);
				mainAnimator.setDuration(1000);
				mainAnimator.addListener(mainListener);

				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, startPosition, endPosition);
				ObjectAnimator secondAlphaAnimator = ObjectAnimator.ofFloat(handImage, View.ALPHA, 1.f, 0.f);

				showAnimatorSet = new AnimatorSet();
				showAnimatorSet.setDuration(500);
				showAnimatorSet.playTogether(alphaAnimator, secondAlphaAnimator);
				showAnimatorSet.addListener(reverseListener);

				mainAnimator.start();
				break;
			}
			// Uses the same layout as CAMERA_SHOW_FILTER with another text and arrow, but the
			// positive values move the hand down, and mainAnimator runs from 0 straight to the end
			// value.
			case CAMERA_CHANGE_CAMERA: {
				handImage.setX((layoutGuide.getWidth()-handImage.getWidth())/2);
				handImage.setY(0);

				String html = getFormattedString(R.string.guide_camera_change_camera, color);
				guideText.setText(Html.fromHtml(html));
				arrowImage.setImageResource(R.drawable.guide_arrow3);
				handImage.setImageResource(R.drawable.guide_hand);

				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				arrowParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				arrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);

				imageParams.setMargins(displayHelper.dpToPx(18.75f), 0, 0, 0);
				imageParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_guide_arrow);
				layoutGuide.setLayoutParams(params);
				handImage.setLayoutParams(imageParams);
				arrowImage.setLayoutParams(arrowParams);
				handImage.setAlpha(1.f);


				int startPosition = (int)displayHelper.getDimension(R.dimen.guide_camera_switch_camera_start);
				int endPosition = (int)displayHelper.getDimension(R.dimen.guide_camera_switch_camera_end);
				mainAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, 0, endPosition);
				mainAnimator.setDuration(1000);
				mainAnimator.addListener(mainListener);

				ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(handImage, View.TRANSLATION_Y, startPosition, endPosition);
				ObjectAnimator secondAlphaAnimator = ObjectAnimator.ofFloat(handImage, View.ALPHA, 1.f, 0.f);

				// This set is built like the show-filter one, but for this state mainListener's
				// default branch replays mainAnimator rather than starting the set.
				showAnimatorSet = new AnimatorSet();
				showAnimatorSet.setDuration(500);
				showAnimatorSet.playTogether(alphaAnimator, secondAlphaAnimator);
				showAnimatorSet.addListener(reverseListener);

				mainAnimator.start();
				break;
			}
			case ALBUM_CHOOSE_DIRECTORY: {
				String html = getFormattedString(R.string.guide_album_switch_directory, color);
				guideText.setText(Html.fromHtml(html));

				// Clears CENTER_IN_PARENT, which an earlier state may have added, and centers the
				// layout horizontally only.
				params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				// Places the image partway into the album grid header; a 115 px header gives a 50
				// px top margin.
				imageParams.topMargin = (int) (displayHelper.getDimension(R.dimen.album_grid_header_height) / 2.3);
				arrowImage.setVisibility(View.GONE);
				handImage.setImageResource(R.drawable.guide_album_choose_directory);

				imageParams.width = (int) (displayHelper.getDimension(R.dimen.guide_album_choose_directory_width));
				imageParams.height = (int) (displayHelper.getDimension(R.dimen.guide_album_choose_directory_height));

				layoutGuide.setLayoutParams(params);
				handImage.setLayoutParams(imageParams);

				// The album drawable is cast to AnimationDrawable so that onResume and onPause can
				// start and stop its frames.
				handAnimation = (AnimationDrawable) handImage.getDrawable();
				break;
			}
		}

		// Every state except the album one passes the screen height minus AppConfig.heightOffset
		// to adjustHeight for ly_guide_area; for example, 1920 - 120 gives 1800 px.
		if (state != GuideState.ALBUM_CHOOSE_DIRECTORY) {
			DisplayHelper.adjustHeight(AppConfig.screenSize.y - AppConfig.heightOffset, guideView.findViewById(R.id.ly_guide_area));
		}
	}

	// Turns the "-=" ... "==" markers of the string resource into a colored font tag.
	private String getFormattedString(@StringRes int id, String color) {
		// Returns an empty string when no resources are found or the lookup throws. For example,
		// "Tap -=here== now" with #77cdc9 becomes Tap <font color='#77cdc9'>here</font> now, ready
		// for Html.fromHtml.
		try {
			if (resources == null && getContext() != null)
				resources = getContext().getResources();
			if (resources != null)
				return resources.getString(id)
						.replace("-=", "<font color='" + color + "'>")
						.replace("==", "</font>");
		} catch (Exception e) {
			Logger.log("Guide", "Exception : " + e.toString());
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.trace("");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.trace("");
	}

	@Override
	public void onResume() {
		// Restarts what onPause cancelled; mainAnimator leads, and its end handler picks the chain
		// up again.
		super.onResume();
		Logger.trace("");
		if (handAnimation != null) handAnimation.start();
		if (mainAnimator != null) mainAnimator.start();
		if (showAnimatorSet != null && showAnimationPending) {
			showAnimatorSet.start();
		}
	}

	@Override
	public void onPause() {
		Logger.trace("");
		if (handAnimation != null) handAnimation.stop();
		// Cancelling lets the listeners' cancel handlers run; the end handlers no longer restart
		// the loop once the fragment is paused, and onResume starts it again.
		if (mainAnimator != null) mainAnimator.cancel();
		if (reverseAnimator != null) reverseAnimator.cancel();
		if (showAnimatorSet != null) showAnimatorSet.cancel();
		super.onPause();
	}

	@Override
	public void onStop() {
		// A pending fade-in is dropped on stop; the handler itself stays for a tap after the
		// return, and is dropped at destroy.
		if (handler != null) {
			handler.removeMessages(hideMessage);
		}
		Logger.trace("");
		super.onStop();
	}

	/**
	 * After this, showFilterGuide no longer posts the fade-in, because it checks the handler for
	 * null.
	 */
	@Override
	public void onDestroy() {
		Logger.trace("");
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Releases the animator and listener references together with the view, then hands the
		// view to ViewCleaner and calls ResourceReleaser.
		Logger.trace("");
		mainAnimator = null;
		reverseAnimator = null;
		showAnimatorSet = null;
		mainListener = null;
		reverseListener = null;
		ViewCleaner.clean(guideView);
		handAnimation = null;
		ResourceReleaser.release();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.trace("");
	}

	/**
	 * Takes effect on the next updateGuide, which runs in onCreateView and showFilterGuide;
	 * setting the state alone does not redraw anything.
	 */
	public void setState(GuideState state) {
		this.state = state;
	}

	/**
	 * Reports the flag before the base class removes the fragment; in the switch-filter flow, the
	 * callback therefore hears the flag once when moving on and again here.
	 */
	@Override
	public void removeFragment() {
		if (callback != null)
			callback.onResult(flag);

		super.removeFragment();
	}

	/**
	 * Value later reported to the Callback by showFilterGuide and removeFragment.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
