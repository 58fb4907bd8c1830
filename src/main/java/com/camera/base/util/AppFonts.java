/*
 * Loads six typefaces from the app's font assets into static fields that other code reads
 * directly, and points three alias fields at the regular face. Each field is filled only while it
 * is still null, so repeated calls reuse faces already created; every field stays null until
 * loadFonts has run once.
 */
package com.camera.base.util;

import android.content.Context;
import android.graphics.Typeface;

public class AppFonts {

	public static Typeface fontUltraLight;
	public static Typeface fontRegular;
	public static Typeface fontCondensed;
	public static Typeface fontSemiBold;
	public static Typeface fontMedium;
	public static Typeface fontThin;
	public static Typeface defaultTypeface;
	public static Typeface subTypeface;
	public static Typeface BUTTON_FONT;

    /**
     * Needs the Context only for its AssetManager; a font whose asset cannot be read falls back to
     * Typeface.DEFAULT instead of throwing, so after this call none of the six fields is null.
     */
    public static void loadFonts(Context context) {
        if (fontUltraLight == null) {
            try {
                fontUltraLight = Typeface.createFromAsset(context.getAssets(), "fonts/AN-UltLt.otf");
            } catch (RuntimeException e) {
                fontUltraLight = Typeface.DEFAULT;
            }
        }
        if (AppFonts.fontRegular == null) {
            try {
                AppFonts.fontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/AN-Regular.otf");
            } catch (RuntimeException e) {
                AppFonts.fontRegular = Typeface.DEFAULT;
            }
        }
        if (AppFonts.fontCondensed == null) {
            try {
                AppFonts.fontCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/AN-Cn.otf");
            } catch (RuntimeException e) {
                AppFonts.fontCondensed = Typeface.DEFAULT;
            }
        }
        if (AppFonts.fontSemiBold == null) {
            try {
                AppFonts.fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/AS-SemiBold.otf");
            } catch (RuntimeException e) {
                AppFonts.fontSemiBold = Typeface.DEFAULT;
            }
        }
        if (AppFonts.fontMedium == null) {
            try {
                AppFonts.fontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/AS-Medium.otf");
            } catch (RuntimeException e) {
                AppFonts.fontMedium = Typeface.DEFAULT;
            }
        }
        if (AppFonts.fontThin == null) {
            try {
                AppFonts.fontThin = Typeface.createFromAsset(context.getAssets(), "fonts/AS-Thin.otf");
            } catch (RuntimeException e) {
                AppFonts.fontThin = Typeface.DEFAULT;
            }
        }
        // Runs on every call, so the three aliases always end up sharing whatever fontRegular
        // holds, including the DEFAULT fallback.
        defaultTypeface = subTypeface = BUTTON_FONT = fontRegular;
    }
}
