/*
 * Wraps one OpenGL ES 2.0 program that draws a textured full-screen quad, with hooks that let
 * subclasses set extra uniforms. init compiles and links the vertex and fragment sources and
 * uploads a built-in quad. Each draw overload then uses the program, wires aPosition and
 * aTextureCoord, binds the input texture to sampler unit 0 and calls the onPreDraw hooks just
 * before drawing. release deletes the GL objects unless the renderer is marked shared, and copy
 * makes a fresh, uninitialized instance of the same class.
 */
package com.camera.android.engine.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.camera.android.engine.base.util.GlUtils;
import com.camera.android.engine.ogles.GlFrameBuffer;
import com.camera.base.util.log.Logger;

import java.nio.FloatBuffer;
import java.util.HashMap;

public class FilterRenderer {
    /**
     * Four vertices of five floats each (x, y, z, then u, v): top-left, top-right, bottom-left and
     * bottom-right of the -1..1 square. Texture coordinates run 0..1, so u follows x and v follows
     * y.
     */
    private static final float[] VERTEX_DATA = new float[]{-1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
            0.0f, 1.0f, 1.0f, -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f};

    private int vertexShaderId;
    private int fragmentShaderId;
    private int programHandle;
    private int vertexBufferId;
    /**
     * While true, release does nothing, so the GL objects survive both release and init calls.
     */
    private boolean shared;
    /**
     * Gates every draw overload; init sets it and a non-shared release clears it.
     */
    private boolean initialized;
    /**
     * Maps a name to its location, valid only for the current program, which is why release clears
     * it. Names that resolve to -1 are never stored.
     */
    private final HashMap<String, Integer> locationCache = new HashMap();

    protected String tag = FilterRenderer.class.getSimpleName();
    /**
     * The last input texture a draw bound; release resets it to 0.
     */
    protected int textureId = 0;
    /**
     * Set by fixSize; subclasses read it to ignore onSizeChanged.
     */
    protected boolean sizeFixed;
    protected boolean flipped;

    protected String vertexShaderSource;
    protected String fragmentShaderSource;


    @Override
    public Object clone() {
        return this.copy();
    }

    public FilterRenderer(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
        this.textureId = 0;
    }

    public FilterRenderer cloneFilter() {
        return this.copy();
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * The default program samples sTexture at the interpolated coordinate, copying the input
     * unchanged.
     */
    public FilterRenderer() {
        this("attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", "varying mediump vec2 vTextureCoord;\nuniform mediump sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
    }

    public void init() {
        // Frees any objects from an earlier init first. For a shared renderer release is a no-op,
        // so an already initialized shared instance keeps its program and skips compiling.
        this.release();
        if (!this.initialized) {
            this.vertexShaderId = GlUtils.compileShader(this.vertexShaderSource, 35633);
            this.fragmentShaderId = GlUtils.compileShader(this.fragmentShaderSource, 35632);
            this.programHandle = GlUtils.linkProgram(this.vertexShaderId, this.fragmentShaderId);
            this.vertexBufferId = GlUtils.createVertexBuffer(VERTEX_DATA);
            this.initialized = true;
        }

    }

    public void onSizeChanged(int width, int height) {
    }

    public void setOutputSize(int width, int height) {
        this.onSizeChanged(width, height);
    }

    public void release() {
        if (!this.shared) {
            // Only the program handle decides whether objects exist. A fresh instance has handle 0
            // and skips the deletes.
            if (!this.isReleased()) {
                Logger.e("release !! " + this.tag + " " + this.initialized);
                GLES20.glDeleteProgram(this.programHandle);
                this.programHandle = 0;
                GLES20.glDeleteShader(this.vertexShaderId);
                this.vertexShaderId = 0;
                GLES20.glDeleteShader(this.fragmentShaderId);
                this.fragmentShaderId = 0;
                GLES20.glDeleteBuffers(1, new int[]{this.vertexBufferId}, 0);
                this.vertexBufferId = 0;
            }

            this.textureId = 0;
            this.locationCache.clear();
            this.initialized = false;
        }
    }

    public boolean isReleased() {
        return this.programHandle == 0;
    }

    public void destroy() {
        this.release();
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setActive(boolean active) {
        this.setShared(active);
    }

    /**
     * Draws the built-in quad from the vertex buffer with a 20-byte stride: three position floats
     * at offset 0 and two texture floats at offset 12. A cameraTextureId of -1 skips the texture
     * bind and leaves whatever texture is bound; the second argument goes only to onPreDraw(int).
     */
    @SuppressLint("WrongCall")
    public void draw(int cameraTextureId, int frameBufferTextureId) {
        if (this.initialized) {
            this.useProgram();
            GLES20.glBindBuffer(34962, this.vertexBufferId);
            GLES20.glEnableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glVertexAttribPointer(this.getLocation("aPosition"), 3, 5126, false, 20, 0);
            GLES20.glEnableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glVertexAttribPointer(this.getLocation("aTextureCoord"), 2, 5126, false, 20, 12);
            if (cameraTextureId != -1) {
                this.textureId = cameraTextureId;
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, cameraTextureId);
                GLES20.glUniform1i(this.getLocation("sTexture"), 0);
            }

            // The hooks run after useProgram, so subclass uniform calls land on this program, and
            // before the draw call, so they affect it.
            this.onPreDraw();
            this.onPreDraw(frameBufferTextureId);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glDisableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glBindTexture(3553, 0);
            GLES20.glBindBuffer(34962, 0);
        }
    }

    /**
     * Same as above, but the hook receives the frame buffer object instead of an int.
     */
    @SuppressLint("WrongCall")
    public void draw(int cameraTextureId, GlFrameBuffer frameBuffer) {
        if (this.initialized) {
            this.useProgram();
            GLES20.glBindBuffer(34962, this.vertexBufferId);
            GLES20.glEnableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glVertexAttribPointer(this.getLocation("aPosition"), 3, 5126, false, 20, 0);
            GLES20.glEnableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glVertexAttribPointer(this.getLocation("aTextureCoord"), 2, 5126, false, 20, 12);
            if (cameraTextureId != -1) {
                this.textureId = cameraTextureId;
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, cameraTextureId);
                GLES20.glUniform1i(this.getLocation("sTexture"), 0);
            }

            this.onPreDraw();
            this.onPreDraw(frameBuffer);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glDisableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glBindTexture(3553, 0);
            GLES20.glBindBuffer(34962, 0);
        }
    }

    /**
     * Draws from client-side coordinate buffers instead of the vertex buffer object, with two
     * floats per position and per texture coordinate. Each buffer therefore needs at least eight
     * floats for the four vertices, and only the no-argument hook runs.
     */
    @SuppressLint("WrongCall")
    public void draw(int cameraTextureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        if (this.initialized) {
            this.useProgram();
            // Rewinding to 0 matters because the pointer reads from the buffer's current position.
            gLCubeBuffer.position(0);
            GLES20.glVertexAttribPointer(this.getLocation("aPosition"), 2, 5126, false, 0, gLCubeBuffer);
            GLES20.glEnableVertexAttribArray(this.getLocation("aPosition"));
            gLTextureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.getLocation("aTextureCoord"), 2, 5126, false, 0, gLTextureBuffer);
            GLES20.glEnableVertexAttribArray(this.getLocation("aTextureCoord"));
            if (cameraTextureId != -1) {
                this.textureId = cameraTextureId;
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, cameraTextureId);
                GLES20.glUniform1i(this.getLocation("sTexture"), 0);
            }

            this.onPreDraw();
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glDisableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glBindTexture(3553, 0);
        }
    }

    /**
     * Same as the overload above, plus onPreDraw(int) with the second argument.
     */
    @SuppressLint("WrongCall")
    public void draw(int cameraTextureId, int frameBufferTextureId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        if (this.initialized) {
            this.useProgram();
            gLCubeBuffer.position(0);
            GLES20.glVertexAttribPointer(this.getLocation("aPosition"), 2, 5126, false, 0, gLCubeBuffer);
            GLES20.glEnableVertexAttribArray(this.getLocation("aPosition"));
            gLTextureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.getLocation("aTextureCoord"), 2, 5126, false, 0, gLTextureBuffer);
            GLES20.glEnableVertexAttribArray(this.getLocation("aTextureCoord"));
            if (cameraTextureId != -1) {
                this.textureId = cameraTextureId;
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, cameraTextureId);
                GLES20.glUniform1i(this.getLocation("sTexture"), 0);
            }

            this.onPreDraw();
            this.onPreDraw(frameBufferTextureId);
            GLES20.glDrawArrays(5, 0, 4);
            GLES20.glDisableVertexAttribArray(this.getLocation("aPosition"));
            GLES20.glDisableVertexAttribArray(this.getLocation("aTextureCoord"));
            GLES20.glBindTexture(3553, 0);
        }
    }


    /**
     * No-op hooks for subclasses; all of them run while this program is in use.
     */
    protected void onPreDraw() {
    }

    protected void onPreDraw(GlFrameBuffer frameBuffer) {
    }

    protected void onPreDraw(int frameBufferTextureId) {
    }


    protected final void useProgram() {
        GLES20.glUseProgram(this.programHandle);
    }

    protected final int getVertexBufferId() {
        return this.vertexBufferId;
    }

    /**
     * Tries the name as an attribute, then as a uniform. Only found locations are cached, so a
     * missing name is looked up and logged again on every call, and -1 is returned.
     */
    protected final int getLocation(String name) {
        int location;
        Integer cached = this.locationCache.get(name);
        if (cached != null) {
            location = cached;
        } else {
            location = GLES20.glGetAttribLocation(this.programHandle, name);
            if (location == -1) {
                location = GLES20.glGetUniformLocation(this.programHandle, name);
            }

            if (location == -1) {
                Logger.e("Could not get attrib or uniform location for " + name);
                location = -1;
            } else {
                this.locationCache.put(name, location);
            }
        }

        return location;
    }

    protected final int getHandle(String name) {
        return this.getLocation(name);
    }

    /**
     * Reflection needs a public no-argument constructor; when it is missing or throws, null is
     * returned. The new instance has default state and is not initialized, so subclasses that
     * carry state override this.
     */
    public FilterRenderer copy() {
        Object obj;
        FilterRenderer filter = null;
        try {
            Class<?> clz = this.getClass();
            obj = clz.getConstructor().newInstance();
        } catch (Exception e) {
            obj = null;
        }

        if (obj instanceof FilterRenderer) {
            filter = (FilterRenderer) obj;
        }
        return filter;
    }

    /**
     * Only sets the flag; the effect depends on each subclass's onSizeChanged.
     */
    public void fixSize() {
        this.sizeFixed = true;
    }
}
