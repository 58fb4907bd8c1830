/*
 * Process-wide static engine limits and flags; GlUtils.initMaxTextureSize fills the size fields,
 * and useFastPath is fixed at class load from the API level and device model checks.
 */
package com.camera.android.engine.base;

import com.camera.android.engine.base.util.DeviceInfo;

public class EngineSettings {

    public static int maxSize;

    public static int maxTextureSize;

    public static int rawMaxTextureSize;

    public static int defaultLimit = 9999;

    public static Boolean enabled = false;

    public static boolean useFastPath = false;

    static {
        useFastPath = DeviceInfo.hasBuildApi18() && !DeviceInfo.isLowEndDevice();
    }
}
