/*
 * A single-method callback for ripple clicks, which BaseDialog handles like ordinary clicks.
 */
package com.camera.base.ui;

import android.view.View;

public interface RippleClickListener{
	void onClickRipple(View v);
}
