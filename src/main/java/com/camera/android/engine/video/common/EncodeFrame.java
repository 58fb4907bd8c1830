/*
 * Holds one entry passed toward the encoder. The entry is either a normal frame with its
 * framebuffer source and time, or an end-of-stream marker.
 */
package com.camera.android.engine.video.common;

import com.camera.android.engine.video.surface.gl.FrameSource;

public class EncodeFrame {
    public enum FrameKind { NORMAL, EOF }

    private FrameKind kind = FrameKind.NORMAL;
    private long timestamp;
    private FrameSource frame;

    public void set(long timestamp, boolean eof, boolean unused, FrameSource frame) {
        this.kind = eof ? FrameKind.EOF : FrameKind.NORMAL;
        this.timestamp = timestamp;
        this.frame = frame;
    }

    /**
     * The end marker carries time -1 and no frame, so getKind has to be checked before getFrame is
     * used.
     */
    public void setEof() {
        set(-1L, true, false, null);
    }

    public FrameKind getKind() {
        return kind;
    }

    public FrameSource getFrame() {
        return frame;
    }

    // milliseconds
    public long getTimestamp() {
        return timestamp;
    }
}
