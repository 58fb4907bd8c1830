/*
 * Makes the camera answer requests from other apps. For an image request, the taken picture is
 * written to AppConfig.mSaveUri, or a scaled-down bitmap is returned when there is no target. For
 * a video request, the recorded file is copied to that Uri and its Uri is returned. Both cases
 * then finish with a result. With neither extra present, the activity shows the filter-test panel,
 * whose list is rebuilt from files in cacheDir/filterTest. Any other picture or video goes to the
 * ActivityCameraInternal handling.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The camera as other apps get it. "isImageCaptureIntent" returns the picture, written to
 * AppConfig.mSaveUri, as MediaStore.EXTRA_OUTPUT, or with no target a small bitmap in "data";
 * "isVideoCaptureIntent" returns the video Uri as the result data. Started with no extras it
 * hosts the filter-test panel on the files in cacheDir/filterTest.
 */
public class ActivityCameraExtern extends ActivityCameraInternal implements FilterTestFragment.OnFilterActionListener {
    private boolean imageCapture;
    private boolean videoCapture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        imageCapture = intent.getBooleanExtra("isImageCaptureIntent", false);
        videoCapture = intent.getBooleanExtra("isVideoCaptureIntent", false);
        // The video flag wins when both are set. The panel is shown only when the image extra is
        // absent, so an explicit false for image capture shows nothing extra.
        if (videoCapture) {
            captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        } else if (!intent.hasExtra("isImageCaptureIntent")) {
            showFilterTest();
        }
    }

    protected void showFilterTest() {
        loadFilterTests();
        FilterTestFragment fragment = new FilterTestFragment();
        fragment.setFilterManager(filterManager);
        fragment.setCallback(this);
        // Committed synchronously, with state loss allowed, so the panel is in place when onCreate
        // returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ly_fragment_filter_test, fragment, "frag_filter_test").commitNowAllowingStateLoss();
    }

    protected void loadFilterTests() {
        // The static list is replaced, not appended to. A missing directory makes listFiles return
        // null, which leaves the list empty.
        FilterTestFragment.items = new ArrayList<>();
        File[] files = new File(getCacheDir(), "filterTest").listFiles();
        if (files != null) {
            for (File file : files) {
                FilterTestFragment.ShareItem item = new FilterTestFragment.ShareItem();
                item.name = file.getName();
                item.path = file.getPath();
                FilterTestFragment.items.add(item);
            }
        }
    }

    /**
     * The panel's user choice, Refresh and Delete: the test files are read again and the Refresh
     * label leaves "loading".
     */
    @Override
    public void onFilterAction(int jobId) {
        // jobId is not read: every action rereads the files.
        loadFilterTests();
        ((TextView) findViewById(R.id.btn_filtertest_refresh)).setText(R.string.filtertest_refresh);
    }

    @Override
    protected void onPictureTaken(Bitmap picture) {
        if (!imageCapture || picture == null) {
            super.onPictureTaken(picture);
            return;
        }
        // The handling passed to the superclass is skipped for image requests.
        transitioning = false;
        Intent result = null;
        // Empty targets count as no target.
        if (AppConfig.mSaveUri == null || Uri.EMPTY.equals(AppConfig.mSaveUri)) {
            // Integer division keeps the longer side near 256 pixels or more. For example, 4000 by
            // 3000 gives a sample of 15 and a 266 by 200 bitmap. Small pictures use a sample of 1.
            int sample = Math.max(1, Math.max(picture.getWidth(), picture.getHeight()) / 256);
            result = new Intent().putExtra("data", Bitmap.createScaledBitmap(picture,
                    picture.getWidth() / sample, picture.getHeight() / sample, true));
        } else {
            // The stream is closed even when compress fails. A failure to open or write the target
            // returns RESULT_CANCELED.
            try (OutputStream out = getContentResolver().openOutputStream(AppConfig.mSaveUri)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
                result = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, AppConfig.mSaveUri);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onVideoRecorded(Uri uri) {
        if (!videoCapture) {
            super.onVideoRecorded(uri);
            return;
        }
        // Without a target, the Uri passed in is returned unchanged. With a target, the recorded
        // file's bytes are copied there, and the target Uri is returned instead.
        if (AppConfig.mSaveUri != null) {
            try (InputStream in = new FileInputStream(videoFile);
                 OutputStream out = getContentResolver().openOutputStream(AppConfig.mSaveUri)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                uri = AppConfig.mSaveUri;
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }
}
