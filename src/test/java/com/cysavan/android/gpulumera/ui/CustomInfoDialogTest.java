/*
 * Checks the photo info dialog against a small JPEG whose EXIF tags are set in the test. rows
 * reads the dialog's title and value pairs, while the CoordinatesGeocoder shadow turns the
 * location back into text, so the GPS row can be checked as decimal degrees with four places. One
 * test covers the positive northern and eastern case, one covers southern and western references
 * giving negative values, and one checks that a missing file does not stay on screen.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomInfoDialogTest {

    /**
     * Maps each row's title text to its value text in display order; wrapper children without a
     * title view are skipped.
     */
    private static Map<String, String> rows(CustomInfoDialog dialog) {
        Map<String, String> rows = new LinkedHashMap<>();
        ViewGroup wrapper = (ViewGroup) dialog.findViewById(R.id.ly_dialog_content_wrapper);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            TextView title = (TextView) wrapper.getChildAt(i).findViewById(R.id.tv_info_title);
            if (title != null)
                rows.put(title.getText().toString(),
                        ((TextView) wrapper.getChildAt(i).findViewById(R.id.tv_info)).getText().toString());
        }
        return rows;
    }

    /** A geocoder whose address is the place's coordinates. */
    @Implements(Geocoder.class)
    public static class CoordinatesGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.getDefault());
            // Locale.US keeps a decimal point whatever the default locale; four places give values
            // such as 37.5000.
            place.setAddressLine(0, String.format(Locale.US, "%.4f,%.4f", latitude, longitude));
            return Collections.singletonList(place);
        }
    }

    /**
     * Writes a blank 40 by 30 JPEG into the activity's cache folder so that ExifInterface can add
     * tags to it.
     */
    private static File jpeg(Activity activity, String name) throws Exception {
        File photo = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return photo;
    }

    @Test
    @Config(shadows = CoordinatesGeocoder.class)
    public void photoInfoShowsTheFileAndItsExif() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = jpeg(activity, "IMG_0001.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Model 7");
        // A white balance of 0 is expected to show as the auto text from resources.
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "0");
        // The rational 43/10 is 4.3 and is shown as "4.3mm".
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "43/10");
        // 37 degrees plus 30 minutes is 37.5; with no reference tag the value stays positive.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,30/1,0/1");
        // 126 + 58/60 + 40.8/3600 = 126 + 0.96667 + 0.01133 = 126.9780 when rounded to four
        // places.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "126/1,58/1,4080/100");
        exif.saveAttributes();

        CustomInfoDialog dialog = new CustomInfoDialog(activity, photo.getPath(), false);
        dialog.show();

        assertEquals("Photo Info", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        Map<String, String> rows = rows(dialog);
        // The name is expected without its extension, and the type as "jpeg".
        assertEquals("IMG_0001", rows.get(activity.getString(R.string.album_info_name)));
        assertEquals("jpeg", rows.get(activity.getString(R.string.album_info_mime)));
        assertEquals("2024:05:01 10:20:30", rows.get(activity.getString(R.string.album_info_date)));
        assertEquals("Maker", rows.get(activity.getString(R.string.album_info_creator)));
        assertEquals("Model 7", rows.get(activity.getString(R.string.album_info_model)));
        assertEquals(activity.getString(R.string.album_whitebalance_auto), rows.get(activity.getString(R.string.album_info_wb)));
        assertEquals("4.3mm", rows.get(activity.getString(R.string.album_info_focal)));
        assertEquals("37.5000,126.9780", rows.get(activity.getString(R.string.album_info_gps)));
        assertEquals(photo.getPath(), rows.get(activity.getString(R.string.album_info_path)));
        // Only the size row's presence is checked, since the JPEG's byte count is not fixed by the
        // test.
        assertTrue(rows.containsKey(activity.getString(R.string.album_info_size)));
    }

    @Test
    @Config(shadows = CoordinatesGeocoder.class)
    public void southAndWestCoordinatesAreNegative() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = jpeg(activity, "IMG_0002.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        // 33 + 52/60 is 33.8667, and the S reference makes it negative.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,52/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        // 70 + 39/60 is 70.65, and the W reference makes it -70.6500.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "70/1,39/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();

        CustomInfoDialog dialog = new CustomInfoDialog(activity, photo.getPath(), false);
        dialog.show();

        assertEquals("-33.8667,-70.6500", rows(dialog).get(activity.getString(R.string.album_info_gps)));
    }

    @Test
    public void missingFileShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path names a file that is never written.
        CustomInfoDialog dialog = new CustomInfoDialog(activity, new File(activity.getCacheDir(), "gone.jpg").getPath(), false);
        dialog.show();
        // Idling runs any posted work before the check, so a dismissal posted after show counts
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
