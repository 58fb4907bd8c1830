/*
 * Draws one texture as a four-vertex triangle strip from the vertex buffer returned by
 * getVertexBufferId(), for either a regular 2D texture or an external OES texture. The constructor
 * chooses the fragment shader from the target. drawTexture() selects the program, sets the
 * position and texture matrices and an x scale, points the two attributes at the interleaved
 * buffer, draws, and then unbinds.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class TextureRenderer extends FilterRenderer {

    /**
     * Target used when binding in drawTexture; it matches the sampler type chosen in
     * buildFragmentShader.
     */
    private final int textureTarget;

    public TextureRenderer(int textureTarget) {
        // The vertex shader multiplies x by uCRatio before applying uMVPMatrix, e.g. 0.5 halves
        // the quad's width; uSTMatrix transforms the texture coordinates.
        super("uniform mediump mat4 uMVPMatrix;\n" +
                "uniform mediump mat4 uSTMatrix;\n" +
                "uniform mediump float uCRatio;\n" +
                "attribute mediump vec4 aPosition;\n" +
                "attribute mediump vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "vec4 scaledPos = aPosition;\n" +
                "scaledPos.x = scaledPos.x * uCRatio;\n" +
                "gl_Position = uMVPMatrix * scaledPos;\n" +
                "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", buildFragmentShader(textureTarget));
        this.textureTarget = textureTarget;
    }

    private static String buildFragmentShader(int textureTarget) {
        final String fragmentShaderCode = "varying mediump vec2 vTextureCoord;\n" +
                "uniform mediump sampler2D sTexture;\n" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
        // External textures need the extension directive at the top of the source and a
        // samplerExternalOES sampler, while texture2D remains the lookup call; replace changes
        // each sampler2D in the source, here only the sTexture declaration.
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            return "#extension GL_OES_EGL_image_external : require\n"
                + fragmentShaderCode.replace("sampler2D", "samplerExternalOES");
        } else {
            return fragmentShaderCode;
        }
    }

    /**
     * テクスチャーを描画します。
     * @param tex 描画するTexture.
     */
    public void drawTexture(int tex, float[] mvpMatrix, float[] stMatrix, float aspectRatio) {
        // The program is selected first because glUniform calls apply to the program currently in
        // use.
        useProgram();

        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getHandle("uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glUniform1f(getHandle("uCRatio"), aspectRatio);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBufferId());

        GLES20.glEnableVertexAttribArray(getHandle("aPosition"));
        // Each vertex is 5 floats, 20 bytes: x, y, z at offset 0 and s, t at offset 12, so
        // aPosition reads 3 floats and aTextureCoord 2 floats with the same stride.
        GLES20.glVertexAttribPointer(getHandle("aPosition"), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glEnableVertexAttribArray(getHandle("aTextureCoord"));
        GLES20.glVertexAttribPointer(getHandle("aTextureCoord"), 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        // Set the texture passed into here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bound to textureTarget, so an OES texture is bound as GL_TEXTURE_EXTERNAL_OES on unit 0.
        GLES20.glBindTexture(textureTarget, tex);
        GLES20.glUniform1i(getHandle("sTexture"), 0);

        // Four vertices in strip order form two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(getHandle("aPosition"));
        GLES20.glDisableVertexAttribArray(getHandle("aTextureCoord"));
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

}
