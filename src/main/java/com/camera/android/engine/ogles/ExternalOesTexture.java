package com.camera.android.engine.ogles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.camera.android.engine.device.CameraControl;
import com.camera.android.engine.view.RenderTarget;

/**
 * The camera's frames on a GL_TEXTURE_EXTERNAL_OES texture.
 */
public class ExternalOesTexture implements RenderTarget, SurfaceTexture.OnFrameAvailableListener {

    private final SurfaceTexture surfaceTexture;
    private RenderListener listener;

    public ExternalOesTexture(int texName) {
        surfaceTexture = new SurfaceTexture(texName);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null) {
            listener.onReady(this);
        }
    }

    /** The texture target the frames are bound to. */
    @Override
    public int getTextureId() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void setSize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /** Sends the camera's preview into this texture. */
    @Override
    public void setCamera(CameraControl camera) {
        camera.setPreviewTexture(surfaceTexture);
    }

    @Override
    public void setListener(RenderListener sink) {
        listener = sink;
    }

    /** Fills coords with the transform of the latest frame. */
    @Override
    public void setVertexCoords(float[] coords) {
        surfaceTexture.getTransformMatrix(coords);
    }

    /** Releases the latest frame into the texture (GL thread). */
    @Override
    public void release() {
        surfaceTexture.updateTexImage();
    }
}
