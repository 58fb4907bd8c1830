/*
 * Renders a camera preview, or a still bitmap in its place, on the GL thread into offscreen frame
 * buffers, then presents the result and feeds it to a video recorder and an optional
 * post-processor. onSurfaceCreated builds the GL objects, onSurfaceChanged sizes them and may run
 * setupCameraPreview, and each onDrawFrame draws the source (through the effect filter when one is
 * set) into previewBuffer and copies that to the screen. Callers on other threads change state by
 * queueing runnables through glView or by raising flags that the GL thread consumes on its next
 * pass. A still image lives in imageTextureId, with -1 meaning none, and updateAspect keeps its
 * fit to the surface in vertexBuffer and texCoordBuffer. The preview mode decides whether the
 * recorder receives frames and whether the recording calls do anything.
 */
package com.camera.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.GlUtils;
import com.camera.android.engine.base.util.TexCoords;
import com.camera.android.engine.config.AppFlags;
import com.camera.android.engine.device.CameraControl;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.filter.FilterRenderer;
import com.camera.android.engine.filter.TextureRenderer;
import com.camera.android.engine.ogles.ExternalOesTexture;
import com.camera.android.engine.ogles.GlFrameBuffer;
import com.camera.android.engine.processor.PostProcessor;
import com.camera.android.engine.video.VideoRecordRenderer;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.common.VideoConfig;
import com.camera.android.engine.video.common.VideoSize;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.log.Logger;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraPreviewRenderer implements GLSurfaceView.Renderer, RenderTarget.RenderListener {
   /**
    * Current filter; replacing it goes through applyEffectFilter, which releases the old one, and
    * its init is deferred to the GL thread through shaderUpdatePending.
    */
   protected EffectFilter effectFilter;
   /**
    * Intermediate target: when a filter is set, the raw camera or image frame is drawn here first
    * and the filter reads its texture.
    */
   protected GlFrameBuffer encodeBuffer;
   private CameraControl cameraController;
   /**
    * GL name of the texture the camera frames are streamed into, created in onSurfaceCreated.
    */
   private int textureId;
   private RenderTarget cameraTexture;
   /**
    * Name of the uploaded still-image texture; -1 means none, and hasImageTexture tests exactly
    * this value.
    */
   private int imageTextureId;
   protected int displayWidth;
   protected int displayHeight;
   protected FilterRenderer imageRenderer;
   /**
    * Selects the still-image draw path in drawFilteredFrame; it is set and cleared together with
    * imageTextureId.
    */
   protected boolean hasImage;
   private boolean flipX;
   private boolean flipY;
   protected MessageHandler handler;
   private int previewWidth;
   private int previewHeight;
   private int imageWidth;
   private int imageHeight;
   private DisplayRotation rotation;

   private GLTextureAll.ScaleType scaleType;
   /**
    * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
    */
   private final float[] vertexCoords;
   private final FloatBuffer vertexBuffer;
   /**
    * Left unfilled by the constructor; updateAspect writes the rotated, flipped and possibly
    * cropped image coordinates into it.
    */
   private final FloatBuffer texCoordBuffer;
   private float[] mvpMatrix;
   private float[] projectionMatrix;
   private float[] rotationMatrix;
   private float[] viewMatrix;
   private float[] textureMatrix;
   /**
    * Always holds the unscaled full quad, so the first image pass fills the whole of encodeBuffer.
    */
   private FloatBuffer encodeVertexBuffer;
   /**
    * Coordinates for a 180-degree rotation with horizontal flip, used when the filter samples
    * encodeBuffer in the still-image path.
    */
   private FloatBuffer encodeTexCoordBuffer;
   private FloatBuffer flippedTexCoordBuffer;
   private int surfaceWidth;
   private int surfaceHeight;
   /**
    * Camera preview width divided by height, handed to the texture drawer on every camera frame.
    */
   private float cameraAspect;
   /**
    * Set from any thread to ask the next drawFilteredFrame to init the filter and size it to
    * previewBuffer; cleared there afterwards.
    */
   protected boolean shaderUpdatePending;

   protected GlFrameBuffer previewBuffer;
   private FilterRenderer overlayRenderer;
   /**
    * Raised by onReady when a camera frame arrives and consumed under the same lock in
    * drawFilteredFrame.
    */
   private boolean textureUpdatePending;
   /**
    * Counts onReady callbacks since the last reset; the value 1 triggers a one-time message to the
    * handler.
    */
   private int frameCount;
   private PostProcessor postProcessor;
   private CameraPreviewRenderer.FaceListener faceListener;
   private Camera.FaceDetectionListener faceDetectionListener;
   private long lastFrameTime;
   private TextureRenderer textureDrawer;
   /**
    * Set by requestPreviewRefresh so that the next onSurfaceChanged runs setupCameraPreview.
    */
   private boolean previewRefreshPending;
   /**
    * Divisor for the video output height in setupVideoPreview; 0 makes the output square.
    */
   private float aspectRatio;
   /**
    * Passed to the recorder with every video frame; setVideoScale replaces infinite or zero values
    * with 1.
    */
   private float videoScale;
   private GLTextureAll glView;
   private VideoRecordRenderer videoRecorder;
   /**
    * True when video mode was entered before the surface had a size; setupVideoPreview completes
    * the recorder setup and clears it.
    */
   private boolean pendingVideoSetup;
   /**
    * While true in video mode, onSurfaceCreated skips building GL objects and onSurfaceChanged
    * only notifies the handler.
    */
   private boolean paused;
   private boolean isPauseRecording;
   private long pauseTime;
   private CameraPreviewRenderer.PreviewMode mode;

   /**
    * Only fills CPU-side buffers and matrices; no GL call happens here, because the GL objects are
    * created later in onSurfaceCreated.
    */
   public CameraPreviewRenderer(EffectFilter filter, GLTextureAll glTextureAll) {
      this.vertexCoords = new float[] { -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };
      this.imageTextureId = -1;
      this.rotation = DisplayRotation.NORMAL;
      this.scaleType = GLTextureAll.ScaleType.CENTER_INSIDE;
      this.mvpMatrix = new float[16];
      this.projectionMatrix = new float[16];
      this.rotationMatrix = new float[16];
      this.viewMatrix = new float[16];
      this.textureMatrix = new float[16];
      this.cameraAspect = 1.0F;
      this.textureUpdatePending = false;
      this.frameCount = 0;
      this.aspectRatio = 1.0F;
      this.videoScale = 1.0F;
      this.isPauseRecording = false;
      this.mode = CameraPreviewRenderer.PreviewMode.STILL_IMAGE;
      this.pauseTime = -1L;
      // Reads faceListener at callback time, so a listener installed later still receives faces,
      // and nothing is forwarded while it is null.
      this.faceDetectionListener = new Camera.FaceDetectionListener() {
         @Override
         public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (CameraPreviewRenderer.this.faceListener != null) {
               CameraPreviewRenderer.this.faceListener.onFacesDetected(faces);
            }

         }
      };
      this.glView = glTextureAll;
      this.effectFilter = filter;
      // Direct buffers in native byte order are required for GLES to read vertex data; each float
      // takes 4 bytes, so 8 coordinates need 32 bytes.
      this.vertexBuffer = ByteBuffer.allocateDirect(this.vertexCoords.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
      ((Buffer) this.vertexBuffer.put(this.vertexCoords)).position(0);
      this.texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
      this.encodeVertexBuffer = ByteBuffer.allocateDirect(this.vertexCoords.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
      ((Buffer) this.encodeVertexBuffer).clear();
      ((Buffer) this.encodeVertexBuffer.put(this.vertexCoords)).position(0);
      this.encodeTexCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
      ((Buffer) this.encodeTexCoordBuffer).clear();
      ((Buffer) this.encodeTexCoordBuffer.put(TexCoords.forRotation(DisplayRotation.fromDegrees(180), true, false))).position(0);
      this.flippedTexCoordBuffer = ByteBuffer.allocateDirect(TexCoords.DEFAULT.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
      ((Buffer) this.flippedTexCoordBuffer).clear();
      ((Buffer) this.flippedTexCoordBuffer.put(TexCoords.forRotation(DisplayRotation.fromDegrees(180), true, false))).position(0);
      this.videoRecorder = new VideoRecordRenderer();
      this.paused = false;
      Matrix.setIdentityM(this.textureMatrix, 0);
   }

   /**
    * The mode is stored right away on the caller's thread, while the texture and recorder work is
    * queued to the GL thread.
    */
   public void setPreviewMode(CameraPreviewRenderer.PreviewMode mode) {
      this.mode = mode;
      this.runOnGlThread(new Runnable() {
         @Override
         public void run() {
            Logger.e("width " + CameraPreviewRenderer.this.surfaceWidth);
            // Entering video mode drops any still image and prepares the recorder once the surface
            // size is known; going back to still mode only pauses the recorder's rendering if it
            // was initialised.
            if (CameraPreviewRenderer.this.mode != CameraPreviewRenderer.PreviewMode.STILL_IMAGE) {
               CameraPreviewRenderer.this.pendingVideoSetup = false;
               CameraPreviewRenderer.this.paused = false;
               CameraPreviewRenderer.this.clearImageTexture();
               if (CameraPreviewRenderer.this.videoRecorder != null && !CameraPreviewRenderer.this.videoRecorder.isEncoderRunning()) {
                  if (CameraPreviewRenderer.this.surfaceWidth > 0 && CameraPreviewRenderer.this.surfaceHeight > 0) {
                     Logger.e("movie setupgl ");
                     CameraPreviewRenderer.this.videoRecorder.initTextures(CameraPreviewRenderer.this.surfaceWidth, CameraPreviewRenderer.this.surfaceHeight);
                  } else {
                     // the surface has no size yet; setup runs once the preview size is known
                     CameraPreviewRenderer.this.pendingVideoSetup = true;
                  }
               }
            } else if (CameraPreviewRenderer.this.videoRecorder != null && CameraPreviewRenderer.this.videoRecorder.isInitDone()) {
               Logger.e("movie releasepartial ");
               CameraPreviewRenderer.this.videoRecorder.pauseRender();
            }

         }
      });
   }

   /**
    * In still mode with an image already loaded, this only flags the filter for re-init and keeps
    * the existing GL objects; in paused video mode it builds nothing at all.
    */
   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      GlUtils.initRendererInfo();
      if (this.mode == CameraPreviewRenderer.PreviewMode.STILL_IMAGE) {
         Logger.e("onSurfaceCreated " + this.hasImageTexture() + " gpu level : " + GlUtils.rendererType);
         if (this.hasImageTexture()) {
            if (this.effectFilter != null) {
               this.shaderUpdatePending = true;
            }

            return;
         }
      } else {
         Logger.e("onSurfaceCreated  gpu level : " + GlUtils.rendererType);
         if (this.paused) {
            return;
         }
      }

      // From here on the full GL pipeline is rebuilt: camera texture, both frame buffers, overlay,
      // texture drawer and image renderer, followed by post-processor and recorder setup.
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      GLES20.glDisable(2929);
      GLES20.glDepthMask(false);
      int[] textures = new int[1];
      GLES20.glGenTextures(textures.length, textures, 0);
      this.textureId = textures[0];
      this.cameraTexture = new ExternalOesTexture(this.textureId);
      this.cameraTexture.setListener(this);
      GLES20.glBindTexture(this.cameraTexture.getTextureId(), this.textureId);
      GlUtils.setTextureParams(this.cameraTexture.getTextureId(), 9729, 9729);
      GLES20.glBindTexture(3553, 0);
      this.previewBuffer = new GlFrameBuffer();
      this.overlayRenderer = new FilterRenderer();
      this.overlayRenderer.init();
      this.encodeBuffer = new GlFrameBuffer();
      this.textureDrawer = new TextureRenderer(this.cameraTexture.getTextureId());
      this.textureDrawer.init();
      // Any camera update raised before this surface existed refers to the old texture, so it is
      // dropped under the same lock onReady uses.
      synchronized (this) {
         this.textureUpdatePending = false;
      }

      if (this.postProcessor != null) {
         this.postProcessor.init();
      }

      if (this.effectFilter != null) {
         this.shaderUpdatePending = true;
      }

      // The maximum texture size is queried only once, while EngineSettings still holds 0.
      if (EngineSettings.maxSize == 0) {
         GlUtils.initMaxTextureSize();
      }

      // Eye at z=5 looking at the origin with +Y up; combined with the frustum near plane of 5,
      // the quad at z=0 spans the full width of the viewport.
      Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
      this.imageRenderer = new FilterRenderer();
      this.imageRenderer.init();
      // The recorder gets its own surface-created callback, so it can build its GL state on this
      // context.
      if (this.videoRecorder != null) {
         this.videoRecorder.onSurfaceCreated(gl, config);
      }

      if (this.handler != null) {
         this.handler.removeMessages(5858);
         this.handler.sendEmptyMessage(5858);
      }

   }

   /**
    * With an image loaded or in paused video mode, nothing is resized; only the handler is
    * notified.
    */
   @Override
   @TargetApi(18)
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      Logger.e("onSurfaceChanged " + this.hasImageTexture() + " surface size : " + width + " x " + height);
      if (this.hasImageTexture()) {
         if (this.handler != null) {
            this.handler.sendEmptyMessage(5859);
         }

      } else if (this.paused) {
         if (this.handler != null) {
            this.handler.sendEmptyMessage(5859);
         }

      } else {
         if (this.previewBuffer != null) {
            this.previewBuffer.setSize(width, height);
         }

         if (this.encodeBuffer != null) {
            this.encodeBuffer.setSize(width, height);
         }

         if (this.overlayRenderer != null) {
            this.overlayRenderer.setOutputSize(width, height);
         }

         if (this.effectFilter != null) {
            this.effectFilter.setOutputSize(width, height);
         }

         this.surfaceWidth = width;
         this.surfaceHeight = height;
         this.updateAspect();
         // Example: a 1080x1920 surface gives aspect 1.778, so the frustum spans -1..1
         // horizontally and -1.778..1.778 vertically between depths 5 and 7.
         float aspect = (float) height / (float) width;
         Matrix.frustumM(this.projectionMatrix, 0, -1.0F, 1.0F, -aspect, aspect, 5.0F, 7.0F);
         if (this.handler != null) {
            this.handler.removeMessages(5859);
            this.handler.sendEmptyMessage(5859);
         }

         // A preview setup requested earlier is run here, because it needs the surface size that
         // has just been recorded.
         if (this.previewRefreshPending) {
            this.setupCameraPreview();
         }

      }
   }

   /**
    * The output height is the camera height divided by aspectRatio; an aspectRatio of 0 means
    * square. For example, height 1080 with ratio 1.125 gives 960. updateSurfaceSize is passed
    * the height before the width.
    */
   private synchronized void setupVideoPreview(final Camera.Size size, int surfaceWidth, int surfaceHeight) {
      // Camera sizes are usually landscape, so the width and height are swapped into the
      // portrait-ordered arguments passed below.
      int outputHeight = size.height;
      int outputWidth = size.width;
      if (this.aspectRatio != 0.0F) {
         outputHeight = (int) ((float) outputHeight / this.aspectRatio);
      } else {
         outputHeight = outputWidth;
      }

      boolean needsRecreate = this.videoRecorder.updateSurfaceSize(surfaceWidth, surfaceHeight, outputHeight, outputWidth, this.glView);
      // This completes the video setup that setPreviewMode deferred while the surface size was still
      // zero.
      if (this.pendingVideoSetup && this.videoRecorder != null) {
         this.videoRecorder.initTextures(surfaceWidth, surfaceHeight);
         this.pendingVideoSetup = false;
      }

      Logger.e(
            "setup b612 preview size: w:" + outputHeight + " h:" + outputHeight + " " + needsRecreate + " " + this.imageWidth + " "
                  + this.imageHeight);
   }

   /**
    * Runs once per requested render, drawing into previewBuffer and then presenting it on the
    * default framebuffer; nothing happens before onSurfaceCreated or after previewBuffer is
    * released.
    */
   @Override
   @SuppressLint({ "WrongCall" })
   public void onDrawFrame(GL10 gl) {
      if (this.previewBuffer != null && !this.previewBuffer.isReleased()) {
         this.lastFrameTime = System.currentTimeMillis();
         this.previewBuffer.bind();
         GLES20.glViewport(0, 0, this.previewBuffer.getWidth(), this.previewBuffer.getHeight());
         boolean ready;
         try {
            ready = this.drawFilteredFrame(this.previewBuffer);
            // A false result means encodeBuffer is missing or released, so the frame is skipped
            // without touching the screen.
            if (!ready) {
               return;
            }
         } catch (Exception ignored) {
            // the frame is still presented when filtering fails
         }

         // Switches back to the window framebuffer so the overlay draws the finished previewBuffer
         // texture on screen.
         GLES20.glBindFramebuffer(36160, 0);
         GLES20.glViewport(0, 0, this.previewBuffer.getWidth(), this.previewBuffer.getHeight());
         GLES20.glClear(16640);
         if (this.overlayRenderer != null) {
            this.overlayRenderer.draw(this.previewBuffer.getTextureId(), null);
         }

         // The recorder gets the same filtered texture that is shown, stamped with wall-clock
         // milliseconds.
         if (this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null) {
            this.videoRecorder.drawFrame(System.currentTimeMillis(), this.previewBuffer.getTextureId(), this.videoScale);
         }

         // A post-processor installed after surface creation is initialised lazily here before its
         // first draw.
         if (this.postProcessor != null) {
            ready = this.postProcessor.isInitialized();
            if (!ready) {
               this.postProcessor.init();
            }

            this.postProcessor.draw();
         }

      }
   }

   /**
    * Draws the current source into encodeBuffer (or straight into the bound target when no filter
    * is set), then has the filter draw from encodeBuffer into previewFrameBuffer; returns false
    * only when encodeBuffer is missing or released.
    */
   private boolean drawFilteredFrame(GlFrameBuffer previewFrameBuffer) {
      if (this.encodeBuffer != null && !this.encodeBuffer.isReleased()) {
         // Synchronised with onReady so a frame that arrives while this runs raises the flag again
         // and is handled on the next draw instead of being lost.
         synchronized (this) {
            if (this.textureUpdatePending) {
               this.cameraTexture.release();
               this.cameraTexture.setVertexCoords(this.textureMatrix);
               this.textureUpdatePending = false;
            }
         }

         // The filter's init runs here, on the GL thread, regardless of which thread set the flag.
         if (this.shaderUpdatePending) {
            Logger.e("GLEncodingWork update shader");
            if (this.effectFilter != null) {
               this.effectFilter.init();
               this.effectFilter.setOutputSize(this.previewBuffer.getWidth(), this.previewBuffer.getHeight());
            }

            this.shaderUpdatePending = false;
         }

         if (this.effectFilter != null) {
            this.encodeBuffer.bind();
            GLES20.glViewport(0, 0, this.encodeBuffer.getWidth(), this.encodeBuffer.getHeight());
         }

         // The model-view-projection is projection x (view x rotation), so the camera rotation
         // from setupCameraPreview is applied first.
         float[] viewRotation = new float[16];
         Matrix.multiplyMM(viewRotation, 0, this.viewMatrix, 0, this.rotationMatrix, 0);
         Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, viewRotation, 0);
         // A still image is drawn across the full quad with fitted texture coordinates; otherwise
         // the camera texture is drawn with the MVP, texture matrix and camera aspect.
         if (this.hasImage) {
            this.imageRenderer.draw(this.imageTextureId, this.encodeVertexBuffer, this.texCoordBuffer);
         } else {
            this.textureDrawer.drawTexture(this.textureId, this.mvpMatrix, this.textureMatrix, this.cameraAspect);
         }

         // The second pass targets the caller's buffer; in the image path the filter uses the
         // aspect-fitted vertexBuffer, so the letterbox is applied at this stage.
         previewFrameBuffer.bind();
         GLES20.glViewport(0, 0, previewFrameBuffer.getWidth(), previewFrameBuffer.getHeight());
         GLES20.glClear(16384);
         GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
         if (this.effectFilter != null) {
            if (this.hasImage) {
               this.effectFilter.draw(this.encodeBuffer.getTextureId(), previewFrameBuffer, this.vertexBuffer, this.encodeTexCoordBuffer);
            } else {
               this.effectFilter.draw(this.encodeBuffer.getTextureId(), previewFrameBuffer);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Any existing processor is released before being replaced; passing null releases it and leaves
    * none, and the new one is initialised either by onSurfaceCreated or lazily in onDrawFrame.
    */
   public void setPostProcessor(PostProcessor processor) {
      if (this.postProcessor != null) {
         this.postProcessor.release();
         this.postProcessor = null;
      }

      this.postProcessor = processor;
   }

   /**
    * Reads back encodeBuffer, which holds the unfiltered source when a filter is active;
    * GlFrameBuffer.toBitmap does the actual read.
    */
   public Bitmap readEncodeBitmap(int quality, boolean flag, boolean forceSquare) {
      return this.encodeBuffer.toBitmap(quality, flag, forceSquare);
   }

   /**
    * Releases the buffers, processor, renderers, filter and recorder GL state, and clears glView
    * and handler, so later queued work and render requests no longer reach the view.
    */
   public void release() {
      if (this.previewBuffer != null) {
         this.previewBuffer.release();
      }

      if (this.postProcessor != null) {
         this.postProcessor.release();
         this.postProcessor = null;
      }

      if (this.overlayRenderer != null) {
         this.overlayRenderer.destroy();
      }

      this.glView = null;
      this.handler = null;
      this.clearImageTexture();
      if (this.encodeBuffer != null) {
         this.encodeBuffer.release();
      }

      if (this.imageRenderer != null) {
         this.imageRenderer.destroy();
      }

      if (this.effectFilter != null) {
         this.effectFilter.release();
      }

      if (this.videoRecorder != null) {
         this.videoRecorder.releaseGL();
      }

   }

   /**
    * Called for each new camera frame: counts it, marks the texture for update and asks for a
    * render.
    */
   @Override
   public synchronized void onReady(RenderTarget target) {
      // Example: after a reset the first call sees 0 and sends nothing, the second sees 1 and
      // sends the message, and later calls see 2 and above.
      if (this.frameCount == 1 && this.handler != null) {
         this.handler.sendEmptyMessage(807);
      }

      ++this.frameCount;
      this.textureUpdatePending = true;
      this.requestRender();
   }

   /**
    * Setting the count back to 0 re-arms the message that onReady sends on the second frame.
    */
   public void resetFrameCounter() {
      this.frameCount = 0;
   }

   /**
    * Only raises the flag; the setup itself runs in the next onSurfaceChanged.
    */
   public void requestPreviewRefresh() {
      this.previewRefreshPending = true;
   }

   /**
    * Requires setCameraHelper and onSurfaceCreated to have run first; exceptions from reading the
    * preview size or configuring the texture are logged and give false.
    */
   public boolean setupCameraPreview() {
      boolean result = false;
      this.previewRefreshPending = false;
      this.frameCount = 0;
      Matrix.setIdentityM(this.rotationMatrix, 0);
      // The camera's picture orientation becomes a rotation about Z that is used in the MVP built
      // in drawFilteredFrame.
      Matrix.rotateM(this.rotationMatrix, 0, this.cameraController.getPictureOrientation(), 0.0F, 0.0F, 1.0F);
      if (this.surfaceHeight > 0 && this.surfaceWidth > 0) {
         float aspect = (float) this.surfaceHeight / (float) this.surfaceWidth;
         Matrix.frustumM(this.projectionMatrix, 0, -1.0F, 1.0F, -aspect, aspect, 5.0F, 7.0F);
         Matrix.rotateM(this.projectionMatrix, 0, 0.0F, 0.0F, 0.0F, 1.0F);
      }

      try {
         // The Camera.Size is captured as final so the queued video setup uses this exact size,
         // while the surface dimensions are read only when that task runs.
         final Camera.Size previewSize = this.cameraController.getPreviewSize();
         this.previewWidth = previewSize.width;
         this.previewHeight = previewSize.height;

         this.cameraTexture.setSize(this.previewWidth, this.previewHeight);
         this.cameraTexture.setCamera(this.cameraController);
         Logger.e("ggg setCameraPreivew preview : " + this.previewWidth + " x " + this.previewHeight);
         // Example: a 1920x1080 preview gives an aspect of 1.778.
         this.cameraAspect = (float) this.previewWidth / (float) this.previewHeight;
         if (this.videoRecorder != null) {
            // The video setup is queued to the GL thread because setupVideoPreview configures
            // recorder textures.
            this.glView.queueGlTask(new Runnable() {
               @Override
               public void run() {
                  CameraPreviewRenderer.this.setupVideoPreview(previewSize, CameraPreviewRenderer.this.surfaceWidth,
                        CameraPreviewRenderer.this.surfaceHeight);
               }
            });
            if (this.handler != null) {
               this.handler.sendEmptyMessage(6030);
            }
         }

         result = true;
      } catch (Exception error) {
         Logger.e("ggg setCameraPreivew error : " + error.getLocalizedMessage());
      }

      return result;
   }

   /**
    * Both buffers are read on the calling thread, while the callback is posted to the handler;
    * unless either AppFlags switch is set, the snapshot is also loaded right away as the still
    * image, with a fresh filter and normal rotation.
    */
   public void captureMuteMode(boolean encodeBuffer, int quality, final boolean flag, boolean forceSquare,
         final CameraPreviewRenderer.BitmapCallback callback) {
      final Bitmap encodeBitmap = encodeBuffer ? this.readEncodeBitmapRaw(quality, flag, forceSquare) : null;

      final Bitmap snapshot = this.readPreviewBitmap(quality, flag, forceSquare);
      // loadImageBitmap is called directly here rather than queued, so the snapshot texture is
      // uploaded on this same thread.
      if (!AppFlags.skipSnapshotPreview && !AppFlags.skipSnapshotReload) {
         this.loadImageBitmap(snapshot, false, null, new EffectFilter(new FilterRenderer()), DisplayRotation.NORMAL,
               false, false);
      }

      this.handler.post(new Runnable() {
         @Override
         public void run() {
            if (callback != null) {
               callback.onBitmapsReady(encodeBitmap, snapshot);
            }

         }
      });
   }

   /**
    * Same as captureMuteMode but through the copy readers, never square, and without reloading the
    * snapshot.
    */
   public void captureMuteModeColl(int quality, final boolean flag, boolean encodeBuffer,
         final CameraPreviewRenderer.BitmapCallback callback) {
      // Only the preview bitmap is always read; the encode bitmap is read only on request and is
      // otherwise delivered to the callback as null.
      final Bitmap encodeBitmap = encodeBuffer ? this.readEncodeBitmap(quality, flag, false) : null;

      final Bitmap snapshot = this.readPreviewBitmapCopy(quality, flag, false);
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            if (callback != null) {
               callback.onBitmapsReady(encodeBitmap, snapshot);
            }

         }
      });
   }

   /**
    * Must be called before setupCameraPreview, which reads the orientation and preview size from
    * this object.
    */
   public void setCameraHelper(CameraControl cameraController) {
      this.cameraController = cameraController;
   }

   public void setOnFaceDetectionListener(CameraPreviewRenderer.FaceListener faceListener) {
      this.faceListener = faceListener;
   }

   /**
    * Work is silently dropped when glView is null, for example after release.
    */
   protected void runOnGlThread(Runnable task) {
      if (this.glView != null) {
         this.glView.queueGlTask(task);
      }

   }

   /**
    * Queues the filter swap so its release and replacement happen on the GL thread.
    */
   public void setShader(final EffectFilter effectFilter) {
      this.runOnGlThread(new Runnable() {
         @Override
         public void run() {
            CameraPreviewRenderer.this.applyEffectFilter(effectFilter);
         }
      });
   }

   /**
    * A null filter is ignored; otherwise the old filter is released at once and the new one is
    * initialised on the next drawn frame.
    */
   public void applyEffectFilter(EffectFilter nextFilter) {
      if (nextFilter != null) {
         if (this.effectFilter != null) {
            this.effectFilter.release();
         }

         this.effectFilter = nextFilter;
         this.shaderUpdatePending = true;
         this.requestRender();
      }

   }

   public EffectFilter getEffectFilter() {
      return this.effectFilter;
   }

   /**
    * Queued, so hasImageTexture keeps returning true until the GL thread has run the deletion.
    */
   public void clearImageTexture() {
      this.runOnGlThread(new Runnable() {
         @Override
         public void run() {
            int[] textures = new int[] { CameraPreviewRenderer.this.imageTextureId };
            GLES20.glDeleteTextures(1, textures, 0);
            CameraPreviewRenderer.this.imageTextureId = -1;
            CameraPreviewRenderer.this.hasImage = false;
         }
      });
   }

   /**
    * Tests the texture id rather than hasImage; the lifecycle callbacks rely on this to keep image
    * mode intact.
    */
   public boolean hasImageTexture() {
      return this.imageTextureId != -1;
   }

   /**
    * Keeps the current rotation, flips and filter.
    */
   public void setImageBitmap(Bitmap bitmap, boolean recycle, MessageHandler handler) {
      this.setImageBitmap(bitmap, recycle, handler, null, null, false, false);
   }

   /**
    * A null bitmap is ignored; otherwise the upload is queued to the GL thread and the bitmap must
    * not be recycled by the caller before it runs.
    */
   public void setImageBitmap(final Bitmap bitmap, final boolean recycle, final MessageHandler handler,
         final EffectFilter nextFilter, final DisplayRotation newRotation, final boolean flipX, final boolean flipY) {
      if (bitmap != null) {
         this.runOnGlThread(new Runnable() {
            @Override
            public void run() {
               CameraPreviewRenderer.this.loadImageBitmap(bitmap, recycle, handler, nextFilter, newRotation, flipX, flipY);
            }
         });
      }

   }

   /**
    * Replaces the still-image texture with this bitmap, updates the fit, and optionally swaps the
    * filter; it must run on the GL thread because it deletes and creates textures.
    */
   private void loadImageBitmap(Bitmap sourceBitmap, boolean recycle, MessageHandler handler, EffectFilter nextFilter,
         DisplayRotation newRotation, boolean flipX, boolean flipY) {
      if (sourceBitmap != null) {
         if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // The previous image texture is deleted first, so at most one image texture exists at
            // a time.
            if (this.imageTextureId != -1) {
               int[] textures = new int[] { this.imageTextureId };
               GLES20.glDeleteTextures(1, textures, 0);
               this.imageTextureId = -1;
               this.hasImage = false;
            }

            Bitmap paddedBitmap = null;
            Logger.e("setImageBitmap start resizeBitmap jni : " + (sourceBitmap.getWidth() % 2 == 1) + " "
                  + sourceBitmap.getHeight());
            // odd widths are padded by one pixel before the upload
            if (sourceBitmap.getWidth() % 2 == 1) {
               Paint paint = new Paint();
               paint.setAntiAlias(true);
               paint.setFilterBitmap(true);
               // Example: a 1081x1920 source becomes 1082x1920, drawn at the origin, so the extra
               // column on the right is transparent.
               paddedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + 1, sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(paddedBitmap);
               canvas.drawARGB(0, 0, 0, 0);
               canvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, paint);
            }

            this.hasImage = true;
            Bitmap uploadBitmap = null;
            if (paddedBitmap != null) {
               uploadBitmap = paddedBitmap;
            } else {
               uploadBitmap = sourceBitmap;
            }

            // The native helper uploads the bitmap and returns the new texture name, which becomes
            // the current image.
            this.imageTextureId = ImageNativeLibrary.glTexImage2D(uploadBitmap, -1);
            // The source is recycled only when requested, while the padded copy is always
            // recycled; each recycle sends the same message to the renderer's own handler, not the
            // parameter.
            if (recycle && sourceBitmap != null && !sourceBitmap.isRecycled()) {
               sourceBitmap.recycle();
               if (this.handler != null) {
                  this.handler.sendEmptyMessage(5863);
               }
            }

            if (paddedBitmap != null && !paddedBitmap.isRecycled()) {
               paddedBitmap.recycle();
               if (this.handler != null) {
                  this.handler.sendEmptyMessage(5863);
               }
            }

            // The 806 notice goes to the handler passed in, which can differ from the field used
            // just above.
            if (handler != null) {
               handler.sendEmptyMessage(806);
            }

            // Rotation and both flips change only when a rotation is supplied; a null rotation
            // keeps the previous values, even for the flips.
            if (newRotation != null) {
               this.rotation = newRotation;
               this.flipX = flipX;
               this.flipY = flipY;
            }

            Logger.e("setImageBitmap start resizeBitmap jni2 : " + newRotation);
            // The unpadded source size is used, and this reads the size after a possible recycle,
            // which Bitmap still reports.
            this.imageWidth = sourceBitmap.getWidth();
            this.imageHeight = sourceBitmap.getHeight();
            this.updateAspect();
            Logger.e("setImageBitmap end : " + this.imageWidth + " " + this.imageHeight + " " + this.imageTextureId + " " + recycle);
            if (nextFilter != null) {
               this.applyEffectFilter(nextFilter);
            }

         } else {
            Logger.e("setImageBitmap error : " + (sourceBitmap == null) + " " + (sourceBitmap == null || sourceBitmap
                  .isRecycled()));
         }
      }
   }

   public void setScaleType(GLTextureAll.ScaleType type) {
      this.scaleType = type;
   }

   public void setDisplayWidth(int displayWidth) {
      this.displayWidth = displayWidth;
   }

   public void setDisplayHeight(int displayHeight) {
      this.displayHeight = displayHeight;
   }

   public int getDisplayWidth() {
      return this.displayWidth;
   }

   public int getDisplayHeight() {
      return this.displayHeight;
   }

   /**
    * Recomputes the image's fit inside the surface into vertexBuffer and texCoordBuffer; it does
    * nothing until the surface and image sizes are both non-zero.
    */
   protected void updateAspect() {
      if (this.surfaceWidth != 0 && this.surfaceHeight != 0 && this.imageWidth != 0 && this.imageHeight != 0) {
         float w = (float) this.imageWidth;
         float h = (float) this.imageHeight;
         // For quarter turns the image's width and height are swapped, because the rotated image
         // is what must fit the view.
         if (this.rotation == DisplayRotation.ROTATION_90 || this.rotation == DisplayRotation.ROTATION_270) {
            w = (float) this.imageHeight;
            h = (float) this.imageWidth;
         }

         // Odd surface sizes are rounded up to even, matching the even-width padding applied to
         // uploaded images.
         int viewWidth = this.surfaceWidth;
         if (viewWidth % 2 == 1) {
            ++viewWidth;
         }

         int viewHeight = this.surfaceHeight;
         if (viewHeight % 2 == 1) {
            ++viewHeight;
         }

         // Example: a 1080x1920 surface and a 4000x3000 image give ratioW 0.27 and ratioH 0.64, so
         // the smaller (0.27) wins and the fitted size is 1080x810.
         float ratioW = (float) viewWidth / w;
         float ratioH = (float) viewHeight / h;
         float ratioMax = Math.min(ratioW, ratioH);
         this.displayWidth = Math.round(w * ratioMax);
         this.displayHeight = Math.round(h * ratioMax);
         String tag = "aspect";
         String scale = tag + " collmode : " + this.hasImageTexture() + " imgRotation : " + this.rotation + " - ratioW : "
               + ratioW + ", " + viewWidth + " / " + w + " - ratioH : " + ratioH + ", " + viewHeight + " / " + h;
         Logger.e(scale);
         scale = tag + " - ratioMax : " + ratioMax + ", sWidth : " + this.displayWidth + " sHeight" + this.displayHeight + " "
               + (float) viewWidth / (float) this.displayWidth + " " + (float) viewHeight / (float) this.displayHeight;
         Logger.e(scale);
         // Continuing the example, scaleY = 1920/810 = 2.370 and scaleX = 1080/1080 = 1.0.
         float scaleY = (float) viewHeight / (float) this.displayHeight;
         float scaleX = (float) viewWidth / (float) this.displayWidth;
         float[] vertex = this.vertexCoords;
         float[] textureCoords = TexCoords.forRotation(this.rotation, this.flipX, this.flipY);
         float[] vertex1;
         // CENTER_CROP trims the texture instead of shrinking the quad: dx = (1 - 1/2.370)/2 =
         // 0.289, so texture x becomes 0.289 and 0.711 while y stays 0 and 1.
         if (this.scaleType == GLTextureAll.ScaleType.CENTER_CROP) {
            float dx = (1.0F - 1.0F / scaleY) / 2.0F;
            float dy = (1.0F - 1.0F / scaleX) / 2.0F;
            textureCoords = new float[] { this.flipCoord(textureCoords[0], dx), this.flipCoord(textureCoords[1], dy),
                  this.flipCoord(textureCoords[2], dx), this.flipCoord(textureCoords[3], dy),
                  this.flipCoord(textureCoords[4], dx), this.flipCoord(textureCoords[5], dy),
                  this.flipCoord(textureCoords[6], dx), this.flipCoord(textureCoords[7], dy) };
            // In CENTER_CROP the quad stays full-screen, so the cropped texture fills the view.
            vertex1 = vertex;
         } else {
            // Any other scale type shrinks the quad: in the example y becomes ±1/2.370 = ±0.422
            // and x stays ±1, leaving bands above and below.
            vertex1 = new float[] { this.vertexCoords[0] / scaleX, this.vertexCoords[1] / scaleY, this.vertexCoords[2] / scaleX,
                  this.vertexCoords[3] / scaleY, this.vertexCoords[4] / scaleX, this.vertexCoords[5] / scaleY,
                  this.vertexCoords[6] / scaleX, this.vertexCoords[7] / scaleY };
         }

         ((Buffer) this.vertexBuffer).clear();
         ((Buffer) this.vertexBuffer.put(vertex1)).position(0);
         ((Buffer) this.texCoordBuffer).clear();
         ((Buffer) this.texCoordBuffer.put(textureCoords)).position(0);
      }
   }

   /**
    * Maps a corner coordinate inward by the given offset: 0 becomes size and any non-zero value
    * becomes 1 - size, so the input is expected to be 0 or 1.
    */
   private float flipCoord(float value, float size) {
      return value != 0.0F ? 1.0F - size : size;
   }

   /**
    * The fit is recomputed immediately on the calling thread, and it only has an effect once the
    * sizes are known.
    */
   public void setRotation(DisplayRotation rotation) {
      this.rotation = rotation;
      this.updateAspect();
   }

   public DisplayRotation getRotation() {
      return this.rotation;
   }

   /**
    * Reads previewBuffer, which holds the filtered frame as it is displayed.
    */
   public Bitmap readPreviewBitmap(int quality, boolean flag, boolean forceSquare) {
      return this.previewBuffer.toBitmap(quality, flag, forceSquare);
   }

   public Bitmap readPreviewBitmapCopy(int quality, boolean flag, boolean forceSquare) {
      return this.previewBuffer.toBitmap(quality, flag, forceSquare);
   }

   /**
    * Performs the same encodeBuffer read as readEncodeBitmap.
    */
   public Bitmap readEncodeBitmapRaw(int quality, boolean flag, boolean forceSquare) {
      return this.encodeBuffer.toBitmap(quality, flag, forceSquare);
   }

   /**
    * The recorder receives the same handler, so its messages reach the same place.
    */
   public void setHandler(MessageHandler handler) {
      this.handler = handler;
      if (this.videoRecorder != null) {
         this.videoRecorder.setHandler(handler);
      }

   }

   /**
    * Asks the view for another frame through its reset call; once release has cleared glView, it
    * does nothing.
    */
   protected void requestRender() {
      if (this.glView != null) {
         this.glView.reset();
      }

   }

   /**
    * All recording calls below are guarded by video mode and an existing recorder; in still mode
    * they return false, do nothing or report a size of 0x0.
    */
   public boolean startRecording(VideoConfig config, boolean successive) {
      return this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null
            && this.videoRecorder.startRecording(config, successive);
   }

   public boolean isRecorderInitDone() {
      return this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null && this.videoRecorder
            .isInitDone();
   }

   public boolean isRecording() {
      return this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null && this.videoRecorder
            .isRecording();
   }

   public void stopRecording(StopMode mode) {
      if (this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null && this.videoRecorder
            .isRecording()) {
         this.videoRecorder.stopRecording(mode);
      }

   }

   public void togglePause() {
      if (this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null) {
         this.videoRecorder.togglePause();
      }

   }

   /**
    * Returns a new 0x0 size rather than null when there is nothing to report.
    */
   public VideoSize getVideoFrameSize() {
      return this.mode != CameraPreviewRenderer.PreviewMode.VIDEO ? new VideoSize(0, 0)
            : (this.videoRecorder == null ? new VideoSize(0, 0) : this.videoRecorder.getPreviewSize());
   }

   public VideoSize getVideoOutputSize() {
      return this.mode != CameraPreviewRenderer.PreviewMode.VIDEO ? new VideoSize(0, 0)
            : (this.videoRecorder == null ? new VideoSize(0, 0) : this.videoRecorder.getOutputSize());
   }

   public boolean isRecordingPaused() {
      return this.mode == CameraPreviewRenderer.PreviewMode.VIDEO && this.videoRecorder != null && this.videoRecorder
            .isRecordingPaused();
   }

   /**
    * Only the flag changes here; it is read on the next surface callbacks and when
    * setPreviewMode's queued task runs.
    */
   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   /**
    * Infinite or zero scales fall back to 1, so the recorder is never given those values.
    */
   public void setVideoScale(float scale) {
      this.videoScale = scale;
      if (this.videoScale == Float.POSITIVE_INFINITY) {
         this.videoScale = 1.0F;
      } else if (this.videoScale == Float.NEGATIVE_INFINITY) {
         this.videoScale = 1.0F;
      } else if (this.videoScale == 0.0F) {
         this.videoScale = 1.0F;
      }

   }

   /**
    * Read later by setupVideoPreview; 0 selects square output.
    */
   public void setAspectRatio(float aspectRatio) {
      this.aspectRatio = aspectRatio;
   }

   /**
    * STILL_IMAGE is the initial mode and keeps the recorder idle; VIDEO feeds every drawn frame to
    * the recorder and enables the recording calls.
    */
   public static enum PreviewMode {
      STILL_IMAGE,
      VIDEO;

      private PreviewMode() {
      }
   }

   /**
    * Receives the faces forwarded by faceDetectionListener, on whichever thread the camera
    * delivers them.
    */
   public interface FaceListener {
      void onFacesDetected(Camera.Face[] faces);
   }

   /**
    * Called on the handler's thread; encodeBitmap is null when its read was not requested.
    */
   public interface BitmapCallback {
      void onBitmapsReady(Bitmap encodeBitmap, Bitmap snapshot);
   }
}
