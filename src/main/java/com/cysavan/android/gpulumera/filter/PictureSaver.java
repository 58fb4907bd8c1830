/*
 * Each entry point starts a new thread: saveAsync writes the JPEG, adds a media-store row and
 * posts SaveCallback to the main looper, and saveAlbumAsync overwrites an existing picture then
 * sends the handler message from the worker thread. loadFullCapturedBitmap renders in a private
 * EGL context and posts the result to the main looper, where the camera screen passes it on to
 * saveAsync. No state is shared between calls except the two handlers.
 */
package com.cysavan.android.gpulumera.filter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.camera.android.engine.filter.EffectFilter;
import com.camera.base.util.MessageHandler;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes pictures as JPEG files into a folder and the media store, off the main thread, and
 * renders a full-size picture through a filter in its own offscreen GL context. Results come back
 * on the main thread: through SaveCallback, or as handler message 4000 with the time as a Long.
 */
public class PictureSaver {

    public interface SaveCallback {
        void onBitmapSaved(Bitmap result);

        void onUriBitmapSaved(Uri path, Bitmap result);

        void onUriFlagSaved(Uri uri, boolean result);

        void onUriSaved(Uri path);
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private final MessageHandler handler;
    /**
     * Callbacks are posted here so they run on the main thread whatever thread did the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PictureSaver(Activity activity, MessageHandler handler) {
        this.handler = handler;
    }

    /**
     * For example 1700000000123 gives "IMG_20231114_221320_123" in UTC, so pictures taken in the
     * same second get their own names; callers add the extension.
     */
    public static String formatImageName(long time) {
        // SimpleDateFormat is built per call because instances are not thread-safe.
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    /**
     * Saves the bitmap as folder/name and tells the callback the file Uri, or null with a null
     * bitmap when writing failed.
     */
    public void saveAsync(final Bitmap bitmap, final ContentResolver resolver, final String title, final long time,
                          final Location location, final String folder, final String name, final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The title goes into the media-store TITLE column, while name is the file name;
                // the media row is added only when the write succeeded, and callback may be null.
                File file = new File(folder, name);
                final boolean saved = writeJpeg(bitmap, file, location);
                if (saved) {
                    insertMedia(resolver, file, title, time);
                }
                final Uri uri = saved ? Uri.fromFile(file) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onUriBitmapSaved(uri, saved ? bitmap : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the bitmap over the album picture at imagePath, updates its media-store row and
     * posts message 4000 with the time taken.
     */
    public void saveAlbumAsync(Activity activity, final long taken, final Bitmap bitmap, final ContentResolver resolver,
                               final Location location, final String imagePath, final String imageName, String imageTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(imagePath);
                if (writeJpeg(bitmap, file, location)) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
                    // The row is matched on its file path; when no row matches, a new one is
                    // inserted with imageName as its title.
                    if (resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}) == 0)
                        insertMedia(resolver, file, imageName, taken);
                }
                // The message is sent whether or not the write succeeded.
                if (handler != null)
                    handler.sendMessage(handler.obtainMessage(4000, Long.valueOf(taken)));
            }
        }).start();
    }

    /**
     * Renders the whole bitmap through the filter at its own size. The callback gets the result
     * on the main thread.
     */
    public void loadFullCapturedBitmap(final Bitmap source, final BitmapCallback callback, final EffectFilter filter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = renderFiltered(source, filter);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called without a null check, so callers must pass a callback.
                        callback.onBitmapReady(result);
                    }
                });
            }
        }).start();
    }

    public void cacheBitmap(Bitmap bitmap) {
        AppConfig.cachedBitmap = bitmap;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file, Location location) {
        // A null or recycled bitmap fails without touching the disk.
        if (bitmap == null || bitmap.isRecycled())
            return false;
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            // If the folder could not be made, opening the stream throws an IOException and the
            // method returns false.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before the EXIF step because ExifInterface rewrites the file by
            // path; nulling it keeps the catch block from closing it twice.
            out.close();
            out = null;
            if (location != null) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
                // toRational drops the sign, so direction lives in the ref tag: −122.25 becomes
                // "122/1,15/1,0/1000" with W.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
                exif.saveAttributes();
            }
            return true;
        } catch (IOException e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Degrees as EXIF wants them, e.g. 37.5 gives "37/1,30/1,0/1000".
     */
    private static String toRational(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        // Seconds are kept to thousandths; for example, 37.7749 gives 46 minutes and 29.64
        // seconds, so s is 29640.
        int s = (int) Math.round((minutes - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    private static void insertMedia(ContentResolver resolver, File file, String title, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Corner lists in matching order: vertex (−1,−1) pairs with texture (0,0) and (1,1) with
     * (1,1), so the whole texture fills the viewport.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Bitmap row 0 is texture row 0, drawn at the bottom of the pbuffer, which glReadPixels returns
     * first, so the result is upright.
     */
    private static Bitmap renderFiltered(Bitmap source, EffectFilter filter) {
        int width = source.getWidth();
        int height = source.getHeight();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer is exactly the bitmap's size, so the filter renders at full resolution and
        // not preview size.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        int[] texture = {ImageNativeLibrary.glTexImage2D(source, -1)};

        filter.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        filter.draw(texture[0], 0, toBuffer(CUBE), toBuffer(TEXTURE));

        // Four bytes per pixel, RGBA, which matches ARGB_8888's memory layout; a 4000×3000 picture
        // needs 48,000,000 bytes here plus a bitmap of the same size.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's position, so it is put back at the start.
        pixels.rewind();
        result.copyPixelsFromBuffer(pixels);

        // The filter and texture are freed while the context is still current, before the context
        // is unbound and destroyed.
        filter.release();
        GLES20.glDeleteTextures(1, texture, 0);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        return result;
    }

    private static FloatBuffer toBuffer(float[] data) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order; its position is reset so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}
