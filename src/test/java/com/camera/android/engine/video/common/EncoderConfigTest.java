package com.camera.android.engine.video.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncoderConfigTest {
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    // MediaCodec with an input Surface and MediaMuxer serve from API 18; below it the FFmpeg path
    // is the only one.
    @Test
    public void hardwarePathWhereMediaCodecServes() {
        assertTrue(EncoderConfig.useHwEncoder);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        assertFalse(EncoderConfig.isHwEncodeSupported());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        assertTrue(EncoderConfig.isHwEncodeSupported());
    }
}
