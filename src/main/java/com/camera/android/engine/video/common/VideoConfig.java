/*
 * Rotation, a flip flag, an encode rectangle and output paths for one video; rotation starts at
 * CW_0.
 */
package com.camera.android.engine.video.common;

import android.graphics.Rect;

public class VideoConfig {
    public CameraRotation rotation = CameraRotation.CW_0;
    public boolean horzFlip;
    public Rect encodeRect;
    public String outputPath;
    public String audioPath;
}
