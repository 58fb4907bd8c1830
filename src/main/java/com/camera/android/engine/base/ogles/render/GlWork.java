package com.camera.android.engine.base.ogles.render;

/**
 *
 * OpenGES を使って描画処理を行うためのインタフェースです。
 */
public interface GlWork {

	/**
	 * Glによる描画処理の準備を行います。
	 */
	void prepare();

	/**
	 * Glによる描画処理を実行します。
	 * @param first 描画スレッドからはtrueが渡される。
	 * @return 描画処理の結果
     */
	boolean draw(boolean first);

	/**
	 * Glによる描画処理を途中で中止する場合に呼び出されるメソッドです。
	 */
	void cancel();

	/**
	 * Gl描画処理の完了後に呼び出されるメソッドです。
	 */
	void finish();
}
