/*
 * Checks that filter strengths chosen from 0 to 100 reach the shaders as floats from 0 to 1. A
 * GLES20 shadow reports every program as linked. It gives each uniform name a stable fake location
 * and records the last float sent to each location, so after init and draw the test can read back
 * "lookup_intensity" and "exposure". The exposure strength is set through FilterParams before
 * setupFilter, and the lookup strength afterwards on the current shader source.
 */
package com.camera.android.engine.filter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.camera.android.engine.ogles.GlFrameBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FilterIntensityTest.UniformGLES20.class)
public class FilterIntensityTest {

    // Links every program and keeps the last float sent to each uniform.
    @Implements(GLES20.class)
    public static class UniformGLES20 {
        /**
         * Static maps, so they keep their entries between tests in this class and are never
         * cleared.
         */
        static final Map<String, Integer> locations = new HashMap<>();
        static final Map<Integer, Float> values = new HashMap<>();

        @Implementation
        protected static int glCreateProgram() {
            // Any non-zero value passes the usual check that a program was created.
            return 1;
        }

        @Implementation
        protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
            // Every queried program property, link status included, reads as GL_TRUE.
            params[offset] = GLES20.GL_TRUE;
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            // -1 is GL's value for an attribute that was not found.
            return -1;
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Locations start at 1 and grow in the order names are first queried, so a name keeps
            // the same location on every later call.
            if (!locations.containsKey(name)) {
                locations.put(name, locations.size() + 1);
            }
            return locations.get(name);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            values.put(location, value);
        }

        static float valueOf(String name) {
            // Throws NullPointerException when the name was never queried or never set, which
            // makes a filter that skipped the uniform fail loudly.
            return values.get(locations.get(name));
        }
    }

    private static FloatBuffer buffer(float... values) {
        // GL reads only direct buffers, at 4 bytes per float and in native byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for the reader.
        buffer.put(values).position(0);
        return buffer;
    }

    // The strength from 0 to 100 chosen in the filter list reaches the shader from 0 to 1: the
    // lookup strength through the renderer of the current filter, the exposure through the one
    // applied to new params.
    @Test
    public void strengthReachesTheShader() {
        FilterParams params = new FilterParams();
        FilterIntensity exposure = new FilterIntensity(null);
        // 70 on the 0 to 100 scale should arrive as 0.7.
        exposure.setIntensity(70);
        exposure.apply(params, FilterParams.ShaderType.EXPOSURE);
        Bitmap lookup = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        EffectFilter filter = FilterManager.getInstance().setupFilter(RuntimeEnvironment.getApplication(), params, false, lookup);

        FilterIntensity current = new FilterIntensity(FilterManager.getInstance().getShaderSource(), FilterParams.ShaderType.LOOKUP);
        // Set after setupFilter, so the test needs the value to be sent to the shader at init or
        // draw time, not when the filter was set up.
        current.setIntensity(40);
        filter.init();
        // The positions are the four corners of clip space and the texture coordinates the four
        // corners of the texture, in the same order; the texture id is 1 and no frame buffer is
        // given.
        filter.draw(1, (GlFrameBuffer) null, buffer(-1, -1, 1, -1, -1, 1, 1, 1), buffer(0, 0, 1, 0, 0, 1, 1, 1));

        // 40 becomes 0.4; the tolerance of 0.0001 absorbs float rounding.
        assertEquals(0.4f, UniformGLES20.valueOf("lookup_intensity"), 0.0001f);
        assertEquals(0.7f, UniformGLES20.valueOf("exposure"), 0.0001f);
    }
}
