/*
 * Packs an RGBA texture into YUV bytes inside an offscreen texture, four bytes per RGBA texel.
 * createFramebuffer allocates the output texture and framebuffer. initProgram compiles the shader
 * and fills the vertex buffers. renderTexture draws a full-viewport quad through that shader and
 * returns the output texture id. All calls need a current GL context, and renderTexture needs both
 * setup calls first. release deletes the program and the GL objects.
 */
package com.camera.android.engine.video.surface.gl;

import android.opengl.GLES20;

import com.camera.android.engine.base.ogles.render.Framebuffers;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.base.util.GlUtils;
import com.camera.android.engine.base.util.TexCoords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OffscreenTarget {

    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * so four vertices cover the whole viewport.
     */
    private static final float[] QUAD_VERTICES = new float[]{
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    /**
     * The input size; it stays -1 until createFramebuffer runs, and the output size is derived
     * from it.
     */
    private int width = -1;
    private int height = -1;

    private int program;

    private FloatBuffer vertexBuffer;

    private FloatBuffer texCoordBuffer;

    private FloatBuffer flippedTexCoordBuffer;

    /**
     * Each is a one-element array because GL gen and delete calls take arrays; null means nothing
     * is allocated, and renderTexture then returns -1.
     */
    private int[] framebufferIds;
    private int[] textureIds;

    private int positionLocation;
    private int texCoordLocation;
    private int textureUniformLocation;
    private int imageSizeLocation = -1;

    public void createFramebuffer(int width, int height) {
        this.width = width;
        this.height = height;

        // Deleting the earlier objects first lets createFramebuffer be called again for a new size
        // without leaking GL names.
        deleteBuffers();

        framebufferIds = new int[1];
        textureIds = new int[1];

        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glGenTextures(1, textureIds, 0);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        Framebuffers.checkGlError("etcFB.create");

        // Passing null allocates storage without uploading pixels; the texture takes the packed
        // output size, not the input size.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getOutputWidth(), getOutputHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        Framebuffers.checkGlError("etcFB.create");

        // Nearest filtering keeps each texel's four packed values from being blended with its
        // neighbours when the texture is later sampled.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureIds[0], 0);
        Framebuffers.checkGlError("etcFB.create");

        // The clear runs while the new framebuffer is bound, so the fresh texture starts with
        // defined contents.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Framebuffers.checkGlError("etcFB.create");

        // Unbinding both objects keeps later draws by other code from landing in this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        Framebuffers.checkGlError("etcFB.create");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Framebuffers.checkGlError("etcFB.create");
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        deleteBuffers();
    }

    public void deleteBuffers() {
        // The null checks make repeated calls harmless, and the nulling is what renderTexture
        // tests to detect a missing framebuffer.
        if (textureIds != null) {
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
        }

        if (framebufferIds != null) {
            GLES20.glDeleteFramebuffers(framebufferIds.length, framebufferIds, 0);
            framebufferIds = null;
        }
    }

    public int getOutputHeight() {
        // Three quarters of the input height, using integer division. For a 1280x720 input the
        // output is 640x540 texels; times 4 bytes that is 1,382,400 bytes, or 1.5 bytes per input
        // pixel. For an odd height such as 10, the result is 5 + 2 = 7.
        return (height/2) + (height/4);
    }

    public int getOutputWidth() {
        return width/2;
    }

    // Packs an RGB texture into planar YUV: Y fills the top two thirds of the output,
    // U and V a sixth each, four samples per RGBA pixel.
    public void initProgram() {
        // The vertex stage passes the quad position and coordinate through unchanged; all the
        // packing is done per fragment.
        String vertexShader = "" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    v_texCoord = inputTextureCoordinate.xy;\n" +
                "}";


        // Output rows with texture y below 2/3 hold Y, from 2/3 to 5/6 hold U, and above that hold
        // V. A Y texel reads four adjacent source pixels (posMul 1) on row 2r. With width 1280,
        // output column 400 gives x 1600, which wraps to x 320 on row 2r+1. Chroma texels read
        // every second pixel (posMul 2) from 8-column blocks, and each wrap adds 2 rows. The +0.5
        // offset lands Y samples on texel centres.
        String fragmentShader = "" +
                "varying highp vec2 v_texCoord; \n" +
                "uniform sampler2D srcTexture; \n" +
                "uniform highp vec2 imageSize; \n" +
                "highp vec3 y = vec3( 0.25678823529411765, 0.5041294117647058, 0.09790588235294118);  \n" +
                "highp vec3 u = vec3(-0.14822650980392155, -0.29098917647058825, 0.4392156862745098); \n" +
                "highp vec3 v = vec3( 0.4392156862745098, -0.3677904313725491, -0.07142525490196078); \n" +
                "\n" +
                "void main (void){ \n" +
                "    highp vec3 colorVec; \n" +
                "    highp vec2 srcVec; \n" +
                "     highp float resultAdd = 0.0; \n" +
                "    highp float posMul; \n" +
                "    if (2.0 > 3.0 * v_texCoord.y) { \n" +
                "        colorVec = y; \n" +
                "        srcVec = floor(v_texCoord.xy * (imageSize / vec2(2.0, 2.0 / 1.5))) * vec2(4.0, 2.0) + vec2(0.5, 0.5); \n" +
                "        resultAdd = 0.064453125; \n" +
                "        posMul = 1.0; \n" +
                "    } else { \n" +
                "        if (5.0 > 6.0 * v_texCoord.y) {            \t\t\t   colorVec = u; \n" +
                "            srcVec = v_texCoord.xy - vec2(0.0, 2.0 / 3.0); \n" +
                "        } else {            \t\t\t   colorVec = v; \n" +
                "            srcVec = v_texCoord.xy - vec2(0.0, 5.0 / 6.0); \n" +
                "        } \n" +
                "        srcVec = floor(srcVec * (imageSize / vec2(2.0, 8.0 / 6.0))) * vec2(8.0, 8.0) + vec2(1.0, 1.0); \n" +
                "        resultAdd = 0.501953125; \n" +
                "        posMul = 2.0; \n" +
                "    } \n" +
                "    srcVec.y += floor(srcVec.x / imageSize.x) * posMul; \n" +
                "    highp vec2 pos = srcVec; \n" +
                "    highp vec3 p0 = texture2D(srcTexture, fract(pos / imageSize)).rgb; \n" +
                "    highp vec3 p1 = texture2D(srcTexture, fract((pos + (vec2(1.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                "    highp vec3 p2 = texture2D(srcTexture, fract((pos + (vec2(2.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                "    highp vec3 p3 = texture2D(srcTexture, fract((pos + (vec2(3.0, 0.0) * posMul)) / imageSize)).rgb; \n" +
                "    gl_FragColor = vec4(        \t\t   dot(colorVec, p0) + resultAdd, \n" +
                "        dot(colorVec, p1) + resultAdd, \n" +
                "        dot(colorVec, p2) + resultAdd, \n" +
                "        dot(colorVec, p3) + resultAdd  \n" +
                "    ); \n" +
                "} \n";

        // The attribute and uniform names looked up below must match the shader source strings
        // exactly, or the lookups return -1.
        program = GlUtils.createProgram(vertexShader, fragmentShader);

        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureUniformLocation = GLES20.glGetUniformLocation(program, "srcTexture");
        imageSizeLocation = GLES20.glGetUniformLocation(program, "imageSize");

        // Each float takes 4 bytes, and all three buffers get the size of TexCoords.DEFAULT, so
        // QUAD_VERTICES must have as many entries. Direct native-order buffers are what
        // glVertexAttribPointer reads from, and each buffer is rewound to position 0 after filling
        // so GL reads from its start.
        int bufferSize = TexCoords.DEFAULT.length * 4;
        vertexBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flippedTexCoordBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();

        ((Buffer) vertexBuffer.put(QUAD_VERTICES)).position(0);
        ((Buffer) texCoordBuffer.put(TexCoords.forRotation(DisplayRotation.NORMAL, false, false))).position(0);
        ((Buffer) flippedTexCoordBuffer.put(TexCoords.forRotation(DisplayRotation.NORMAL, false, true))).position(0);
    }

    /**
     * The texture is re-attached on every bind; calling this before createFramebuffer throws on
     * the null arrays.
     */
    public void bindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureIds[0], 0);
    }

    public void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Returns -1 if createFramebuffer has not run. With bindBuffers false, the quad goes to
     * whatever framebuffer the caller has bound, and that binding is left in place.
     */
    public int renderTexture(int inTextureId, boolean bindBuffers) {
        if (framebufferIds == null || textureIds == null)
            return -1;

        if (bindBuffers)
            bindFramebuffer();

        // A viewport matching the output size makes each fragment exactly one output texel, which
        // is what the shader's texel arithmetic assumes.
        GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        // The coordinates come from flippedTexCoordBuffer, and its y values drive the shader's
        // Y/U/V region tests.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, flippedTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTextureId);

        GLES20.glUniform1i(textureUniformLocation, 0);

        // The first upload sets imageSize to the output size, but the upload right after it
        // overwrites it with the input width and height, so the shader works with (width, height).
        float[] imageArray = new float[2];
        imageArray[0] = getOutputWidth();
        imageArray[1] = getOutputHeight();

        GLES20.glUniform2fv(imageSizeLocation, 1, imageArray, 0);
        GLES20.glUniform2fv(imageSizeLocation, 1, FloatBuffer.wrap(new float[] { width, height }));

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);

        // Unit 1 and then unit 0 are cleared, which leaves unit 0 as the active texture unit
        // afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (bindBuffers)
            unbindFramebuffer();

        GLES20.glUseProgram(0);

        // Returns the id of the packed output texture; it stays valid until deleteBuffers or
        // release.
        return textureIds[0];
    }
}
