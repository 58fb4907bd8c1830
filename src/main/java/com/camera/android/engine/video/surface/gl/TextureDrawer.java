/*
 * Draws a texture onto a quad with a pair of shaders, by default a plain pass-through. initialize
 * compiles and links the program, sets the ready flag and then calls the onInitialized hook. draw
 * sets a scaled viewport, binds the caller's vertex and texture-coordinate buffers and the
 * texture, and draws a four-vertex strip. destroy clears the flag, deletes the program and then
 * calls onDestroyed. Subclasses supply their own shaders and reuse the protected locations.
 */
package com.camera.android.engine.video.surface.gl;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import com.camera.android.engine.base.util.GlUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class TextureDrawer {
    protected int program;
    private int vertexShader;
    private int fragmentShader;

    protected int positionAttrib;
    protected int textureUniform;
    protected int texCoordAttrib;

    private boolean initialized;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    /**
     * Custom shaders must use the same names, position, inputTextureCoordinate and
     * inputImageTexture, because compileProgram looks up exactly these.
     */
    public TextureDrawer() {
        this("attribute vec4 position;" +
                        "attribute vec4 inputTextureCoordinate;" +
                        "varying vec2 textureCoordinate;" +
                        "void main()" +
                        "{" +
                        "    gl_Position = position;" +
                        "    textureCoordinate = inputTextureCoordinate.xy;" +
                        "}"
                ,
                "varying highp vec2 textureCoordinate;" +
                        "uniform sampler2D inputImageTexture;" +
                        "void main()" +
                        "{" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
                        "}");
    }

    public TextureDrawer(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /**
     * Being final fixes the order: the program exists and the flag is set before subclass setup in
     * onInitialized runs.
     */
    public final void initialize() {
        compileProgram();
        initialized = true;
        onInitialized();
    }

    private void compileProgram() {
        vertexShader = GlUtils.compileShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShader = GlUtils.compileShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);

        program = GlUtils.linkProgram(vertexShader, fragmentShader);

        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");

        initialized = true;
    }

    public void onInitialized() {

    }

    /**
     * The flag is cleared first, so draw stops binding and drawing once the program is gone.
     */
    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroyed();
    }

    public void onDestroyed() {

    }

    public boolean isInitialized() {
        return initialized;
    }

    @SuppressLint("WrongCall")
    public void draw(int texture, FloatBuffer boxBuf, FloatBuffer textureBuf, int width, int height, boolean clear) {
        draw(texture, boxBuf, textureBuf, 0, 0, width, height, clear, 1f);
    }

    @SuppressLint("WrongCall")
    public void draw(int texture, FloatBuffer boxBuf, FloatBuffer textureBuf, int width, int height, boolean clear, float scale) {
        draw(texture, boxBuf, textureBuf, 0, 0, width, height, clear, scale);
    }

    public void draw(int texture,
                     FloatBuffer boxBuf,
                     FloatBuffer textureBuf,
                     int viewportX,
                     int viewportY,
                     int width,
                     int height,
                     boolean clear,
                     float scale) {
        // The scaled viewport stays centred on the original one. With width 100, height 50, scale
        // 1.2 and origin 0,0: x = -(120-100)/2 = -10, y = -(60-50)/2 = -5, size 120x60. The cast
        // happens before the integer division, so fractions are dropped.
        GLES20.glViewport(viewportX - (int)(width * scale - width) / 2, viewportY - (int)(height * scale - height) / 2, (int)(width * scale), (int)(height * scale));

        // glClear follows the scissor setting, not the viewport, so this clears the whole bound
        // framebuffer.
        if(clear)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        // The program is made current even when not initialized, but nothing is bound or drawn
        // then. Both buffers are rewound first because glVertexAttribPointer reads from the
        // buffer's current position.
        if (isInitialized()) {
            ((Buffer) boxBuf).position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, boxBuf);
            GLES20.glEnableVertexAttribArray(positionAttrib);

            ((Buffer) textureBuf).position(0);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuf);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Texture parameters belong to the texture object, so these filter settings stay on the
            // caller's texture after draw returns.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            GLES20.glUniform1i(textureUniform, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(positionAttrib);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

            // Only unit 0 is used, so unbinding it there restores the default texture binding.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
