/*
 * A texture-view counterpart of GLTextureAll for still images. It owns an ImageRenderer2, keeps
 * the last bitmap in image, and calls reset after each image, shader or clearing change. Unlike
 * GLTextureAll, EGL setup always runs, with no edit-mode check, and setShader is queued onto the
 * GL thread. setScaleType and requestRender drop the renderer's image and recycle the bitmap.
 * release also queues the renderer's release and detaches the handler.
 */
package com.camera.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.ogles.EglConfigChooser;
import com.camera.android.engine.ogles.EglContextFactory;
import com.camera.android.engine.ogles.GLTextureView;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;

public class GLTextureBase extends GLTextureView implements ImageRenderView {

	/**
	 * Created in the constructor through initRenderer; most methods here use it without a null
	 * check.
	 */
	protected ImageRenderer2 renderer;

	protected Bitmap image;
	protected MessageHandler handler;

	public GLTextureBase(Context context) {
		super(context);
		initView();
	}

	public GLTextureBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		setEGLConfigChooser(new EglConfigChooser(false));
		setEGLContextFactory(new EglContextFactory());
		setEGLContextClientVersion(2);
		initRenderer();
	}

	protected void initRenderer() {
		renderer = new ImageRenderer2(null, this);
		setRenderer(renderer);
		setRenderMode(0);
	}

	@Override
	public void setShader(final EffectFilter shader) {
		if (shader == null) {
			Logger.error("setShader error : shader is null");
		} else {
			// The shader swap and the reset after it run together on the GL thread, not on the
			// caller's thread.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.setShader(shader);
					reset();
				}
			});
		}
	}

	@Override
	public EffectFilter getShader() {
		return renderer == null ? null : renderer.getShader();
	}

	@Override
	public void reset() {
		super.reset();
	}

	public void setImage(Bitmap image) {
		// Takes no filter and has no null check; reset follows the renderer update.
		this.image = image;
		renderer.setImageBitmap(image, false, null);
		reset();
	}

	@Override
	public void setImageBitmap(Bitmap image, EffectFilter effectFilter) {
		// A null filter is logged and the whole call is ignored, including the new bitmap.
		if (effectFilter == null) {
			Logger.error("setImageAllParam error : filter is null");
		} else {
			this.image = image;
			renderer.setImageBitmap(image, false, null, effectFilter, null, false,
					false);
			reset();
		}
	}

	@Override
	public void setImageBitmap(Bitmap image, MessageHandler handler,
			EffectFilter effectFilter, DisplayRotation orgRotation, boolean needsMirror,
			boolean isFlipVertical) {
		if (effectFilter == null) {
			Logger.error("setImageAllParam error : filter is null");
		} else {
			this.image = image;
			renderer.setImageBitmap(image, false, handler, effectFilter,
					orgRotation, needsMirror, isFlipVertical);
			reset();
		}
	}

	public Bitmap getImage() {
		return image;
	}

	public void setScaleType(ScaleType scaleType) {
		// The renderer image is cleared and the bitmap recycled, so a new image must be set;
		// setScaleTypeOnly changes the scale alone without reset.
		renderer.setScaleType(scaleType);
		renderer.clearImage();
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
		reset();
	}

	public void setScaleTypeOnly(ScaleType scaleType) {
		renderer.setScaleType(scaleType);
	}

	public void setRotation(DisplayRotation rotation) {
		renderer.setRotation(rotation);
	}

	@Override
	public void requestRender() {
		// Does not draw: it clears the image, recycles the bitmap, then calls reset.
		renderer.clearImage();
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
		reset();
	}

	public void resetImage() {
		// Drops the reference without recycling, so the caller keeps the bitmap usable.
		image = null;
		renderer.clearImage();
		reset();
	}

	@Override
	public MessageHandler getHandler() {
		return handler;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
		if (renderer != null) {
			renderer.setHandler(handler);
		}
	}

	public void recycleImageIfNeeded() {
		if (image != null && !image.isRecycled()) {
			image.recycle();
			image = null;
		}
	}

	@Override
	public void release() {
		// Same order as in GLTextureAll: the bitmap is recycled now, the renderer is released on
		// the GL thread, message 5863 is sent, then the handler is detached.
		recycleImageIfNeeded();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (renderer != null) {
					renderer.release();
				}
			}
		});
		if (handler != null) {
			handler.sendEmptyMessage(5863);
		}
		setHandler(null);
	}

	public DisplayRotation getIRotation() {
		return renderer.getRotation();
	}

	public void setFinalWidth(int width) {
		// Final width and height map to the renderer's scaled size here.
		renderer.setScaledWidth(width);
	}

	public void setFinalHeight(int height) {
		renderer.setScaledHeight(height);
	}

	public int getFinalWidth() {
		return renderer.getScaledWidth();
	}

	public int getFinalHeight() {
		return renderer.getScaledHeight();
	}

	/**
	 * A separate enum from GLTextureAll.ScaleType, with the same two values.
	 */
	public static enum ScaleType {
		CENTER_INSIDE, CENTER_CROP
	};

}
