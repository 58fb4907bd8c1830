/*
 * Declares a target that renders into a texture read through getTextureId, is sized by setSize,
 * takes a CameraControl and reports readiness by passing itself to RenderListener.onReady.
 */
package com.camera.android.engine.view;

import com.camera.android.engine.device.CameraControl;

public interface RenderTarget {
    public interface RenderListener {
        public void onReady(RenderTarget src);
    }
    public int getTextureId();
    public void setSize(int width, int height);
    public void setCamera(CameraControl camera);
    public void setListener(RenderListener sink);
    public void setVertexCoords(float [] coords);
    public void release();
}
