/*
 * Points all of the app's font aliases at the base class's regular font, after loading the fonts
 * through the base class.
 */
package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the fonts com.camera.base.util.AppFonts loads.
 */
public class AppFonts extends com.camera.base.util.AppFonts {

    public static Typeface typeface;
    public static Typeface defaultTypeface;
    public static Typeface defaultFont;
    public static Typeface DEFAULT;
    public static Typeface REGULAR;
    public static Typeface labelTypeface;

    public static void init(Context context) {
        loadFonts(context);
        // loadFonts must run first, because fontRegular is read only after it returns.
        typeface = defaultTypeface = defaultFont = DEFAULT = REGULAR = labelTypeface = fontRegular;
    }
}
