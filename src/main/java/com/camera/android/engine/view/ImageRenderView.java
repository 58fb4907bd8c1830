/*
 * Declares a view that shows a bitmap through an EffectFilter, with an optional MessageHandler,
 * rotation and flips, and lets callers swap or read the effect, ask for a redraw, and reset or
 * release it.
 */
package com.camera.android.engine.view;

import android.graphics.Bitmap;

import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.base.util.MessageHandler;

public interface ImageRenderView {
    public void requestRender ();
    public void setShader(EffectFilter effect);
    public EffectFilter getShader();
    public void setImageBitmap(Bitmap bitmap, EffectFilter effect);
    public void setImageBitmap(Bitmap bitmap, MessageHandler handler, EffectFilter effect, DisplayRotation rotation, boolean flipHorizontal, boolean flipVertical);
    public void reset();
    public void release();
}
