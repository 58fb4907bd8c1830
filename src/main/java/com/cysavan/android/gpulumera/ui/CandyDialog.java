/*
 * Adds a second level of dialog types on top of the base dialog. It only takes effect when the
 * base alert type is CUSTOM. setCustomType turns a name into the CustomType enum and also passes
 * it to the base class. The chosen type then decides three things: the extra child layout, which
 * only CANDY_INDUCE has; the resizing done after the base sizing; and, for FACE_DETECT_FAILED,
 * closing on touch. Every constructor passes its arguments straight to the base dialog.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.base.ui.BaseDialog;
import com.camera.base.util.AppFonts;
import com.cysavan.android.gpulumera.R;

/**
 * 사용자지정 Dialog 종류를 추가로 처리하는 Dialog
 */
public class CandyDialog extends BaseDialog {
	/**
	 * Names accepted by setCustomType. Only CANDY_INDUCE has its own layout and resizing, and only
	 * FACE_DETECT_FAILED changes how touches are handled.
	 */
	public enum CustomType{
		CUSTOM, CANDY_INDUCE, FACE_DETECT_FAILED
	}

	/**
	 * Starts as CUSTOM, which adds no layout and no resizing until setCustomType changes it.
	 */
	protected CustomType mCustomType = CustomType.CUSTOM;
	private boolean mIsAutoBeauty = false;

	public CandyDialog(final Context context, final Spanned title, final Spanned msg, final DialogCallback callback) {
		super(context, title, msg, callback);
	}

	public CandyDialog(final Context context, final Spanned title, final String msg, final DialogCallback callback) {
		super(context, title, msg, callback);
	}

	public CandyDialog(final Context context, final String title, final Spanned msg, final DialogCallback callback) {
		super(context, title, msg, callback);
	}

	public CandyDialog(final Context context, final String title, final String msg, final DialogCallback callback) {
		super(context, title, msg, callback);
	}

	public CandyDialog(final Context context, final String msg, final DialogCallback callback) {
		super(context, msg, callback);
	}

	public CandyDialog(final Context context, final Spanned msg, final DialogCallback callback) {
		super(context, msg, callback);
	}

	public CandyDialog(final Context context) {
		super(context);
	}

	public CandyDialog(Context context, boolean isBeauty){
		super(context);
		mIsAutoBeauty = isBeauty;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 사용자지정 Dialog에 해당한 layout id를 되돌려준다.
	 * @return layout id, 해당한 것이 없으면 -1
	 */
	@Override
	protected int getChideLayoutRes() {
		// -1 means there is no child layout. It is returned for every alert type other than
		// CUSTOM, and for every custom type except CANDY_INDUCE.
		int layoutRes = -1;

		/* 사용자지정 Dialog의 layout id */
		if (mAlertType == DialogType.CUSTOM) {
			switch (mCustomType) {
			case CANDY_INDUCE:
				layoutRes = R.layout.custom_dialog_candy_induce;
				break;

			default:
				break;
			}
		}

		return layoutRes;
	}

	@Override
	public BaseDialog setCustomType(String customType) {
		// The string must match an enum constant name exactly, because valueOf throws
		// IllegalArgumentException otherwise. The enum is set before the base class records the
		// same string.
		mCustomType = CustomType.valueOf(customType);
		return super.setCustomType(customType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A face-detection-failed dialog closes on any touch event, and the event is still passed
		// to the base handler afterwards.
		if(mAlertType == DialogType.CUSTOM && mCustomType == CustomType.FACE_DETECT_FAILED) {
			dismiss();
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void resizeLayout() {
		// The base sizing runs first, so the custom-type changes below override it.
		super.resizeLayout();

		if (mAlertType == DialogType.CUSTOM) {
			switch (mCustomType) {

			case CANDY_INDUCE:

				resizeCandyInduce();
				break;
			case FACE_DETECT_FAILED:
				resizeFaceDetectFailed();
			default:
				break;
			}

		}
	}
	private void resizeFaceDetectFailed() {
	}
	private void resizeCandyInduce() {
		// 텍스트 폰트 크기, 레이아웃변화
		mDisHelper.setTextStyle(AppFonts.defaultTypeface, R.dimen.custom_dialog_induce_title_text_size, new TextView[]{tv_title});
		mDisHelper.setTextStyle(AppFonts.defaultTypeface, R.dimen.custom_dialog_induce_message_text_size, new TextView[]{tv_msg});

		// Buttons are styled only when they are TextViews; the instanceof test is also false for
		// null.
		if(btn_nega != null && btn_nega instanceof TextView) {
			mDisHelper.setTextStyle(AppFonts.defaultTypeface, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_nega});
		}
		if(btn_posi != null && btn_posi instanceof TextView) {
			mDisHelper.setTextStyle(AppFonts.defaultTypeface, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_posi});
		}

		// Margins change only when the display helper reports that a resize is needed; each margin
		// is read from a dimension resource through getSize.
		if(mDisHelper.shouldResizeLayout()) {
			LinearLayout il_wrapper = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
			// This cast needs the wrapper's parent to supply MarginLayoutParams, or it throws
			// ClassCastException.
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) il_wrapper.getLayoutParams();
			param.topMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_top);
			param.leftMargin = param.rightMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_lr);
			param.bottomMargin = getSize(R.dimen.custom_dialog_induce_margin_bottom);
			il_wrapper.setLayoutParams(param);

			param = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
			param.bottomMargin = getSize(R.dimen.custom_dialog_induce_icon_margin_bottom);
			iv_caution.setLayoutParams(param);
			param = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
			param.bottomMargin = getSize(R.dimen.custom_dialog_induce_title_margin_bottom);
			tv_title.setLayoutParams(param);
		}
	}
}
