package com.camera.android.engine.base.ogles.render;

/**
 * GlWorkを受け取るインタフェースです。
 */
public interface WorkCallback {
	/**
	 * GlWorkを受け取ります。
	 * @param glWork 受け取る描画処理
	 */
	void accept(GlWork glWork);
}
