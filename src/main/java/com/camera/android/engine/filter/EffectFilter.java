/*
 * Runs an ordered chain of FilterRenderer passes over one input texture. The filters collection
 * holds the renderers, and init turns it into passes, pairing each renderer with an offscreen
 * GlFrameBuffer except the last, which gets null and draws to the caller's target. The draw
 * overloads walk the passes in order, and each intermediate buffer's texture becomes the next
 * pass's input. init, or setup, has to run before onSizeChanged and draw, and release frees what
 * init built.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectFilter {
    /**
     * Source list for init. addFilter replaces it rather than editing it, so changes reach passes
     * only at the next init.
     */
    protected Collection<FilterRenderer> filters;
    /**
     * Built by init with one (renderer, buffer) pair per filter, in order; the buffer is null only
     * in the last pair.
     */
    protected final CopyOnWriteArrayList<Pair<FilterRenderer, GlFrameBuffer>> passes = new CopyOnWriteArrayList();
    /**
     * Texture the current pass samples: it starts at the camera texture and moves to each
     * intermediate buffer's texture.
     */
    private int textureId;

    @Override
    public Object clone() {
        return this.copy();
    }

    public EffectFilter() {
        this.filters = new ArrayList();
    }

    public EffectFilter(Collection<FilterRenderer> filters) {
        this.filters = filters;
    }

    public EffectFilter(FilterRenderer... filter) {
        this(Arrays.asList(filter));
    }


    public void addFilter(FilterRenderer filter) {
        if (filter != null) {
            // Copying first lets this work when filters is the fixed-size list from Arrays.asList,
            // and index 0 puts the new filter ahead of all earlier ones.
            List<FilterRenderer> newFilters = new ArrayList(this.filters);
            newFilters.add(0, filter);
            this.filters = newFilters;
        }
    }

    // The beauty passes go in front of the chain: set in the order vignette, base, glow, blur, they
    // run blur, glow, base, vignette, then the filter itself.
    public void setVignetteEffect(FaceBeautyFilter effect) {
        this.addFilter(effect);
    }

    public void setBaseEffect(SkinSoftenFilter effect) {
        this.addFilter(effect);
    }

    public void setGlowEffect(SkinSmoothVerticalFilter effect) {
        this.addFilter(effect);
    }

    public void setBlurEffect(SkinSmoothFilter effect) {
        this.addFilter(effect);
    }

    public void setup(int width, int height) {
        // init must come first, because onSizeChanged only reaches renderers and buffers that are
        // already in passes.
        this.init();
        this.onSizeChanged(width, height);
    }

    public void reset() {
        this.release();
    }

    public void init() {
        if (this.filters != null) {
            int count = this.filters.size();
            this.passes.clear();
            int index = 0;

            for (FilterRenderer filter : this.filters) {
                filter.init();
                // Every pass but the last renders offscreen, so with three filters the buffers are
                // new, new and null. An empty collection leaves passes empty, and draw then
                // renders nothing.
                GlFrameBuffer frameBuffer = index + 1 < count ? new GlFrameBuffer() : null;
                this.passes.add(Pair.create(filter, frameBuffer));
                ++index;
            }
        }
    }

    public void release() {
        try {
            // Each renderer decides in its own release whether to free its GL objects. An
            // exception here is swallowed, and passes is then left uncleared.
            for (Pair<FilterRenderer, GlFrameBuffer> pair : this.passes) {
                if (pair.first != null) {
                    pair.first.release();
                }
                if (pair.second != null) {
                    pair.second.release();
                }
            }

            this.passes.clear();
        } catch (Exception ex) {
        }

    }

    public void setOutputSize(int width, int height) {
        this.onSizeChanged(width, height);
    }

    public void onOutputSizeChanged(int width, int height) {
        this.onSizeChanged(width, height);
    }

    public void onSizeChanged(int width, int height) {
        // Renderers and intermediate buffers all get the same size; the final pass has no buffer
        // of its own.
        for (Pair<FilterRenderer, GlFrameBuffer> pair : this.passes) {
            if (pair.first != null) {
                pair.first.onSizeChanged(width, height);
            }
            if (pair.second != null) {
                pair.second.setSize(width, height);
            }
        }
    }

    /**
     * Intermediate passes get the previous output as their sampled texture and the camera texture
     * as the second argument. With filters A and B, A reads the camera texture into its buffer,
     * then B reads that buffer's texture into frameBuffer.
     */
    public void draw(int cameraTextureId, GlFrameBuffer frameBuffer) {
        this.textureId = cameraTextureId;
        for (Pair<FilterRenderer, GlFrameBuffer> pair : this.passes) {
            if (pair.second != null) {
                if (pair.first != null) {
                    pair.second.bind();
                    // The viewport matches the offscreen buffer; the final pass keeps whatever
                    // viewport was last set.
                    GLES20.glViewport(0, 0, pair.second.getWidth(), pair.second.getHeight());
                    pair.first.draw(this.textureId, cameraTextureId);
                }
                this.textureId = pair.second.getTextureId();
            } else {
                if (frameBuffer != null) {
                    frameBuffer.bind();
                } else {
                    // With no target given, framebuffer id 0, the default one, receives the final
                    // pass.
                    GLES20.glBindFramebuffer(36160, 0);
                }
                if (pair.first != null) {
                    pair.first.draw(this.textureId, cameraTextureId);
                }
            }
        }
    }

    public void draw(int cameraTextureId, GlFrameBuffer frameBuffer, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // A null target becomes framebuffer id 0.
        this.draw(cameraTextureId, frameBuffer != null ? frameBuffer.getFrameBufferId() : 0, gLCubeBuffer, gLTextureBuffer);
    }

    public void draw(int cameraTextureId, int frameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        this.textureId = cameraTextureId;
        for (Pair<FilterRenderer, GlFrameBuffer> pair : this.passes) {
            if (pair.second != null) {
                if (pair.first != null) {
                    pair.second.bind();
                    // The offscreen buffer is cleared before each intermediate pass; this overload
                    // sets no viewport.
                    GLES20.glClear(16384);
                    pair.first.draw(this.textureId, pair.second);
                }
                this.textureId = pair.second.getTextureId();
            } else {
                // The final pass takes the caller's vertex and texture coordinate buffers instead
                // of the renderer's built-in quad.
                GLES20.glBindFramebuffer(36160, frameBufferId);
                if (pair.first != null) {
                    pair.first.draw(this.textureId, gLCubeBuffer, gLTextureBuffer);
                }
            }
        }
    }


    /**
     * Returns null when filters is null. Each copy is marked not shared so that its own release
     * frees its GL objects, and the result has no passes until init runs.
     */
    public EffectFilter copy() {
        EffectFilter adjuster = null;
        if (this.filters != null) {
            Collection<FilterRenderer> filterCopies = new ArrayList();
            Iterator<FilterRenderer> iterator = this.filters.iterator();
            while (iterator.hasNext()) {
                FilterRenderer filterRenderer = iterator.next();
                filterRenderer = filterRenderer.copy();
                filterRenderer.setShared(false);
                filterCopies.add(filterRenderer);
            }
            adjuster = new EffectFilter(filterCopies);
        }
        return adjuster;
    }

    /**
     * Marks every renderer's size as fixed, so their onSizeChanged stops updating size-dependent
     * values; always returns 0.
     */
    public int fixSize() {
        Iterator<FilterRenderer> iterator = this.filters.iterator();
        while (iterator.hasNext()) {
            FilterRenderer filterRenderer = iterator.next();
            filterRenderer.fixSize();
        }
        return 0;
    }

}
