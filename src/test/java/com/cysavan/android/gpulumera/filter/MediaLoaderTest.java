/*
 * Tests MediaLoader's image and folder queries against MediaProviderStandIn, a ContentProvider
 * registered under the "media" authority that keeps an images table in an in-memory SQLite
 * database. Setup inserts five images in two buckets, Camera and Shots, one of them a gif and one
 * with a size of 0. Each test builds a loader on a list it owns, starts a load and waits with
 * BeautyFilterManagerTest.waitFor until a listener sets the done flag; filtering, order, paging
 * and folder grouping are then read from the filled list.
 */
package com.cysavan.android.gpulumera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cysavan.android.gpulumera.gallery.AlbumItem;
import com.cysavan.android.gpulumera.model.ImageSaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * MediaLoader's item and folder queries against a MediaStore held in SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    /** The media provider: one SQLite table per media type; the selection is put in brackets as the platform's provider does. */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Opened in onCreate and used by query and insert.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, so the rows last only as long as this
            // provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, bucket_display_name TEXT, _data TEXT,"
                    + " date_modified INTEGER, datetaken INTEGER, date_added INTEGER, _size INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getPathSegments().get(1), projection, selection == null ? null : "(" + selection + ")",
                    args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The given Uri is returned as is, not a Uri for the new row.
            db.insert(uri.getPathSegments().get(1), null, values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaProviderStandIn provider;
    /**
     * Set by the loaders' listeners and reset to false before each further load in the same test.
     */
    private boolean done;

    @Before
    public void setUp() {
        // create("media") registers the provider under that authority, so the loader's queries
        // reach it.
        provider = Robolectric.buildContentProvider(MediaProviderStandIn.class).create("media").get();
        image(1, "Camera", "/sdcard/DCIM/Camera/a.jpg", 1500000000L, 100);
        image(2, "Camera", "/sdcard/DCIM/Camera/b.jpg", 1500000100L, 200);
        // A gif, which the loader leaves out.
        image(3, "Camera", "/sdcard/DCIM/Camera/c.gif", 1500000200L, 300);
        // A size of 0, which the loader leaves out.
        image(4, "Shots", "/sdcard/Pictures/Shots/d.jpg", 1400000000L, 0);
        image(5, "Shots", "/sdcard/Pictures/Shots/e.jpg", 1400000100L, 400);
    }

    /**
     * The title is the file name after the last slash; datetaken is in milliseconds, so 1500000000
     * becomes 1500000000000, while the other two dates stay in seconds.
     */
    private void image(int id, String bucket, String path, long date, int size) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", path.substring(path.lastIndexOf('/') + 1));
        values.put("bucket_display_name", bucket);
        values.put("_data", path);
        values.put("date_modified", date);
        values.put("datetaken", date * 1000);
        values.put("date_added", date);
        values.put("_size", size);
        provider.insert(Uri.parse("content://media/external/images/media"), values);
    }

    /**
     * The loader fills the given list; onLoadFinished sets done.
     */
    private MediaLoader imageLoader(ArrayList<AlbumItem> items) {
        return new MediaLoader(RuntimeEnvironment.getApplication())
                .setDataList(items).setArrayClass(AlbumItem.class).setMediaType(MediaLoader.MediaType.IMAGES)
                .setLoadListener(new MediaLoader.LoadListener() {
                    @Override
                    public void onFirstItem() {
                    }

                    @Override
                    public void onLoadFinished() {
                        done = true;
                    }
                });
    }

    @Test
    public void loadsTheImagesNewestFirstWithoutGifsAndEmptyFiles() {
        ArrayList<AlbumItem> items = new ArrayList<>();
        MediaLoader loader = imageLoader(items)
                .setLoadMode(MediaLoader.LoadMode.INIT).setDateThreshold(1500000050L);
        loader.loadItems();
        BeautyFilterManagerTest.waitFor(() -> done);

        // Three remain: a, b and e, without the gif c and the empty d.
        assertEquals(3, items.size());
        // Newest first: b, then a, then the older Shots image e.
        assertEquals("/sdcard/DCIM/Camera/b.jpg", items.get(0).path);
        assertEquals("Camera", items.get(0).label);
        // position carries the row's _id, 2 for b.
        assertEquals(2, items.get(0).position);
        assertEquals("b.jpg", items.get(0).title);
        assertEquals(true, items.get(0).showNewBadge);
        assertEquals(false, items.get(1).showNewBadge);
        assertEquals("/sdcard/Pictures/Shots/e.jpg", items.get(2).path);
        assertFalse(loader.hasMore());

        done = false;
        // Restricting to Shots reloads the list in place: only e remains, as d is empty.
        loader.setBucketName("Shots").loadItems();
        BeautyFilterManagerTest.waitFor(() -> done);
        assertEquals(1, items.size());
        assertEquals(5, items.get(0).position);
    }

    @Test
    public void theNextPageStartsWithTheRowThatEndedTheFirst() {
        // Adds 100 images, ids 10 to 109, all older than the five from setup.
        for (int i = 10; i < 110; i++)
            image(i, "Camera", "/sdcard/DCIM/Camera/p" + i + ".jpg", 1300000000L + i, 100);
        ArrayList<AlbumItem> items = new ArrayList<>();
        MediaLoader loader = imageLoader(items);
        loader.loadItems();
        BeautyFilterManagerTest.waitFor(() -> done);
        // The first load stops at a page of 99 items.
        assertEquals(99, items.size());

        done = false;
        // CONTINUE appends the next page to the same list.
        loader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadItems();
        BeautyFilterManagerTest.waitFor(() -> done);
        // 103 is every valid row, the 3 from setup plus the 100 added, so the row shared by the
        // two pages is counted once.
        assertEquals(103, items.size());
        assertFalse(loader.hasMore());
    }

    @Test
    public void loadsTheFoldersAfterAllPhotos() {
        ArrayList<ImageSaveInfo> folders = new ArrayList<>();
        new MediaLoader(RuntimeEnvironment.getApplication())
                .setDataList(folders).setArrayClass(ImageSaveInfo.class).setMediaType(MediaLoader.MediaType.IMAGES)
                .setCompleteListener(() -> done = true)
                .loadBuckets();
        BeautyFilterManagerTest.waitFor(() -> done);

        // An all-photos entry first, then one entry per bucket, Camera before Shots.
        assertEquals(3, folders.size());
        assertEquals(MediaLoader.allPhotosName, folders.get(0).getName());
        // The all-photos entry carries -1 in quality.
        assertEquals(-1, folders.get(0).quality);
        assertEquals("Camera", folders.get(1).getName());
        assertEquals("Shots", folders.get(2).getName());
    }
}
