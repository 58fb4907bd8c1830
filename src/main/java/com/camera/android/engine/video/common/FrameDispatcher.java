/*
 * Keeps a fixed pool of framebuffer-backed FrameSource objects. init builds count of them, acquire
 * hands out a free one, and recycle puts one back. poolFrames records by identity which objects
 * belong to the current pool, so frames from before a re-init or release are not taken back. A
 * single instance is shared through getInstance.
 */
package com.camera.android.engine.video.common;

import com.camera.android.engine.base.ogles.render.Framebuffers;
import com.camera.android.engine.video.surface.gl.FrameSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of encoder frame buffers: the GL thread acquires a free one, draws the preview into it and
 * hands it to the recorder, which gives it back once encoded.
 */
public class FrameDispatcher {
    private static final FrameDispatcher instance = new FrameDispatcher();
    private final ConcurrentLinkedQueue<FrameSource> freeFrames = new ConcurrentLinkedQueue<>();
    /**
     * Identity, not equals, decides membership, so only the exact objects created by init count.
     */
    private final Set<FrameSource> poolFrames = Collections.newSetFromMap(new IdentityHashMap<FrameSource, Boolean>());
    private Framebuffers framebuffers;

    public static FrameDispatcher getInstance() {
        return instance;
    }

    public synchronized void init(int width, int height, boolean lowQuality, int count) {
        // The old pool is always dropped first, so a second init with new sizes replaces frames
        // rather than adding to them.
        release();
        framebuffers = new Framebuffers();
        framebuffers.create(width, height, lowQuality, count);
        for (int i = 0; i < count; i++) {
            FrameSource frame = new FrameSource(framebuffers.getTexture(i), framebuffers.getFramebuffer(i), width, height);
            poolFrames.add(frame);
            freeFrames.add(frame);
        }
    }

    public int getFreeCount() {
        return freeFrames.size();
    }

    public FrameSource acquire() {
        // Returns null without blocking when no frame is free.
        return freeFrames.poll();
    }

    // encoded tells whether the frame was encoded before it came back.
    public synchronized void recycle(FrameSource frame, boolean encoded) {
        if (frame != null && poolFrames.contains(frame)) {
            freeFrames.add(frame);
        }
    }

    public int getWidth() {
        return framebuffers == null ? 0 : framebuffers.getWidth();
    }

    public int getHeight() {
        return framebuffers == null ? 0 : framebuffers.getHeight();
    }

    public boolean isRunning() {
        return framebuffers != null;
    }

    public synchronized void release() {
        freeFrames.clear();
        poolFrames.clear();
        if (framebuffers != null) {
            framebuffers.destroy();
            framebuffers = null;
        }
    }
}
