/*
 * A mutable width and height pair; the no-argument constructor leaves both at 0. swap exchanges
 * them in place, so 1280x720 becomes 720x1280.
 */
package com.camera.android.engine.video.common;

public class VideoSize {
    public int width;
    public int height;

    public VideoSize() {
    }

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void swap() {
        int w = width;
        width = height;
        height = w;
    }
}
