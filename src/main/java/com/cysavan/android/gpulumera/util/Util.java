/*
 * Static helpers that read and update MediaStore image rows through a ContentResolver, check
 * Build.MODEL against fixed device names, format second-based timestamps and map a capture mode to
 * a color theme. None of the methods keep state, so they can be called in any order.
 */
package com.cysavan.android.gpulumera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.camera.base.analytics.ColorAnimator;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    /**
     * Reads the DATA column from the first row the query returns; the finally block closes the
     * cursor even when reading throws.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    public static long getModifiedDateFromURI(Context context, Uri contentUri, int id) {
        String[] projection = {MediaStore.Images.Media.DATE_MODIFIED};
        String where = MediaStore.Images.Media._ID + " = ?";
        // The id is bound as a string selection argument, so id 42 becomes whereArgs {"42"} and
        // matches the row whose _ID is 42.
        String[] whereArgs = {id + ""};

        Cursor cursor = context.getContentResolver().query(contentUri, projection, where, whereArgs, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            cursor.moveToFirst();
            return cursor.getLong(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the given DATE_MODIFIED and SIZE values onto the row whose _ID equals id, using the
     * same string-bound selection as the read above.
     */
    public static void updateContentResolve(ContentResolver contentResolver, Uri contentUri, int id, long dateModified, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
        values.put(MediaStore.Images.Media.SIZE, size);

        String where = MediaStore.Images.Media._ID + " = ?";
        String[] whereArgs = {id + ""};
        Logger.e("id " + id + " / datamodified " + dateModified + " / size " + size);
        contentResolver.update(contentUri, values, where, whereArgs);
    }

    public static boolean isFrontCameraFlipModel() {
        // Build.MODEL is compared without case against four model names.
        if (Build.MODEL.equalsIgnoreCase("NEXUS 6") || Build.MODEL.equalsIgnoreCase("NEXUS 6P") || Build.MODEL.equalsIgnoreCase("STA100-2") || Build.MODEL.equalsIgnoreCase("E1230"))
            return true;
        return false;
    }

    public static boolean isBackCameraFlipModel() {
        return Build.MODEL.equalsIgnoreCase("NEXUS 5x");
    }

    public static boolean isSolPrimeDevice(){
        boolean result = false;
        try {
            if("idol4s_skt".equalsIgnoreCase(Build.MODEL) || "T-1000".equalsIgnoreCase(Build.MODEL)|| "idol4s".equalsIgnoreCase(Build.MODEL)){
                result = true;
            }
        }catch (Exception e){
            Logger.error("Robin", "Exception : " + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    public static String paserTimeToYM(long oldValue) {
        // The input is in seconds and is multiplied by 1000 to get Date milliseconds, so 1 becomes
        // 1000 ms before it is formatted as year.month.day.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(oldValue * 1000));
    }

    public static ColorAnimator.Theme typeConvert(ActivityCameraInternal.CaptureMode mode) {
        ColorAnimator.Theme modeToTheme;
        // A null mode falls back to the CAMERA theme.
        if (mode == null){
            modeToTheme = ColorAnimator.Theme.CAMERA;
        } else {
            switch (mode) {
                case VIDEO_FROM_CAMERA:
                    modeToTheme = ColorAnimator.Theme.VIDEO;
                    break;
                // Every mode except VIDEO_FROM_CAMERA maps to CAMERA.
                default:
                    modeToTheme = ColorAnimator.Theme.CAMERA;
                    break;
            }
        }

        return modeToTheme;
    }
}
