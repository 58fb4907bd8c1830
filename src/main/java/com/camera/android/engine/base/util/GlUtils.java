/*
 * Helpers that need a current OpenGL ES 2.0 context: shader compile and link, vertex buffer
 * upload, texture parameters, and one-time queries of the renderer string and size limits. Those
 * queries write static fields here and in EngineSettings. Compile failures come back as a 0
 * handle, while linkProgram throws instead. Two bitmap builders draw int pixel arrays into new
 * Android bitmaps through a Canvas, swapping red and blue and applying rotation or flips.
 */
package com.camera.android.engine.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import com.camera.android.engine.base.EngineSettings;
import com.camera.base.util.log.Logger;

public class GlUtils {

    /**
     * Tier from detectGpuTier; it keeps 2 until initRendererInfo runs, a value detectGpuTier
     * itself returns for only one renderer match.
     */
    public static int rendererType = 2;

    public static String glRenderer = "" ;

    /**
     * Returns a shader handle, or 0 when compilation fails, after logging the driver's info log.
     */
    public static int compileShader(String shaderCode, int type) {
        int shaderHandle = 0;
        int[] compileStatus = new int[1];

        shaderHandle = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderHandle, shaderCode);
        GLES20.glCompileShader(shaderHandle);
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Logger.logFailure("Compilation\n" + GLES20.glGetShaderInfoLog(shaderHandle));
            // Returns 0 on failure, after deleting the failed shader object.
            GLES20.glDeleteShader(shaderHandle);
            shaderHandle = 0;
        }
        return shaderHandle;
    }

    /**
     * Unlike createProgram, a failure here throws RuntimeException, and the caller keeps ownership
     * of both shader handles, which are attached but never deleted here.
     */
    public static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle) {
        // Create a OpenGL ES program.
        final int programHandle = GLES20.glCreateProgram();

        if (programHandle == 0) {
            throw new RuntimeException("Could not create program");
        }

        // Bind the shaders to the program.
        GLES20.glAttachShader(programHandle, vertexShaderHandle);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);

        // Link both shaders to the program.
        GLES20.glLinkProgram(programHandle);

        // Check if link was successful.
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE)
        {
            Logger.log("Could not link program detail " + GLES20.glGetProgramInfoLog(programHandle));
            GLES20.glDeleteProgram(programHandle);
            throw new RuntimeException("Could not link program");
        }

        return programHandle;
    }

    /**
     * Compiles both stages, links them and returns the program or 0; every failure path deletes
     * the objects created so far before returning.
     */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int shaderProgram = 0;
        int linked[] = new int[1];

        // Load the vertex/fragment shaders
        int vShader = compileShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        if (vShader == 0) {
            Logger.logFailure("Vertex Shader Failed");
            return 0;
        }
        int fShader = compileShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);
        if (fShader == 0) {
            Logger.logFailure("Fragment Shader Failed");
            GLES20.glDeleteShader(vShader);
            return 0;
        }

        // Create the program object
        shaderProgram = GLES20.glCreateProgram();

        GLES20.glAttachShader(shaderProgram, vShader);
        GLES20.glAttachShader(shaderProgram, fShader);

        // Link the program
        GLES20.glLinkProgram(shaderProgram);

        // Check the link status
        GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, linked, 0);

        if (linked[0] <= 0) {
            Logger.logFailure("Linking Failed");
            GLES20.glDeleteProgram(shaderProgram);
            GLES20.glDeleteShader(vShader);
            GLES20.glDeleteShader(fShader);
            return 0;
        }

        // After a successful link the shaders are only flagged for deletion; GL frees them once
        // the program they are attached to is deleted.
        GLES20.glDeleteShader(vShader);
        GLES20.glDeleteShader(fShader);
        return shaderProgram;
    }

    public static int createVertexBuffer(float[] data) {
        return createVertexBuffer(toFloatBuffer(data));
    }

    /**
     * Generates one buffer name and fills it; the returned id is left unbound.
     */
    public static int createVertexBuffer(FloatBuffer buffer){
        final int[] vbos = new int[1];
        GLES20.glGenBuffers(vbos.length, vbos, 0);
        updateVertexBuffer(vbos[0], buffer);
        return vbos[0];
    }

    public static void updateVertexBuffer(int vbo, float[] data){
        updateVertexBuffer(vbo, toFloatBuffer(data));
    }

    public static void updateVertexBuffer(int vbo, FloatBuffer buffer){
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // The size is in bytes, 4 per float, taken from capacity, so the byte count covers the
        // whole buffer.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
        // Unbinding to 0 keeps later array-buffer calls from touching this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * GL needs a direct buffer in native byte order; position is reset to 0 so readers start at
     * the first float.
     */
    public static FloatBuffer toFloatBuffer(float[] data) {
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        floatBuffer.put(data)
                .position(0);
        return floatBuffer;
    }

    /**
     * Draws the pixel array into a new bitmap turned by screenOrientation and mirrored
     * horizontally; width and height are swapped for orientations 90 and 270.
     */
    public static Bitmap createRotatedBitmap(int[] capturedData, int width, int height,
                                             Bitmap.Config config, int screenOrientation, boolean isFrontCamera, boolean CRealOri) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Swaps the red and blue channels and keeps green and alpha.
        ColorMatrix matrix = new ColorMatrix(new float[] {
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0,
        });
        mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap bitmap;
        int paddingX = 0;
        if (screenOrientation % 180 == 0) {
            bitmap = Bitmap.createBitmap(width, height, config);
        } else {
            bitmap = Bitmap.createBitmap(height, width, config);
            // Centers the turned content: for a 1280x720 input the bitmap is 720x1280 and paddingX
            // is (1280-720)/2 = 280, which the shift below uses.
            paddingX = (width - height) / 2;
        }
        Logger.log("createBitmap ori : "+screenOrientation + " C.shotRealOri : "+CRealOri);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix1 = new Matrix();
        // An orientation of 180 needs no rotation.
        if (screenOrientation == 0) {
            // Each angle adds a 180 turn to the orientation: 0 gives 180, 90 gives 90 and 270
            // gives -90. Any other value adds no rotation.
            matrix1.postRotate(0+180, width / 2, height / 2);
        } else if (screenOrientation == 90) {
            matrix1.postRotate(180-90, width / 2, height / 2);
        } else if (screenOrientation == 270) {
            matrix1.postRotate(180-270, width / 2, height / 2);
        }

        // Back-camera images are always mirrored about the vertical center line; front-camera
        // images are mirrored only when CRealOri is true.
        if (isFrontCamera) {
            if(CRealOri)
                matrix1.postScale(-1, 1, width / 2, height / 2);
        } else {
            matrix1.postScale(-1, 1, width / 2, height / 2);
        }
        if (paddingX != 0) {
            // Rotation happens about the center of the original width by height frame, so the
            // result is shifted left and down by paddingX to land inside the swapped bitmap.
            matrix1.postTranslate(-paddingX, paddingX);
        }
        canvas.concat(matrix1);
        // Row stride equals width, so capturedData must hold width*height packed pixels; drawing
        // goes through the concatenated matrix and the channel-swapping paint.
        canvas.drawBitmap(capturedData, 0, width, 0, 0, width, height, false, mPaint);
        return bitmap;
    }

    /**
     * Uses the same channel swap and keeps the bitmap at width by height. Orientation 270 flips
     * both axes, which equals a 180 turn, and any other value flips only vertically.
     */
    public static Bitmap createCollageBitmap(int[] capturedData, int width, int height, Bitmap.Config config, int screenOrientation, boolean isFrontCamera) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(new float[] {
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0
        });
        mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap bitmap;

        bitmap = Bitmap.createBitmap(width, height, config);

        Canvas canvas = new Canvas(bitmap);
        Matrix matrix2 = new Matrix();
        if(screenOrientation==270){
            Logger.log("createBitmap coll front "+screenOrientation + " "+isFrontCamera);
            matrix2.postScale(-1, -1, width / 2, height / 2);
        }else{
            Logger.log("createBitmap coll back "+screenOrientation + " "+isFrontCamera);
            matrix2.postScale(1, -1, width / 2, height / 2);
        }

        canvas.concat(matrix2);
        canvas.drawBitmap(capturedData, 0, width, 0, 0, width, height, false, mPaint);
        return bitmap;
    }

    /**
     * The two int filters are passed as floats through glTexParameterf, and both wrap modes are
     * fixed to clamp-to-edge. The settings apply to whichever texture is currently bound to
     * textureType.
     */
    public static void setTextureParams(int textureType, int GL_TEXTURE_MAG_FILTER, int GL_TEXTURE_MIN_FILTER) {
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER,
                GL_TEXTURE_MAG_FILTER);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER,
                GL_TEXTURE_MIN_FILTER);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Must run with a current GL context on the calling thread.
     */
    public static void initRendererInfo(){
        glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

        rendererType = detectGpuTier(glRenderer);

    }

    /**
     * Maps the renderer string to tier 0, 1 or 2 by the first substring that matches, so specific
     * names must stay above the family names that contain them. Strings that match none of the
     * listed names give 1.
     */
    private static int detectGpuTier(String renderer) {
        // Mali Series
        if (renderer.contains("Mali-T880")) {
            return 1;  // Mali-T880
        } else if (renderer.contains("Mali-T760")) {
            return 1;  // Mali-T760
        } else if (renderer.contains("Mali-T628")) {
            return 1;  // Mali-T628
        } else if (renderer.contains("Mali-T624")) {
            return 1;  // Mali-T62x
        } else if (renderer.contains("Mali")) {
            return 0;  // Mali(others)

            // PowerVR Series
        } else if(renderer.contains("PowerVR SGX 544")) {
            return 0;
        } else if(renderer.contains("PowerVR")) {
            return 1;
        } else if(renderer.contains("Exynos 8")) {
            return 2;
        } else if(renderer.contains("Exynos 7")) {
            return 1;
        } else if(renderer.contains("Exynos")) {
            return 0;

            // Adreno Series
        } else if(renderer.contains("Adreno 330") || renderer.contains("Adreno 510") || renderer.contains("Adreno 320")) {
            return 1;
        } else if(renderer.contains("Adreno 306")) {
            return 0;
        } else if(renderer.contains("Adreno 405")) {
            return 0;
        }

        return 1;
    }

    /**
     * Caches GL size limits. maxSize is the texture limit capped at 3000 and then limited by the
     * renderbuffer limit. maxTextureSize is capped at 3000 for the one matched model and at 4000
     * otherwise, and rawMaxTextureSize is the uncapped value. Example: a texture limit of 4096 and
     * a renderbuffer limit of 2048 give maxSize 2048, maxTextureSize 4000 and rawMaxTextureSize
     * 4096.
     */
    public static void initMaxTextureSize(){
        int[] maxTexture = new int[1];
        int maxSize;
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTexture, 0);
        if(Build.MODEL.toUpperCase(Locale.US).contains("SM-N900")) {
            maxSize = Math.min(maxTexture[0], 3000);

            EngineSettings.maxTextureSize  = Math.min(maxTexture[0], 3000);
        } else {
            maxSize = Math.min(maxTexture[0], 3000);
            EngineSettings.maxTextureSize  = Math.min(maxTexture[0], 4000);
        }
        EngineSettings.maxSize  = maxSize;
        EngineSettings.rawMaxTextureSize  = maxTexture[0];

        // A zero query result falls back to 3000 for maxSize and rawMaxTextureSize; maxTextureSize
        // is left as computed.
        if(EngineSettings.maxSize == 0) {
            EngineSettings.maxSize = 3000;
        }
        if(EngineSettings.rawMaxTextureSize == 0) {
            EngineSettings.rawMaxTextureSize  = 3000;
        }

        Logger.log("maxSize : "+maxSize+"  maxTexture : "+maxTexture[0]);

        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, maxTexture, 0);
        maxSize = EngineSettings.maxSize;
        // A renderbuffer limit of 0 leaves maxSize unchanged.
        if (maxTexture[0] > 0) {
            maxSize = Math.min(maxTexture[0], maxSize);
        }
        EngineSettings.maxSize  = maxSize;
        Logger.log("maxSize : "+maxSize+"  maxTexture : "+maxTexture[0]);
    }

}
