/*
 * Displays one bitmap in a GLSurfaceView in two passes: the bitmap is uploaded as a texture, drawn
 * by a FilterRenderer into an offscreen GlFrameBuffer the size of the surface, and that
 * framebuffer's texture is then drawn to the screen through the current EffectFilter. Texture
 * loads and deletion are queued through the GLTextureBase, while updateLayout turns surface size,
 * image size, rotation, flips and scale type into the screen quad and the sampling coordinates.
 * The flags imageLoaded and shaderDirty tell onDrawFrame whether to draw at all and whether the
 * effect must be reset first, and a MessageHandler receives numbered messages at lifecycle points.
 */
package com.camera.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.GlUtils;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.filter.FilterRenderer;
import com.camera.android.engine.ogles.GlFrameBuffer;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer2 implements GLSurfaceView.Renderer
{
    /**
     * Queue for work that must run on the GL thread; when it is null, runOnGlThread drops the
     * work, so image loads and clears do nothing.
     */
    private GLTextureBase glThread;

    protected MessageHandler handler;

    /**
     * Full clip-space quad with corners in bottom-left, bottom-right, top-left, top-right order;
     * updateLayout builds new arrays from it and never changes it.
     */
    private final float[] vertexCoords = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };

    protected GlFrameBuffer glRenderer;
    protected EffectFilter shader;

    /**
     * Set when the effect changes or the surface is recreated; the next drawn frame resets the
     * effect, sets it up at framebuffer size, then clears the flag.
     */
    protected boolean shaderDirty;
    /**
     * True only between a finished texture upload and the next deletion; while false, onDrawFrame
     * only clears the screen.
     */
    protected boolean imageLoaded;

    protected int surfaceWidth;
    protected int surfaceHeight;

    protected int scaledWidth;
    protected int scaledHeight;

    protected int imageWidth;
    protected int imageHeight;

    /**
     * -1 means no texture; hasImage tests this value rather than imageLoaded.
     */
    protected int textureId = -1;

    private DisplayRotation imgRotation = DisplayRotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private GLTextureBase.ScaleType scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;

    private int offset = 0;

    /**
     * Screen-pass quad, rewritten by updateLayout to the fitted size; every buffer holds floats at
     * 4 bytes each in native byte order, as GL reads them.
     */
    protected final FloatBuffer positionBuffer;
    /**
     * Sampling coordinates for the offscreen pass, carrying rotation, flips and any crop; they
     * stay all zeros until updateLayout first runs.
     */
    protected final FloatBuffer textureBuffer;
    /**
     * Full quad for the offscreen pass, so the image fills the whole framebuffer before the screen
     * pass scales it.
     */
    protected final FloatBuffer vertexBuffer;
    protected final FloatBuffer outputTextureBuffer;
    /**
     * Fixed coordinates, rotated 180 degrees and flipped horizontally, used to sample the
     * framebuffer texture in the screen pass.
     */
    protected final FloatBuffer flipTextureBuffer;

    /**
     * Light grey clear colour; onDrawFrame applies it after its first clear, so the screen clear
     * of the very first frame still uses the black set in onSurfaceCreated.
     */
    private float clearRed = 0.9725f;
    private float clearGreen = 0.9725f;
    private float clearBlue = 0.9725f;

    public ImageRenderer2(EffectFilter filter, GLTextureBase gLThread) {

        glThread = gLThread;
        shader = filter;

        positionBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        positionBuffer.put(vertexCoords).position(0);

        textureBuffer =  ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.clear();
        vertexBuffer.put(vertexCoords).position(0);

        flipTextureBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flipTextureBuffer.clear();
        flipTextureBuffer.put(TexCoords.forRotation(DisplayRotation.fromDegrees(180), true, false)).position(0);

        outputTextureBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        outputTextureBuffer.clear();
        outputTextureBuffer.put(TexCoords.forRotation(DisplayRotation.fromDegrees(180), true, false)).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GlUtils.initRendererInfo();
        Logger.e("onSurfaceCreated " + hasImage() + " gpu level : " + GlUtils.rendererType);
        // A new framebuffer and image filter are built for every created surface; the framebuffer
        // gets its size only in onSurfaceChanged.
        glRenderer = new GlFrameBuffer();

        imageFilter = new FilterRenderer();
        imageFilter.init();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        // An effect kept from before must be set up again on the next frame.
        if(shader != null)
            shaderDirty = true;

        // The maximum texture size is queried only while EngineSettings.maxSize is still zero.
        if(EngineSettings.maxSize == 0){
            GlUtils.initMaxTextureSize();
        }

        if(handler != null)
            handler.sendEmptyMessage(5858);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Logger.e("onSurfaceChanged " + hasImage() + " surface size : " + width + " x " + height);
        
        // The framebuffer matches the surface, so both passes work at the surface size.
        glRenderer.setSize(width, height);

        if(shader != null)
            shader.setup(width, height);

        surfaceWidth = width;
        surfaceHeight = height;

        // updateLayout() sees the new surface size here, because surfaceWidth and
        // surfaceHeight are assigned just before.
        updateLayout();
        if(handler != null)
            handler.sendEmptyMessage(5859);
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 unused) {

        if(glRenderer == null)
            return;

        // The screen is cleared on every frame, even when no image is loaded.
        GLES20.glViewport(0, 0, glRenderer.getWidth(), glRenderer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1.0f);

        if (!imageLoaded) {
            return;
        }

        // Reset and setup of the effect happen here, on the GL thread, not in setShader.
        if (shaderDirty) {
            if (shader != null) {
                shader.reset();
                shader.setup(glRenderer.getWidth(), glRenderer.getHeight());
            }
            shaderDirty = false;
        }

        // Offscreen pass: the texture is drawn onto the full quad with textureBuffer's rotation
        // and crop.
        glRenderer.bind();

        GLES20.glViewport(0, 0, glRenderer.getWidth(), glRenderer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // If the offscreen draw throws, the exception is dropped and the screen pass still runs.
        try{
            if(imageLoaded)
                imageFilter.draw(textureId, vertexBuffer, textureBuffer);
        } catch (Exception e){

        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); // bind default screen

        // Screen pass: the framebuffer texture is drawn onto the fitted quad in positionBuffer;
        // with no effect set, only the clear colour shows.
        if (shader != null) {
            shader.draw(glRenderer.getTextureId(), 0, positionBuffer, flipTextureBuffer);
        }
    }

    protected void runOnGlThread(Runnable r) {
        if (glThread != null) {
            glThread.runOnGlThread(r);
        }
    }

    /**
     * A null argument keeps the current effect; otherwise the old effect is released, message 5863
     * goes to the handler if one is set, and the new effect is set up on the next frame.
     */
    public void setShader(final EffectFilter shader) {

        if (shader != null) {

            if (this.shader != null) {
                this.shader.release();
                if(handler != null)
                    handler.sendEmptyMessage(5863);
            }

            this.shader = shader;
            shaderDirty = true;
        }
    }

    public EffectFilter getShader() {
        return shader;
    }

    /**
     * Created in onSurfaceCreated; draws the image texture into the framebuffer.
     */
    protected FilterRenderer imageFilter;

    /**
     * Deletion runs later on the GL thread, so textureId and imageLoaded change only when the
     * queue reaches this task.
     */
    public void clearImage() {

        runOnGlThread(new Runnable()
        {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{
                        textureId
                }, 0);
                textureId = -1;
                imageLoaded = false;
            }

        });
    }

    public boolean hasImage() {
        return textureId != -1;
    }

    /**
     * Passes no effect and no rotation, so the current effect, the stored rotation and the flips
     * stay as they were.
     */
    public void setImageBitmap(final Bitmap bitmap, final boolean reload, final MessageHandler handler) {
        setImageBitmap(bitmap, reload, handler, null, null, false, false);
    }

    /**
     * Inside the runnable, handler and shader mean the parameters; the renderer's own handler is
     * reached as ImageRenderer2.this.handler. A null rotation keeps the stored rotation and
     * ignores the flip arguments, and reload is only logged.
     */
    public void setImageBitmap(final Bitmap bitmap, final boolean reload, final MessageHandler handler, final EffectFilter shader, final DisplayRotation rotation, final boolean flipHorizontal, final boolean flipVertical) {

        if (bitmap == null)
            return;

        runOnGlThread(new Runnable()
        {
            @Override
            public void run() {
                // Checked again because the bitmap may be recycled before the queued task runs.
                if (bitmap == null || bitmap.isRecycled()) {
                    Logger.e("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
                    return;
                }

                // Any earlier texture is deleted first, so only one image texture is held at a
                // time.
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{
                            textureId
                    }, 0);
                    textureId = -1;
                    imageLoaded = false;
                }


                Logger.e("setImageBitmap start resizeBitmap jni : " + ((bitmap.getWidth() % 2) == 1) + " " + bitmap.getHeight());

                // odd widths are padded to an even width before upload
                Bitmap resizeBitmap = null;
                // Example: a 1001-pixel-wide bitmap is drawn into a 1002-pixel ARGB_8888 bitmap
                // whose extra right column stays transparent.
                if(bitmap.getWidth() % 2 == 1){
                    final Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);

                    resizeBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1 , bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resizeBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }

                textureId = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : bitmap, -1);

                // The padded copy is recycled right after upload, and the renderer's own handler
                // gets 5863.
                if(resizeBitmap != null && !resizeBitmap.isRecycled()){
                    resizeBitmap.recycle();

                    if(ImageRenderer2.this.handler != null)
                        ImageRenderer2.this.handler.sendEmptyMessage(5863);
                }

                if (handler != null)
                    handler.sendEmptyMessage(800 + 6);

                if (rotation != null) {
                    imgRotation = rotation;
                    ImageRenderer2.this.flipHorizontal = flipHorizontal;
                    ImageRenderer2.this.flipVertical = flipVertical;
                }

                Logger.e("setImageBitmap start resizeBitmap jni2 : " + rotation);

                // Sizes are taken from the passed bitmap, not from the padded copy.
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                updateLayout();

                Logger.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + reload);
                // Set only after updateLayout has filled the buffers for the new image.
                imageLoaded = true;

                // A null effect keeps the current one.
                if (shader != null)
                    setShader(shader);
            }

        });
    }

    /**
     * Takes effect on the next updateLayout call, not at once.
     */
    public void setScaleType(final GLTextureBase.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Overwritten by the next updateLayout that finds all four sizes non-zero.
     */
    public void setScaledWidth(int scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public void setScaledHeight(int scaledHeight) {
        this.scaledHeight = scaledHeight;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    /**
     * Returns without change while any of the four sizes is zero, as before both a surface and an
     * image exist.
     */
    protected void updateLayout() {
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0)
            return;

        float ratioW = 0;
        float ratioH = 0;

        float rationMax = 0;

        float sWidth = imageWidth;
        float sHeight = imageHeight;

        // Quarter turns swap the sides: a 4000x3000 image at 90 degrees is fitted as 3000x4000.
        if (imgRotation == DisplayRotation.ROTATION_90 || imgRotation == DisplayRotation.ROTATION_270) {
            sHeight = imageWidth;
            sWidth = imageHeight;
        }

        int width = surfaceWidth;
        int height = surfaceHeight;

        // Odd surface sides are rounded up to even, so 1081 becomes 1082.
        if(width % 2 == 1)
            width++;

        if(height % 2 == 1)
            height++;

        ratioW = width / sWidth;
        ratioH = height / sHeight;

        // Example: surface 1080x1920 and an unrotated 4000x3000 image give ratioW 0.27 and ratioH
        // 0.64; the smaller, 0.27, yields 1080x810, so arW is 1 and arH is about 2.37.
        rationMax = Math.min(ratioW, ratioH);

        scaledWidth = Math.round(sWidth * rationMax);
        scaledHeight = Math.round(sHeight * rationMax);

        Logger.e("aspect collmode : " + hasImage() + " imgRotation : " + imgRotation + " - ratioW : " + ratioW + ", " + width + " / " + sWidth + " - ratioH : " + ratioH + ", " + height + " / " + sHeight);
        Logger.e("aspect - ratioMax : " + rationMax + ", sWidth : " + scaledWidth + " sHeight" + scaledHeight + " " + ((float)width/(float)scaledWidth) + " " + ((float)height/(float)scaledHeight));

        float arH = height / (float) scaledHeight;
        float arW = width / (float) scaledWidth;

        float vertex[] = vertexCoords;
        float[] texture = TexCoords.forRotation(imgRotation, flipHorizontal, flipVertical);

        float squash[];

        // Crop keeps the full quad and insets the sampling instead: in the example arWt = (1 -
        // 1/2.37) / 2 ≈ 0.289 trims x, so texture x of 0 and 1 become 0.289 and 0.711, while arHt
        // is 0.
        if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
            float arWt = (1.f - 1.f / arH) / 2.f;
            float arHt = (1.f - 1.f / arW) / 2.f;

            float textureScaleCoords1[] = {
                    flipCoord(texture[0], arWt), flipCoord(texture[1], arHt),
                    flipCoord(texture[2], arWt), flipCoord(texture[3], arHt),
                    flipCoord(texture[4], arWt), flipCoord(texture[5], arHt),
                    flipCoord(texture[6], arWt), flipCoord(texture[7], arHt),
            };

            texture = textureScaleCoords1;
            squash = new float[]{
                    vertex[0], vertex[1],
                    vertex[2], vertex[3],
                    vertex[4], vertex[5],
                    vertex[6], vertex[7]
            };

        } else {

            // Fit shrinks the quad: with arH ≈ 2.37, y of ±1 becomes about ±0.42, covering 810 of
            // 1920 pixels, centred.
            squash = new float[]{
                    vertex[0] / arW, vertex[1] / arH,
                    vertex[2] / arW, vertex[3] / arH,
                    vertex[4] / arW, vertex[5] / arH,
                    vertex[6] / arW, vertex[7] / arH
            };
        }

        positionBuffer.clear();
        positionBuffer.put(squash).position(0);

        textureBuffer.clear();
        textureBuffer.put(texture).position(0);
    }

    /**
     * Treats the coordinate as either 0 or 1: 0 moves in to dd, anything else moves to 1 - dd.
     */
    private float flipCoord(float x, float dd) {
        return x == 0.0f ? dd : 1.0f - dd;
    }

    /**
     * Rebuilds the buffers at once, on the calling thread.
     */
    public void setRotation(DisplayRotation rotation) {

        this.imgRotation = rotation;
        updateLayout();
    }

    public DisplayRotation getRotation() {
        return imgRotation;
    }

    public void setHandler(MessageHandler _handler) {
        this.handler = _handler;
    }

    /**
     * clearImage only queues the texture deletion, while the framebuffer, image filter and effect
     * are released at once; the handler is then cleared.
     */
    public void release(){
        clearImage();

        if(glRenderer != null)
            glRenderer.release();

        if(imageFilter != null)
            imageFilter.release();

        if(shader != null)
        	shader.release();

        handler = null;
    }
}
