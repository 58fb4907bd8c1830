package com.cysavan.android.gpulumera.filter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Storage roots and free space: the internal shared storage ("primary" volume) and a removable
 * card, if any.
 */
public class StorageHelper {

    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    public static boolean hasInternalSpace() {
        return hasSpace(Environment.getExternalStorageDirectory().getPath());
    }

    public static boolean hasExternalSpace(Context context) {
        String path = getExternalStoragePath(context);
        return path != null && hasSpace(path);
    }

    private static boolean hasSpace(String path) {
        try {
            return new StatFs(path).getAvailableBytes() > MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The removable card's root, taken from the app's files folder on it, or null without a card.
     */
    public static String getExternalStoragePath(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && dirs[i].getPath().contains("/Android/data")) {
                return dirs[i].getPath().substring(0, dirs[i].getPath().indexOf("/Android/data"));
            }
        }
        return null;
    }

    /**
     * As getExternalStoragePath, but "" without a card.
     */
    public static String getExternalSdPath(Activity activity) {
        String path = getExternalStoragePath(activity);
        return path != null ? path : "";
    }

    public static boolean isDocumentUri(Uri uri) {
        try {
            return "content".equals(uri.getScheme()) && DocumentsContract.getDocumentId(uri) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The file path of a document: "primary:DCIM" is DCIM on the internal shared storage, and
     * "1234-5678:DCIM" is DCIM on that volume under /storage.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        String root = "primary".equalsIgnoreCase(split[0])
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
        return split.length > 1 && !split[1].isEmpty() ? root + "/" + split[1] : root;
    }

    public static boolean isExternalPath(Context context, String path) {
        Uri uri = Uri.parse(path);
        if (isDocumentUri(uri))
            return !DocumentsContract.getDocumentId(uri).startsWith("primary:");
        String root = getExternalStoragePath(context);
        return root != null && path.startsWith(root);
    }
}
