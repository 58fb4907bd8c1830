/*
 * Builds one shader program from text pieces and feeds it uniforms on every draw. Shader types are
 * collected in order, without duplicates, by addShader and setVignette. init() joins the common
 * declarations with each type's declaration piece, and the common main start with each type's main
 * piece, then passes both sources on to the superclass's init. Strengths from setIntensity,
 * vignette settings, the lookup bitmap and the aspect ratio from onSizeChanged are kept in fields.
 * onPreDraw turns them into uniforms on every draw and uploads the lookup texture the first time
 * it is needed. copy() makes an uninitialised twin with the same settings.
 */
package com.camera.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * One pass built from shader pieces: the declarations of every added shader type go after the
 * common declarations, and their main parts between the common start and end of main(). The
 * pieces are the static fields FilterManager fills from the engine's shader resources.
 */
public class FilterParams extends FilterRenderer {
    public enum ShaderType { LOOKUP, EXPOSURE, VIGNETTE, PREVIEW_VIGNETTE, STRETCHDISTORTION, CROSSHATCH, PIXELLATE }

    /**
     * These pieces start empty. They must be filled before a FilterParams is constructed or
     * initialised, because the constructor passes deVertexShader and deFragmentShader to the
     * superclass and init() reads the rest.
     */
    public static String deVertexShader = "";
    public static String mainStartVertexShader = "";
    public static String mainEndVertexShader = "";
    public static String deFragmentShader = "";
    public static String mainStartFragmentShader = "";
    public static String mainEndFragmentShader = "";
    public static String exposureDeFragmentShader = "";
    public static String exposureMainFragmentShader = "";
    public static String contrastDeFragmentShader = "";
    public static String contrastMainFragmentShader = "";
    public static String brightnessDeFragmentShader = "";
    public static String brightnessMainFragmentShader = "";
    public static String saturationDeFragmentShader = "";
    public static String saturationMainFragmentShader = "";
    public static String vignetteDeFragmentShader = "";
    public static String vignetteMainFragmentShader = "";
    public static String previewVignetteDeFragmentShader = "";
    public static String previewVignetteMainFragmentShader = "";
    public static String dsDeFragmentShader = "";
    public static String dsMainFragmentShader = "";
    public static String ipDeFragmentShader = "";
    public static String ipMainFragmentShader = "";
    public static String csDeFragmentShader = "";
    public static String csMainFragmentShader = "";
    public static String ksDeFragmentShader = "";
    public static String ksMainFragmentShader = "";
    public static String hsDeFragmentShader = "";
    public static String hsMainFragmentShader = "";
    public static String ulDeFragmentShader = "";
    public static String ulMainFragmentShader = "";
    public static String bnDeFragmentShader = "";
    public static String bnMainFragmentShader = "";
    public static String blDeFragmentShader = "";
    public static String blMainFragmentShader = "";
    public static String boDeFragmentShader = "";
    public static String boMainFragmentShader = "";
    public static String bmDeFragmentShader = "";
    public static String bmMainFragmentShader = "";
    public static String bslDeFragmentShader = "";
    public static String bslMainFragmentShader = "";
    public static String bsDeFragmentShader = "";
    public static String bsMainFragmentShader = "";
    public static String bhDeFragmentShader = "";
    public static String bhMainFragmentShader = "";
    public static String ssDeFragmentShader = "";
    public static String ssMainFragmentShader = "";
    public static String invertMainFragmentShader = "";
    public static String sgMainFragmentShader = "";
    public static String sccMainFragmentShader = "";

    // The lookup table is bound on this unit; 0 is the input and 1 the soften pass's second input.
    private static final int LOOKUP_TEXTURE_UNIT = 2;

    /**
     * Insertion order decides the order of the main pieces, and addShader refuses duplicates, so
     * each type's code appears once.
     */
    private final List<ShaderType> shaderTypes = new ArrayList<>();
    /**
     * Strength per type, from 0 to 1; a missing entry falls back to the default that onPreDraw
     * gives for that type.
     */
    private final EnumMap<ShaderType, Float> values = new EnumMap<>(ShaderType.class);
    /**
     * Only types passed to setVignette have an entry here.
     */
    private final EnumMap<ShaderType, Vignette> vignettes = new EnumMap<>(ShaderType.class);
    private Bitmap lookupBitmap;
    /**
     * -1 means the texture is not uploaded yet. onPreDraw uploads it on first use, and release()
     * deletes it and sets this back to -1.
     */
    private int lookupTextureId = -1;
    /**
     * Height over width; it stays 1 until onSizeChanged reports a non-zero width.
     */
    private float aspectRatio = 1.0f;

    /**
     * Defaults used when no settings were given: centre in the middle, black, start 0.3, end 0.75.
     */
    private static class Vignette {
        PointF center = new PointF(0.5f, 0.5f);
        float[] colors = new float[]{0.0f, 0.0f, 0.0f};
        float start = 0.3f;
        float end = 0.75f;
    }

    public FilterParams() {
        // The superclass first gets only the declaration pieces; init() replaces both sources with
        // the assembled ones.
        super(deVertexShader, deFragmentShader);
        this.tag = FilterParams.class.getSimpleName();
    }

    public void addShader(ShaderType type) {
        if (!shaderTypes.contains(type)) {
            shaderTypes.add(type);
        }
    }

    /**
     * The bitmap is kept only for LOOKUP and ignored for other types. A new bitmap does not
     * replace a texture that was already uploaded, because onPreDraw uploads only while
     * lookupTextureId is -1.
     */
    public void addShader(ShaderType type, Bitmap bitmap) {
        if (type == ShaderType.LOOKUP) {
            lookupBitmap = bitmap;
        }
        addShader(type);
    }

    /**
     * The PointF and the colour array are stored as given, not copied, so later changes by the
     * caller show at the next draw. Calling again replaces the earlier settings for that type.
     */
    public void setVignette(ShaderType type, PointF center, float[] colors, float start, float end) {
        Vignette vignette = new Vignette();
        vignette.center = center;
        vignette.colors = colors;
        vignette.start = start;
        vignette.end = end;
        vignettes.put(type, vignette);
        addShader(type);
    }

    /**
     * Sets the strength of one shader type, from 0 to 1.
     */
    public void setIntensity(ShaderType type, float value) {
        // The value is stored unchanged. FilterIntensity divides its 0 to 100 scale by 100, so 75
        // arrives here as 0.75.
        values.put(type, value);
    }

    private float getValue(ShaderType type, float defaultValue) {
        Float value = values.get(type);
        return value != null ? value : defaultValue;
    }

    @Override
    public void init() {
        // Example: with LOOKUP added and then EXPOSURE, the fragment source is deFragmentShader +
        // ulDe + exposureDe + mainStart + ulMain + exposureMain + mainEnd. Types added after
        // init() only take effect when init() runs again.
        StringBuilder declarations = new StringBuilder(deFragmentShader);
        StringBuilder main = new StringBuilder(mainStartFragmentShader);
        for (ShaderType type : shaderTypes) {
            String[] pieces = getPieces(type);
            declarations.append(pieces[0]);
            main.append(pieces[1]);
        }
        // The vertex side has no pieces per type, so it is the same for every set of shader types.
        this.vertexShaderSource = deVertexShader + mainStartVertexShader + mainEndVertexShader;
        this.fragmentShaderSource = declarations.toString() + main + mainEndFragmentShader;
        super.init();
    }

    private static String[] getPieces(ShaderType type) {
        switch (type) {
            case LOOKUP:
                return new String[]{ulDeFragmentShader, ulMainFragmentShader};
            case EXPOSURE:
                return new String[]{exposureDeFragmentShader, exposureMainFragmentShader};
            case VIGNETTE:
                return new String[]{vignetteDeFragmentShader, vignetteMainFragmentShader};
            case PREVIEW_VIGNETTE:
                return new String[]{previewVignetteDeFragmentShader, previewVignetteMainFragmentShader};
            case STRETCHDISTORTION:
                return new String[]{dsDeFragmentShader, dsMainFragmentShader};
            case CROSSHATCH:
                return new String[]{csDeFragmentShader, csMainFragmentShader};
            // PIXELLATE has no case of its own here and takes the ip pieces through this default.
            default:
                return new String[]{ipDeFragmentShader, ipMainFragmentShader};
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Width 0 is skipped so the division cannot fail. For example, a width of 1080 and a
        // height of 1920 give about 1.78.
        if (width > 0) {
            aspectRatio = (float) height / width;
        }
    }

    @Override
    protected void onPreDraw() {
        // Runs before each draw and sets the uniforms of each added type, in insertion order.
        for (ShaderType type : shaderTypes) {
            switch (type) {
                case LOOKUP:
                    // The upload happens once, on the first draw where the bitmap is set and not
                    // recycled.
                    if (lookupTextureId == -1 && lookupBitmap != null && !lookupBitmap.isRecycled()) {
                        lookupTextureId = ImageNativeLibrary.glTexImage2D(lookupBitmap, -1);
                    }
                    // Unit 2 is selected only for this binding, and unit 0 is restored afterwards,
                    // so later binds of the input texture still land on unit 0.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + LOOKUP_TEXTURE_UNIT);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTextureId);
                    GLES20.glUniform1i(getLocation("lookupTexture"), LOOKUP_TEXTURE_UNIT);
                    // If setIntensity was never called, the default strength 1 applies the table
                    // fully.
                    GLES20.glUniform1f(getLocation("lookup_intensity"), getValue(type, 1.0f));
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    break;
                case EXPOSURE:
                    // With no strength set, the exposure is 0.
                    GLES20.glUniform1f(getLocation("exposure"), getValue(type, 0.0f));
                    break;
                case VIGNETTE:
                    setVignetteUniforms("vignette", type);
                    break;
                case PREVIEW_VIGNETTE:
                    setVignetteUniforms("previewVignette", type);
                    break;
                case STRETCHDISTORTION:
                    // The stretch centre is always the middle of the picture.
                    GLES20.glUniform2f(getLocation("sdCenter"), 0.5f, 0.5f);
                    GLES20.glUniform1f(getLocation("sdIntensity"), getValue(type, 1.0f));
                    break;
                case CROSSHATCH:
                    // Strength 0 to 1 gives line spacing from 1% to 5% of the picture.
                    GLES20.glUniform1f(getLocation("crossHatchSpacing"), 0.01f + 0.04f * getValue(type, 0.5f));
                    // The line width stays at 0.003 whatever the strength. The default strength
                    // 0.5 gives a spacing of 0.01 + 0.02 = 0.03.
                    GLES20.glUniform1f(getLocation("crossHatchLineWidth"), 0.003f);
                    break;
                case PIXELLATE:
                    // Strength 1 makes a block 5% of the picture width.
                    GLES20.glUniform1f(getLocation("pixelFractionalWidthOfPixel"), 0.05f * getValue(type, 0.5f));
                    // With no strength set, 0.5 gives a block 0.025 wide.
                    GLES20.glUniform1f(getLocation("pixelAspectRatio"), aspectRatio);
                    break;
            }
        }
    }

    private void setVignetteUniforms(String prefix, ShaderType type) {
        // A type added with addShader but never given setVignette draws with the default Vignette.
        // Uniform names are the prefix plus a suffix, such as vignetteCenter or
        // previewVignetteStart, so the two vignette types can sit in one program.
        Vignette vignette = vignettes.get(type);
        if (vignette == null) {
            vignette = new Vignette();
        }
        GLES20.glUniform2f(getLocation(prefix + "Center"), vignette.center.x, vignette.center.y);
        // colors needs at least three entries, or this throws ArrayIndexOutOfBoundsException.
        GLES20.glUniform1f(getLocation(prefix + "ColorR"), vignette.colors[0]);
        GLES20.glUniform1f(getLocation(prefix + "ColorG"), vignette.colors[1]);
        GLES20.glUniform1f(getLocation(prefix + "ColorB"), vignette.colors[2]);
        GLES20.glUniform1f(getLocation(prefix + "Start"), vignette.start);
        GLES20.glUniform1f(getLocation(prefix + "End"), vignette.end);
    }

    @Override
    public void release() {
        // This must run on the GL thread that owns the texture. Resetting to -1 lets a later draw
        // upload the bitmap again.
        if (lookupTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{lookupTextureId}, 0);
            lookupTextureId = -1;
        }
        super.release();
    }

    /**
     * The copy has the same shader types, strengths, vignettes and lookup table, and is not
     * initialized.
     */
    @Override
    public FilterRenderer copy() {
        // The new instance reads the static pieces when it is constructed and gets its own list
        // and maps. The Vignette objects and the bitmap are shared with this one, but the texture
        // is not, so the copy uploads its own on its first draw.
        FilterParams params = new FilterParams();
        params.shaderTypes.addAll(shaderTypes);
        params.values.putAll(values);
        params.vignettes.putAll(vignettes);
        params.lookupBitmap = lookupBitmap;
        return params;
    }
}
