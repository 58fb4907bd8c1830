/*
 * Specialises the EffectFilter pass chain so a skin-soften stage can be switched off as a group.
 * Each draw overload first reads isApply from the first SkinSoftenFilter in passes, then walks the
 * passes like the parent, threading a local texture id through the intermediate buffers. When
 * softening is off, the pass tagged as SkinSoftenFilter and any SkinSmoothFilter or
 * SkinSmoothVerticalFilter pass are skipped, and the next pass reads whatever the last drawn pass
 * produced. The three overloads differ in how they bind the final target and which renderer draw
 * they call.
 */
package com.camera.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.camera.android.engine.ogles.GlFrameBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class FilterAdjuster extends EffectFilter {
    public FilterAdjuster(FilterRenderer... filter) {
        this(Arrays.asList(filter));
    }

    /**
     * Both copy and clone build a FilterAdjuster, so copies keep the skip logic.
     */
    @Override
    public EffectFilter copy() {
        return this.copyAdjuster();
    }

    @Override
    public Object clone() {
        return this.copyAdjuster();
    }


    public FilterAdjuster(Collection<FilterRenderer> filters) {
        super(filters);
    }

    @Override
    public void draw(int cameraTextureId, GlFrameBuffer frameBuffer, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // Softening defaults to on when no SkinSoftenFilter is in passes, and only the first one
        // found decides.
        boolean enableSkinSoften = true;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null && (pair.first instanceof SkinSoftenFilter)) {
                enableSkinSoften = ((SkinSoftenFilter) pair.first).isApply();
                break;
            }
        }

        // A local running texture; these overrides never update the parent's textureId field.
        int textureId = cameraTextureId;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null) {
                boolean isSoften = false;
                // The soften pass is found by its tag string, not by its type, so a renderer
                // counts here only if its tag equals that simple class name.
                if (((FilterRenderer) pair.first).getTag() != null && ((FilterRenderer) pair.first).getTag().equals(SkinSoftenFilter.class.getSimpleName())) {
                    isSoften = true;
                    if (enableSkinSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            // The soften pass samples the original camera texture and receives the
                            // chain's output so far as its second input.
                            pair.first.draw(cameraTextureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            if (frameBuffer != null) {
                                frameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(36160, 0);
                            }
                            // As the final pass, soften draws into the bound target with the
                            // caller's coordinate buffers.
                            pair.first.draw(cameraTextureId, textureId, gLCubeBuffer, gLTextureBuffer);
                        }
                    } else {
                        isSoften = true;
                    }
                }

                if (!isSoften) {
                    // With softening off, the two smoothing passes are skipped by type along with
                    // the soften pass. A skipped pass leaves textureId unchanged, and if it is the
                    // final pass nothing is drawn to the target in this call.
                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothFilter)) {
                        isSoften = true;
                    }

                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothVerticalFilter)) {
                        isSoften = true;
                    }

                    if (!isSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            // Other intermediate passes get the running texture as both inputs and
                            // pass their buffer's texture on.
                            pair.first.draw(textureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            if (frameBuffer != null) {
                                frameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(36160, 0);
                            }

                            // The final non-soften pass draws into the bound target using the
                            // caller's coordinate buffers.
                            pair.first.draw(textureId, gLCubeBuffer, gLTextureBuffer);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same pass selection as the overload above, but the final target is a raw framebuffer id and
     * non-soften intermediate buffers are cleared before drawing.
     */
    @Override
    public void draw(int cameraTextureId, int frameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        boolean enableSkinSoften = true;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null && (pair.first instanceof SkinSoftenFilter)) {
                enableSkinSoften = ((SkinSoftenFilter) pair.first).isApply();
                break;
            }
        }

        int textureId = cameraTextureId;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null) {
                boolean isSoften = false;
                if (((FilterRenderer) pair.first).getTag() != null && ((FilterRenderer) pair.first).getTag().equals(SkinSoftenFilter.class.getSimpleName())) {
                    isSoften = true;
                    if (enableSkinSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            pair.first.draw(cameraTextureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            GLES20.glBindFramebuffer(36160, frameBufferId);
                            pair.first.draw(cameraTextureId, textureId, gLCubeBuffer, gLTextureBuffer);
                        }
                    } else {
                        isSoften = true;
                    }
                }

                if (!isSoften) {
                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothFilter)) {
                        isSoften = true;
                    }

                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothVerticalFilter)) {
                        isSoften = true;
                    }

                    if (!isSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            // Only non-soften intermediate buffers are cleared; the soften pass
                            // draws into its buffer without a clear.
                            GLES20.glClear(16384);
                            pair.first.draw(textureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            GLES20.glBindFramebuffer(36160, frameBufferId);
                            pair.first.draw(textureId, gLCubeBuffer, gLTextureBuffer);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same selection again, but every pass, including the final one, uses the renderer's built-in
     * quad instead of caller coordinate buffers.
     */
    @Override
    public void draw(int cameraTextureId, GlFrameBuffer frameBuffer) {
        boolean enableSkinSoften = true;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null && (pair.first instanceof SkinSoftenFilter)) {
                enableSkinSoften = ((SkinSoftenFilter) pair.first).isApply();
                break;
            }
        }

        int textureId = cameraTextureId;
        for (int i = 0; i < this.passes.size(); i++) {
            Pair<FilterRenderer, GlFrameBuffer> pair = this.passes.get(i);
            if (pair.first != null) {
                boolean isSoften = false;
                if (((FilterRenderer) pair.first).getTag() != null && ((FilterRenderer) pair.first).getTag().equals(SkinSoftenFilter.class.getSimpleName())) {
                    isSoften = true;
                    if (enableSkinSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            pair.first.draw(cameraTextureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            if (frameBuffer != null) {
                                frameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(36160, 0);
                            }
                            // A final soften pass keeps the camera texture as its sampled input
                            // and the chain output as its second input, as in the offscreen case.
                            pair.first.draw(cameraTextureId, textureId);
                        }
                    } else {
                        isSoften = true;
                    }
                }

                if (!isSoften) {
                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothFilter)) {
                        isSoften = true;
                    }

                    if (!enableSkinSoften && pair.first != null && (pair.first instanceof SkinSmoothVerticalFilter)) {
                        isSoften = true;
                    }

                    if (!isSoften) {
                        if (pair.second != null) {
                            (pair.second).bind();
                            GLES20.glViewport(0, 0, ((GlFrameBuffer) pair.second).getWidth(), (pair.second).getHeight());
                            pair.first.draw(textureId, textureId);
                            textureId = ((GlFrameBuffer) pair.second).getTextureId();
                        } else {
                            if (frameBuffer != null) {
                                frameBuffer.bind();
                            } else {
                                GLES20.glBindFramebuffer(36160, 0);
                            }

                            pair.first.draw(textureId, textureId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies each renderer through its own copy method into a new adjuster. filters must be
     * non-null, and the result has no passes until init; unlike EffectFilter.copy, the shared flag
     * is not set here.
     */
    public FilterAdjuster copyAdjuster() {
        Collection<FilterRenderer> shaderCopies = new ArrayList();
        Iterator<FilterRenderer> iterator = this.filters.iterator();

        while (iterator.hasNext()) {
            FilterRenderer shader = iterator.next();
            shaderCopies.add(shader.copy());
        }

        return new FilterAdjuster(shaderCopies);
    }

}
