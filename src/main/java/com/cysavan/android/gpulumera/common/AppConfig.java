/*
 * Holds process-wide settings and hand-off state as static fields: load fills the user settings
 * from preferences at start, and screens read them directly, such as the camera reading quality,
 * isOnlyMute and isFlipLeft and passing pictures through imgBitmap. No field is guarded, so each
 * value is whatever was written last.
 */
package com.cysavan.android.gpulumera.common;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;

/**
 * The app's static settings and the state its screens hand to each other.
 */
public class AppConfig {

    public enum QualityLevel {HIGH, MEDIUM, NORMAL}

    public enum StartPage {START_PAGE_MAIN, BEAUTY_CAMERA_FRONT, FILTER_CAMERA_BACK}

    public static final int THEME_COLOR = 0xFF77CDC9;

    // 설정
    public static String prefName = "camera_pref";
    public static boolean isDebuggable;
    public static boolean isKorea;
    /**
     * NORMAL sends still capture through the preview-frame path rather than a camera JPEG.
     */
    public static QualityLevel quality = QualityLevel.HIGH;
    public static int picQuality = -1;
    public static StartPage CurrentStartPage = StartPage.START_PAGE_MAIN;
    public static String defaultSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
    /**
     * DCIM/Camera unless the "imageSavePath" preference names another folder; pictures and videos
     * both go here.
     */
    public static String savePath = defaultSavePath;
    public static boolean isGeoTag;
    public static boolean isFlipLeft;
    public static boolean FlipLeftDefault;
    public static boolean IsAutoSave;
    public static boolean IsSaveOrig;
    public static boolean IsConShot;
    public static boolean isOnlyMute;
    public static boolean isGlEs30Supported;

    // 화면
    public static Point screenSize;
    public static int screenHeight;
    public static int navBarHeight;
    /**
     * Set by DisplayHelper to the system bar's height, while navBarHeight holds the app's bottom
     * bar.
     */
    public static int softKeyHeight;
    public static int heightOffset;
    public static int topBarHeight;
    public static int previewHeight;

    // 카메라
    public static float focalLength;
    public static String whiteBalance;
    public static String iso;
    public static String aperture;
    public static boolean hasLocation;
    public static Location location;

    // 이미지
    public static Bitmap imgBitmap;
    public static Bitmap cachedBitmap;
    public static boolean hasEdits;
    public static Uri cameraFile;
    public static String imagePath;
    public static String imageName;
    public static String imageTime;
    public static int imageId;
    public static ArrayList<?> items;

    // 외부 요청
    public static Uri mSaveUri;
    public static Uri mExternalSaveUseUri;
    public static String mPicturePath;

    /**
     * Loads at start what the settings page stores. A quality the user never chose comes from
     * remote config, where -1 means none.
     */
    public static void load(SharedPreferences pref) {
        savePath = pref.getString("imageSavePath", defaultSavePath);
        // Each boolean falls back to its current value, so a key never stored leaves the field
        // unchanged.
        isGeoTag = pref.getBoolean("isGeoTag", isGeoTag);
        isFlipLeft = pref.getBoolean("isFlipLeft", isFlipLeft);
        IsAutoSave = pref.getBoolean("isAutoSave", IsAutoSave);
        IsSaveOrig = pref.getBoolean("isSaveOrig", IsSaveOrig);
        IsConShot = pref.getBoolean("isConShot", IsConShot);
        // The user's choice wins over the remote value; an index outside the enum, such as −1,
        // keeps the current quality, while 2 gives NORMAL.
        int picQualityIndex = pref.getInt("isPicQuality", pref.getInt("isPicQualityFromFirebase", -1));
        if (picQualityIndex >= 0 && picQualityIndex < QualityLevel.values().length)
            quality = QualityLevel.values()[picQualityIndex];
        CurrentStartPage = StartPage.values()[pref.getInt("isStartPage", CurrentStartPage.ordinal())];
    }
}
