/*
 * Owns a set of offscreen render targets, each an RGBA texture attached as the color attachment of
 * its own framebuffer object, with texture and framebuffer handles kept at the same index in two
 * parallel arrays. create() allocates the whole set after releasing any earlier one,
 * attachTexture() makes pair num the current draw target, unbind() returns to the default
 * framebuffer, and destroy() deletes both arrays and waits for GL to finish. Every method that
 * issues GL commands must run on a thread whose GL context is current. The getters and isCreated()
 * treat non-null arrays as the created state.
 */
package com.camera.android.engine.base.ogles.render;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

/**
 * OpenGLES で使用するFrame Bufferを管理するクラスです。
 * ダブルバッファリングやトリプルバッファリングで利用可能とするため複数の
 * FrameBufferをもつことが可能です。
 * このクラスは、スレッドセーフでは有りません。
 */
public class Framebuffers {

	private final static String TAG = Framebuffers.class.getSimpleName();

	/**
	 * Texture names, one per buffer; index i pairs with framebuffers[i]. Null before create() and
	 * after destroy().
	 */
	private int[] textures;
	private int[] framebuffers;

	/**
	 * Size given to the last create(); destroy() does not reset it.
	 */
	private int width;
	private int height;

	/**
	 * 指定されたテクスチャおよびFBOをカレントOpenGLコンテキストにバインドします。
	 * @param num バインドするフレームバッファの番号
     */
	public void attachTexture(int num) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[num]);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[num]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, textures[num], 0);
		// Completeness is checked after attaching, and an incomplete buffer is only logged, so the
		// caller goes on to draw into it.
		int fbRet = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (fbRet != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			int error = GLES20.glGetError();
			String str = GLU.gluErrorString(error);
			Log.e(TAG, "FBO != GL_FRAMEBUFFER_COMPLETE"
					+ ": num:" + num
					+ " fbo/tex:" + framebuffers[num]+"/"+textures[num]
					+ " fbRet:" + fbRet
					+ " glError:" + error + " " + str);
		}
	}

	/**
	 * フレームバッファの作成をします。
	 * @param width テクスチャの幅
	 * @param height テクスチャの高さ
	 * @param lowQuality trueならGL_NEAREST、falseならGL_LINEARでフィルタリングする
	 * @param number 作成するフレームバッファの個数。ダブルバッファなら2。
     */
	public void create(int width, int height, boolean lowQuality, int number) {
		this.width = width;
		this.height = height;

		// One filter is used for both minification and magnification; no mipmaps are made, and
		// GL_NEAREST and GL_LINEAR minification do not need them.
		int param = lowQuality ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
		// Releasing the previous set first keeps repeated create() calls, for example on a size
		// change, from leaving old GL objects allocated; destroy() also blocks on glFinish.
		destroy();
		textures = new int[number];
		framebuffers = new int[number];
		GLES20.glGenTextures(number, textures, 0);
		GLES20.glGenFramebuffers(number, framebuffers, 0);

		for(int i=0; i<number; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			// Null data allocates width x height RGBA storage with undefined contents, e.g.
			// 1280x720 takes 1280*720*4 = 3,686,400 bytes per texture.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, param);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, param);
			// OpenGL ES 2.0 requires clamp-to-edge wrapping for textures whose sides are not
			// powers of two.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, textures[i], 0);
		}
	}

	/**
	 * テクスチャとフレームバッファを削除し、OpenGLの処理完了を待ちます。
	 */
	public void destroy() {
		if (textures != null) {
			Log.d(TAG, "destroyFramebuffer:glDeleteTextures:length:" + textures.length);
			GLES20.glDeleteTextures(textures.length, textures, 0);
			textures = null;
		}
		if (framebuffers != null) {
			Log.d(TAG, "destroyFramebuffer:glDeleteFramebuffers:length:" + framebuffers.length);
			GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
			framebuffers = null;
		}
		// Blocks until every queued GL command, including the deletions above, has completed.
		GLES20.glFinish();
	}

	/**
	 * フレームバッファが保持するテクスチャのハンドルを取得します。
	 * @return TextureハンドルID
	 */
	public int getTexture() {
		// Only a single-buffer set has a texture here; with two or more buffers, or before
		// create(), the result is -1, so multi-buffer callers use getTexture(int).
		if (textures == null || framebuffers == null || textures.length != 1) {
			return -1;
		}
		return textures[0];
	}

	/**
	 * Restores the default framebuffer as the draw target and clears the GL_TEXTURE_2D binding on
	 * the active unit.
	 */
	public void unbind() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/**
	 * OpenGLのエラーをチェックする為のメソッドです。
	 * @param op 現在の操作（メソッド、変数名など）
     */
	public static void checkGlError(String op) {
		// glGetError reports and clears one pending error flag per call, so a later call can still
		// find another.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			String str = GLU.gluErrorString(error);
			Log.e(TAG, op + ": glError " + error + " str:" + str);
			throw new RuntimeException(op + ": glError " + error + " str:" + str);
		}
	}

	public int getFramebuffer(int i) {
		// Returns -1 before create() or when i is at or past the count; a negative i reaches the
		// array and throws ArrayIndexOutOfBoundsException.
		if (framebuffers == null || i >= framebuffers.length) {
			return -1;
		}
		return framebuffers[i];
	}

	public int getTexture(int i) {
		if (textures == null || i >= textures.length) {
			return -1;
		}
		return textures[i];
	}

	public int getCount() {
		return textures == null ? 0 : textures.length;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "tex:" + getTexture() + " fbo:" + getFramebuffer(0);
	}

	/**
	 * True from create() until destroy().
	 */
	public boolean isCreated() {
		return framebuffers != null && textures != null;
	}
}
