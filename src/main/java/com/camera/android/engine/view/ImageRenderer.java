/*
 * Draws one bitmap, held as a GL texture, through an EffectFilter inside a GLSurfaceView.
 * onSurfaceCreated only sets a flag; the first onDrawFrame then initialises the filter with the
 * stored view size and clears the flag. setImageBitmap replaces the texture through a native
 * upload and rebuilds the vertex and texture coordinate buffers so the image covers the view at
 * the current rotation and flip. It calls GLES20 directly, so it has to run where the GL context
 * is current. Rotation and flip setters take effect only at the next setImageBitmap, because
 * updateVertexScale is called only there.
 */
package com.camera.android.engine.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.log.Logger;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("WrongCall")
public class ImageRenderer implements GLSurfaceView.Renderer {
  private EffectFilter frameDrawer;
  private FloatBuffer vertexBuffer;
  private FloatBuffer texCoordBuffer;
  private int viewWidth;
  private int viewHeight;
  private int imageWidth;
  private int imageHeight;
  private boolean surfaceReady;
  private boolean textureReady;
  /**
   * Corners of clip space: bottom-left, bottom-right, top-left, top-right.
   */
  private final float[] vertexCoords = {
      -1f, -1f,
      1f, -1f,
      -1f, 1f,
      1f, 1f,};
  /**
   * -1 marks that no texture is held.
   */
  private int textureId = -1;

  private DisplayRotation rotation = DisplayRotation.NORMAL;
  private boolean flipHorizontal = false;
  private boolean flipVertical = false;

  public ImageRenderer(EffectFilter frameDrawer) {
    this.frameDrawer = frameDrawer;
    vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
    vertexBuffer.put(vertexCoords).position(0);

    texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (frameDrawer != null) {
      this.surfaceReady = true;
    }
    Logger.e("onSurfaceCreated ");
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    this.viewWidth = width;
    this.viewHeight = height;
    Logger.e("onSurfaceChanged width : " + width + " height : " + height);
    // Before the first draw has run init, the size is applied by onDrawFrame instead; after that,
    // size changes go straight to the filter.
    if (!surfaceReady && frameDrawer != null) {
      frameDrawer.onOutputSizeChanged(width, height);
    }

  }

  @Override
  public void onDrawFrame(GL10 gl1) {
    if (gl1 != null) {
      // Filter init is deferred to the first draw after surface creation, which runs on the GL
      // thread.
      if (surfaceReady) {
        if (frameDrawer != null) {
          frameDrawer.init();
          frameDrawer.onOutputSizeChanged(this.viewWidth, this.viewHeight);
        }

        surfaceReady = false;
      }
      GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

      // Only the clear runs until a texture has been uploaded.
      if (textureReady && frameDrawer != null) {
        frameDrawer.draw(textureId, null, vertexBuffer, texCoordBuffer);
      }
    }

  }

  public void releaseTexture() {
    int[] textures = new int[1];
    textures[0] = textureId;
    GLES20.glDeleteTextures(1, textures, 0);
    textureId = -1;
    textureReady = false;
  }

  public void setImageBitmap(Bitmap bmp, boolean isTake) {
    if (bmp == null || bmp.isRecycled()) {
      Logger.e("setImageBitmap error : " + (bmp == null) + " " + (bmp == null || bmp.isRecycled()));
      return;
    }
    int[] textures = new int[1];
    textures[0] = textureId;
    // The previous texture is deleted before any new upload.
    GLES20.glDeleteTextures(1, textures, 0);

    textureId = -1;
    textureReady = false;

    Logger.e("setImageBitmap start resizeBitmap jni : " + (bmp.getWidth() % 2 == 1));
    // odd widths are padded by one pixel before upload
    Bitmap resizeBitmap = null;
    if (bmp.getWidth() % 2 == 1) {
      Paint mPaint = new Paint();
      mPaint.setDither(false);
      mPaint.setAntiAlias(true);
      mPaint.setFilterBitmap(true);

      // A 1001-pixel-wide bitmap becomes 1002 wide, with the original drawn at the left and the
      // extra column left transparent.
      resizeBitmap = Bitmap.createBitmap(bmp.getWidth() + 1, bmp.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(resizeBitmap);

      canvas.drawARGB(0, 0, 0, 0);
      canvas.drawBitmap(bmp, 0, 0, mPaint);
    }

    textureReady = true;
    // The returned id is what onDrawFrame binds; the padded copy is uploaded when one exists.
    textureId = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : bmp, -1);

    Logger.e("setImageBitmap start resizeBitmap jni end : " + (bmp.getWidth() % 2 == 1));
    if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
      resizeBitmap.recycle();
      ResourceReleaser.releaseMemory();
    }

    // from the bmp size.
    this.imageWidth = bmp.getWidth();
    this.imageHeight = bmp.getHeight();
    // Scaling uses the unpadded size, so the extra column does not change the aspect ratio.
    updateVertexScale();
  }

  private void updateVertexScale() {
    float viewWidth = this.viewWidth;
    float viewHeight = this.viewHeight;

    // For 90° and 270° the view's width and height are swapped before computing the fit.
    if (rotation == DisplayRotation.ROTATION_270 || rotation == DisplayRotation.ROTATION_90) {
      viewWidth = this.viewHeight;
      viewHeight = this.viewWidth;
    }

    // scale the image so that it fills the view
    final float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
    final int drawWidth = Math.round(imageWidth * scale);
    final int drawHeight = Math.round(imageHeight * scale);

    final float widthScale = drawWidth / viewWidth;
    final float heightScale = drawHeight / viewHeight;
    Logger.e("  " + drawWidth + " x " + drawHeight + "   " + widthScale + " x " + heightScale);
    float[] dsz = vertexCoords;
    float[] texCoords = TexCoords.forRotation(this.rotation, this.flipHorizontal, this.flipVertical);
    // Each x is divided by heightScale and each y by widthScale; in the example above the x
    // corners become about ±0.5625 and the y corners stay ±1.
    float[] vertexCoord1 = new float[] {dsz[0] / heightScale, dsz[1] / widthScale,
        dsz[2] / heightScale, dsz[3] / widthScale,
        dsz[4] / heightScale, dsz[5] / widthScale,
        dsz[6] / heightScale, dsz[7] / widthScale,};

    // clear then put refills the direct buffers already allocated in the constructor rather than
    // allocating new ones.
    vertexBuffer.clear();
    vertexBuffer.put(vertexCoord1).position(0);

    texCoordBuffer.clear();
    texCoordBuffer.put(texCoords).position(0);
  }

  public void setRotation(DisplayRotation rotation) {
    this.rotation = rotation;
  }

  /**
   * Flip flags are stored before the rotation, but neither reaches the buffers until the next
   * setImageBitmap.
   */
  public void setRotationAndFlip(DisplayRotation rotation, boolean flipHorizontal, boolean flipVertical) {
    this.flipHorizontal = flipHorizontal;
    this.flipVertical = flipVertical;
    setRotation(rotation);
  }

  public void release() {
    releaseTexture();
  }
}
