/*
 * Checks that ImageNativeLibrary works on its own copy of a bitmap, which survives the caller
 * recycling the source. The steps rotate 90 degrees clockwise, scale, then rotate 180 degrees, and
 * the size and a pixel are checked after getBitmapAndFree hands the result back.
 */
package com.cysavan.android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageNativeLibraryTest {

    // The caller recycles its bitmap right after handing it over, as the edit screen does.
    @Test
    public void rotatesAndScalesItsOwnCopy() {
        // 40 wide by 20 high, so the 90-degree turn can be seen as 20 by 40 before scaling.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ImageNativeLibrary library = new ImageNativeLibrary(source);
        source.recycle();

        library.rotateBitmapCw90();
        // Scales to 10 by 16; the 180-degree turn after it keeps 10 by 16, the size asserted
        // below.
        library.scaleBitmap(10, 16, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
        library.rotateBitmap180();
        Bitmap result = library.getBitmapAndFree();
        assertEquals(10, result.getWidth());
        assertEquals(16, result.getHeight());
        // A solid red source stays red under bilinear scaling, so the centre pixel (5, 8) shows
        // the copy outlived the recycled source.
        assertEquals(Color.RED, result.getPixel(5, 8));
        // The first call frees the library's bitmap, so a second call gives null.
        assertNull(library.getBitmapAndFree());
    }
}
