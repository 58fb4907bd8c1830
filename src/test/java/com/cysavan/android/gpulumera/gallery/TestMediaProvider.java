/*
 * Stands in for the media store with one in-memory SQLite table, where the uri's images or video
 * segment picks the media_type and a trailing id picks one row. insert fills the derived columns
 * from the file on disk, such as bucket, parent, size and modified seconds, so tests only pass the
 * path. query and delete build the same WHERE text and argument list from the uri and then the
 * caller's selection, so the placeholders and their values line up.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media store for tests: one table of files, images/media and video/media being its rows of
 * media type 1 and 3. Selections are wrapped in parentheses as the platform's provider does.
 */
public class TestMediaProvider extends ContentProvider {

    /**
     * Created in onCreate and held for the provider's life; nothing is written to disk.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, empty for each newly created provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, bucket_display_name TEXT, parent INTEGER,"
                + " media_type INTEGER, date_modified INTEGER, date_added INTEGER, datetaken INTEGER,"
                + " _size INTEGER, duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
        return true;
    }

    /**
     * Images uris give 1, video uris give 3, and any other uri gives 0, which means no type
     * filter.
     */
    private static int mediaType(Uri uri) {
        String path = uri.getPath();
        return path.contains("/images/") ? 1 : path.contains("/video/") ? 3 : 0;
    }

    /**
     * The uri's media type and row id, as arguments, then the caller's selection.
     */
    private static String where(Uri uri, String selection) {
        // For the images uri ending in /7, the path segments are external, images, media and 7,
        // more than three, so the text is "media_type=? AND _id=?" with arguments "1" then "7".
        String where = (mediaType(uri) == 0 ? "1" : "media_type=?") + (uri.getPathSegments().size() > 3 ? " AND _id=?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /**
     * Arguments must follow the order of the placeholders in where: type first, then id, then the
     * caller's own.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (mediaType(uri) != 0) {
            args.add(String.valueOf(mediaType(uri)));
        }
        if (uri.getPathSegments().size() > 3) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Requires the DATA value and a parent folder; the path is read from the file on disk, so
        // the file should exist first.
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        values.put("media_type", mediaType(uri));
        values.put("bucket_display_name", file.getParentFile().getName());
        // Files in the same folder get the same parent value, derived from the folder path's hash
        // masked to 16 bits.
        values.put("parent", file.getParentFile().getPath().hashCode() & 0xffff);
        values.put("_size", file.length());
        // Stored in seconds, matching the times that addMedia passes in.
        values.put("date_modified", file.lastModified() / 1000);
        // Returns the uri it was given with the new row id appended, which callers parse as the
        // id.
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    /**
     * Like the platform's provider, deleting a row deletes its file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        // Rows are read with the same filter before deleting, so each matching file is removed
        // along with its row.
        Cursor rows = db.query("files", new String[]{"_data"}, where, args, null, null, null);
        while (rows.moveToNext()) {
            new File(rows.getString(0)).delete();
        }
        rows.close();
        return db.delete("files", where, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Applies only the caller's selection, without adding the uri's type or id.
        return db.update("files", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
