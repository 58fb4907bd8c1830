/*
 * A themed Dialog that picks a layout, fills its title, message, caution icon and two buttons from
 * stored values, and passes button clicks to a DialogCallback. onCreate runs a fixed sequence:
 * resolve the layout, hide the root and content containers, call the onCreatedView hook, bind
 * views in onInitLayout, then resize in resizeLayout. The containers only become visible when the
 * window gains focus and a slide-up animation plays, and dismiss() plays a slide-down before the
 * real dismissal. While either animation runs, mIsBlocking makes clicks be ignored. Text, icon,
 * type and layout setters take effect only if called before onCreate, because views read these
 * fields just once.
 */
package com.camera.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.base.R;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.AppFonts;
import com.camera.base.util.log.Logger;

public class BaseDialog extends Dialog implements View.OnClickListener,RippleClickListener{
	/**
	 * CUSTOM takes its layout from setLayoutView and resizes through the resizeCustomResizeLayout
	 * hook; USER_INPUT uses the built-in layout and resizeUserInput.
	 */
	public enum DialogType{USER_INPUT,CUSTOM};
	//Alert type
	protected DialogType mAlertType = DialogType.USER_INPUT;
	/**
	 * Set in onCreate; getSize and resizeUserInput dereference it, so they must not run before
	 * onCreate.
	 */
	protected DisplayHelper mDisHelper;

	//Layout
	protected ViewGroup ly_dialog_root = null;
	protected ViewGroup ly_dialog = null;

	//alert cuation image
	protected ImageView iv_caution;
	/**
	 * -1 means unset, and onInitLayout then leaves the layout's own image in iv_caution.
	 */
	protected int mCautionIconID = -1;

	//alert text
	protected TextView tv_title,tv_msg;
	/**
	 * When both a plain and a Spanned value are set, onInitLayout shows the plain String.
	 */
	protected String mContent,mTitle;
	protected Spanned mSpannedContent,mSpannedTitle;

	//alert button
	protected View btn_posi,btn_nega;
	/**
	 * null makes onInitLayout fall back to the dialog_button_posi and dialog_button_nega string
	 * resources.
	 */
	protected String mButtonTxtPosi = null,mButtonTxtNega = null;
	protected int mPosiBackground = -1;
	protected int mRippleColor = Color.rgb(119,205,201);

	//chained receiver
	private DialogCallback mOnDialogResult;
	/**
	 * Notified only by the animated dismiss path; dismiss(false) and the path with no ly_dialog
	 * close without calling it.
	 */
	protected DialogAnimationListener mOnDialogAnimationListener;

	/**
	 * True from the start to the end of the slide-down, so a second dismiss() during the animation
	 * is ignored.
	 */
	protected boolean mIsDismissStart = false;
	/**
	 * onDismissStart fires when the slide-down begins, and onDismissEnd after the Dialog has
	 * actually closed.
	 */
	public interface DialogAnimationListener{
		void onDismissStart();
		void onDismissEnd();
	}
	/**
	 * Called with this dialog as argument; the dialog does not close itself on either result, so
	 * the callback has to call dismiss.
	 */
	public interface DialogCallback{
		void onResultPositive(BaseDialog dialog);
		void onResultNegative(BaseDialog dialog);
	}
	/**
	 * Raised at the start of both the slide-up and the slide-down; onClickView drops clicks while
	 * it is true.
	 */
	protected boolean mIsBlocking = false;
	/**
	 * Sets no callback, so clicks do nothing until setOnDialogResult is called.
	 */
	public BaseDialog(Context context) { super(context, R.style.CustomAlertDialog);	}
	public BaseDialog(Context context, Spanned mSpannedTitle, Spanned mSpannedContent, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mSpannedTitle = mSpannedTitle;
		this.mSpannedContent = mSpannedContent;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog(Context context, Spanned mSpannedTitle, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mSpannedTitle = mSpannedTitle;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog(Context context, String mTitle, String mContent, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mTitle = mTitle;
		this.mContent = mContent;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog(Context context, String mTitle, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mTitle = mTitle;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog(Context context, Spanned mSpannedTitle, String mContent, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mSpannedTitle = mSpannedTitle;
		this.mContent = mContent;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog(Context context, String mTitle, Spanned mSpannedContent, DialogCallback mOnDialogResult) {
		super(context, R.style.CustomAlertDialog);
		this.mTitle = mTitle;
		this.mSpannedContent = mSpannedContent;
		this.mOnDialogResult = mOnDialogResult;
	}
	public BaseDialog setDialogType(DialogType type){
		this.mAlertType = type;
		return this;
	}
	/** if {@link DialogType} is Custom, need a Layout Resource with your Data*/
	public BaseDialog setCustomType(String layoutResName){
		return this;
	}
	public BaseDialog setAlertButtonPosi(int res){	return setAlertButtonPosi(getContext().getString(res)); }
	public BaseDialog setAlertButtonNega(int res){	return setAlertButtonNega(getContext().getString(res)); }
	public BaseDialog setAlertButtonPosi(String posi){
		this.mButtonTxtPosi = posi;
		return this;
	}
	public BaseDialog setAlertButtonNega(String nega){
		this.mButtonTxtNega = nega;
		return this;
	}

	/**
	 * -1 means unset and is read only for the CUSTOM type; onCreate overwrites it with whatever
	 * layout was resolved.
	 */
	@LayoutRes private int mLayoutResourceID = -1;
	public BaseDialog setLayoutView(@LayoutRes int layoutRes){
		this.mLayoutResourceID = layoutRes;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception during setup is logged with the layout id and swallowed, so the dialog can
		// appear only partly initialized.
		try {
			mLayoutResourceID = getLayoutRes();
			this.setContentView(mLayoutResourceID);
			mDisHelper = DisplayHelper.getInstance(getContext());

			//Layout
			ly_dialog_root = (ViewGroup)findViewById(R.id.ly_dialog_root);
			if(ly_dialog_root != null) {
				// Hidden here so nothing shows before onWindowFocusChanged starts the slide-up.
				ly_dialog_root.setVisibility(View.INVISIBLE);
			}
			ly_dialog = (ViewGroup)findViewById(R.id.ly_dialog);
			if(ly_dialog != null) {
				ly_dialog.setVisibility(View.INVISIBLE);
			}

			//optional
			onCreatedView();

			//all elements inside a layout new-ed width,height in this.
			onInitLayout();

			//all elements size adjust xml.
			resizeLayout();
		} catch (Exception e) {
			Logger.error("Jack","Exception layout : "+mLayoutResourceID+" cause by "+e.toString());
			e.printStackTrace();
		}
	}
	/** Hook Method */
	protected void onCreatedView() {
	}


	/**
	 * A subclass layout from getChideLayoutRes wins unless it is -1. Otherwise CUSTOM uses
	 * mLayoutResourceID and every other type uses the built-in layout. With CUSTOM and no layout
	 * set, it logs, calls dismiss() and returns -1. Because ly_dialog is still null at that point,
	 * that dismiss closes at once.
	 */
	@LayoutRes private int getLayoutRes(){
		int res = getChideLayoutRes();
		if(getChideLayoutRes() == -1){
			switch(mAlertType){
				case CUSTOM:
					if(mLayoutResourceID != -1) {
						res = mLayoutResourceID;
					}else{
						Logger.error("HJ","Need Layout resource");
						dismiss();
					}
					break;
				case USER_INPUT:
				default:
					res = R.layout.custom_dialog_user_input;
					break;
			}
		}
		return res;
	}
	/**
	 * Hook for subclasses: return a layout id to bypass the DialogType choice, or -1 to keep it.
	 */
	protected int getChideLayoutRes() {
		return -1;
	}

	@Override
	public void dismiss(){
		// Does nothing while a slide-down is running. When ly_dialog is null it closes at once
		// without animation, as dismiss(false) does.
		if(!mIsDismissStart && ly_dialog != null) {
			// The real Dialog dismissal happens only in onAnimationEnd, so the window stays up for
			// the whole animation.
			final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// mIsDismissStart stops further dismiss() calls and mIsBlocking stops button
					// clicks until the dialog is gone.
					mIsDismissStart = true;
					mIsBlocking = true;
					if(mOnDialogAnimationListener != null){
						mOnDialogAnimationListener.onDismissStart();
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Both containers are hidden again, so a later show() starts hidden and the
					// slide-up can replay.
					if(ly_dialog != null)		ly_dialog.setVisibility(View.INVISIBLE);
					mIsDismissStart = false;
					if(ly_dialog_root != null)	ly_dialog_root.setVisibility(View.INVISIBLE);
					// Calls Dialog's own dismiss; calling the override would start a fresh
					// slide-down, because mIsDismissStart was just reset.
					BaseDialog.super.dismiss();
					if(mOnDialogAnimationListener != null){
						mOnDialogAnimationListener.onDismissEnd();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			ly_dialog.startAnimation(animation);
		}else if(ly_dialog == null){
			super.dismiss();
		}
	}
	/**
	 * false skips the animation and the DialogAnimationListener callbacks entirely.
	 */
	public void dismiss(boolean isAni){
		if(isAni){
			dismiss();
		}else{
			super.dismiss();
		}
	}
	/**
	 * Runs on every focus gain, not only the first show, so the slide-up replays whenever the
	 * window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			if(ly_dialog_root != null){
				ly_dialog_root.setVisibility(View.VISIBLE);
			}
			if(ly_dialog != null){
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if(ly_dialog != null){
							ly_dialog.setVisibility(View.VISIBLE);
						}
						// Clicks stay blocked until onAnimationEnd clears the flag.
						mIsBlocking = true;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsBlocking = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				ly_dialog.startAnimation(animation);
			}
		}
	}
	/**
	 * Each view is looked up by id and skipped if the layout lacks it, so custom layouts may omit
	 * any of them. Whatever is bound here is what resizeUserInput, onClickView and
	 * disableNegativeButton use later.
	 */
	protected void onInitLayout(){
		if(getContext() != null){
			// The dummy_softkey view gets the height returned by DisplayHelper.getBottomBarHeight.
			View nav = findViewById(R.id.dummy_softkey);
			int statusBar = DisplayHelper.getInstance(getContext()).getBottomBarHeight();
			DisplayHelper.setViewHeight(statusBar,nav);
		}

		// With neither title value set, the title keeps the text from the layout.
		tv_title = (TextView)findViewById(R.id.tv_title);
		if(tv_title!= null){
			if(mTitle != null){
				tv_title.setText(mTitle);
			}else if(mSpannedTitle != null){
				tv_title.setText(mSpannedTitle);
			}
		}

		tv_msg = (TextView)findViewById(R.id.tv_msg);
		if(tv_msg != null){
			if(mContent != null){
				tv_msg.setText(mContent);
			}else if(mSpannedContent != null){
				tv_msg.setText(mSpannedContent);
			}else {
				// With no message at all, the view is set to GONE and takes no space.
				tv_msg.setVisibility(View.GONE);
			}
		}

		iv_caution = (ImageView)findViewById(R.id.iv_caution);
		if(iv_caution != null && mCautionIconID != -1){
			iv_caution.setImageResource(mCautionIconID);
		}

		btn_posi = findViewById(R.id.btn_posi);
		if(btn_posi != null){
			// A button that is not a TextView keeps its layout look and only gets the click
			// listener.
			if(btn_posi instanceof  TextView){
				if(mButtonTxtPosi != null) {
					((TextView) btn_posi).setText(mButtonTxtPosi);
				}else{
						((TextView)btn_posi).setText(getContext().getString(R.string.dialog_button_posi));
				}
				btn_posi.setOnClickListener(this);
			}else{
				btn_posi.setOnClickListener(this);
			}
		}

		btn_nega = findViewById(R.id.btn_nega);
		if(btn_nega != null){
			if(btn_nega instanceof  TextView){
				if(mButtonTxtNega != null) {
					((TextView) btn_nega).setText(mButtonTxtNega);
				}else{
						((TextView)btn_nega).setText(getContext().getString(R.string.dialog_button_nega));
				}
				btn_nega.setOnClickListener(this);
			}else{
				btn_nega.setOnClickListener(this);
			}
		}
	}
	/**
	 * Only read in onInitLayout, so it must be called before the dialog is first shown.
	 */
	public void setCautionIcon(int res){
		this.mCautionIconID = res;
	}
	public void setPosiBackground(int res){
		this.mPosiBackground = res;
	}
	public void setRippleColor(int color){
		this.mRippleColor = color;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/** for View.OnClickListener Interface*/
	@Override
	public void onClick(View v) { onClickView(v);}

	/**
	 * Ripple clicks and ordinary clicks go through the same handler.
	 */
	@Override
	public void onClickRipple(View v) { onClickView(v); }

	/**
	 * Nothing happens without a callback, while an animation runs, or for views other than the two
	 * buttons.
	 */
	private void onClickView(View v){
		if(v != null && mOnDialogResult != null && !mIsBlocking) {
			if (v == btn_posi) {
				mOnDialogResult.onResultPositive(BaseDialog.this);
			} else if (v == btn_nega) {
				mOnDialogResult.onResultNegative(BaseDialog.this);
			}
		}

	}

	public void setOnDialogResult(DialogCallback callback){
		this.mOnDialogResult = callback;
	}

	/**
	 * Converts the dimension through DisplayHelper and truncates it to int.
	 */
	protected int getSize(@DimenRes int res){
		return (int)mDisHelper.convertJpDpToPxFromDimenId(res);
	}
	/**
	 * CUSTOM passes the root layout to the hook; USER_INPUT applies the built-in sizing.
	 */
	protected void resizeLayout(){
		switch (mAlertType) {
			case CUSTOM:
				resizeCustomResizeLayout(ly_dialog_root);
				break;
			case USER_INPUT:
				resizeUserInput();
				break;
		}
	}

	/**
	 * Set Negative Buton to un-active type
	 */
	public void disableNegativeButton(){
		// btn_nega is only bound in onInitLayout, so before the dialog is created this does
		// nothing.
		if(btn_nega != null) {
			if (btn_nega instanceof TextView) {
				((TextView) btn_nega).setTextColor(Color.parseColor("#e7e7e7"));
			}
			btn_nega.setEnabled(false);
			btn_nega.setOnClickListener(null);
		}
	}


	//Overide Margin here.
	protected void resizeCustomResizeLayout(View layoutRoot) {}
	/**
	 * Sets typeface and text size on title, message and TextView buttons. The margin block casts
	 * layout params and expects ly_dialog, ly_dialog_content_wrapper, iv_caution and tv_title to
	 * exist; otherwise the exception is swallowed by onCreate.
	 */
	private void resizeUserInput(){
		mDisHelper.applyTypeface(AppFonts.fontRegular,R.dimen.custom_dialog_user_input_title_text_size,tv_title);
		mDisHelper.applyTypeface(AppFonts.fontRegular,R.dimen.custom_dialog_user_input_message_text_size,tv_msg);
		if(btn_nega != null) {
			if (btn_nega instanceof TextView) {
				mDisHelper.applyTypeface(AppFonts.fontRegular,R.dimen.custom_dialog_user_input_btn_text_size,(TextView) btn_nega);
			}
		}
		if(btn_posi != null){
			if (btn_posi instanceof TextView) {
				mDisHelper.applyTypeface(AppFonts.fontRegular,R.dimen.custom_dialog_user_input_btn_text_size,(TextView) btn_posi);
			}
		}
		// The margins are only rewritten when DisplayHelper.getScaled() is true; otherwise the XML
		// margins stay.
		if(mDisHelper.getScaled()) {
			ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams)ly_dialog.getLayoutParams();
			lp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_margin_bottom);
			lp.leftMargin = lp.rightMargin = getSize(R.dimen.custom_dialog_user_input_margin_lr);
			ly_dialog.setLayoutParams(lp);
			LinearLayout ly_content_wrapper = (LinearLayout)ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);

			lp = (ViewGroup.MarginLayoutParams)ly_content_wrapper.getLayoutParams();
			lp.topMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			lp.leftMargin = lp.rightMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			ly_content_wrapper.setLayoutParams(lp);

			lp = (ViewGroup.MarginLayoutParams)iv_caution.getLayoutParams();
			lp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_icon_margin_bottom);
			iv_caution.setLayoutParams(lp);
			lp = (ViewGroup.MarginLayoutParams)tv_title.getLayoutParams();
			lp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_title_margin_bottom);
			tv_title.setLayoutParams(lp);
		}
	}

	public void setOnDialogAnimationListener(DialogAnimationListener listener){
		this.mOnDialogAnimationListener = listener;
	}
}
