package com.camera.base.util;

import android.content.Context;
import android.view.WindowManager;

import com.camera.base.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The display's rotation, and whole text files from the assets or the file system.
 */
public class RotationHelper {

    /**
     * The display's current rotation in degrees (0, 90, 180 or 270), added to the sensor's
     * rounded angle to give the screen rotation.
     */
    public static int getRotationOffset(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }

    /**
     * The whole asset as UTF-8 text, or null when it can't be read.
     */
    public static String readAsset(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            Logger.error("readAsset " + fileName + " : " + e);
            return null;
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readFile(Context context, File file) {
        try {
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            Logger.error("readFile " + file + " : " + e);
            return null;
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
