/*
 * Process-wide static values shared between fragments; the guide colour is parsed once when the
 * class loads.
 */
package com.camera.base.fragment;

import android.graphics.Color;
import android.graphics.Point;

public class SharedValues {
    public static final int guideColor = Color.parseColor("#9055c0bb");
    public static Point screenSize;

    public static int screenWidth;
    public static int screenHeight;

    public static int lastIndex;
    public static String currentTag;
}
