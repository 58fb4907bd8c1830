package com.camera.android.engine.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TexCoordsTest {

    @Test
    public void rotationTurnsTheCornersClockwise() {
        // quad corners: bottom-left, bottom-right, top-left, top-right
        assertArrayEquals(TexCoords.DEFAULT, TexCoords.forRotation(DisplayRotation.NORMAL, false, false), 0f);
        assertArrayEquals(new float[] {1, 1, 1, 0, 0, 1, 0, 0},
                TexCoords.forRotation(DisplayRotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 1, 0, 1},
                TexCoords.forRotation(DisplayRotation.ROTATION_180, false, false), 0f);
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 0, 1, 1},
                TexCoords.forRotation(DisplayRotation.ROTATION_270, false, false), 0f);
    }

    @Test
    public void flipsMirrorAfterTheRotation() {
        // 180 degrees mirrored sideways is the plain framebuffer order the renderers use
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 1, 1},
                TexCoords.forRotation(DisplayRotation.fromDegrees(180), true, false), 0f);
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 1, 1},
                TexCoords.forRotation(DisplayRotation.NORMAL, false, true), 0f);
        assertArrayEquals(TexCoords.forRotation(DisplayRotation.ROTATION_270, false, false),
                TexCoords.forRotation(DisplayRotation.ROTATION_90, true, true), 0f);
    }

    @Test
    public void degreesAndPortrait() {
        assertEquals(DisplayRotation.ROTATION_90, DisplayRotation.fromDegrees(90));
        assertEquals(DisplayRotation.ROTATION_270, DisplayRotation.fromDegrees(270));
        assertEquals(DisplayRotation.NORMAL, DisplayRotation.fromDegrees(45));
        assertTrue(DisplayRotation.isPortrait(DisplayRotation.ROTATION_180));
        assertFalse(DisplayRotation.isPortrait(DisplayRotation.ROTATION_90));
    }
}
