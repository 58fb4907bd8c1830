/*
 * Takes an image handed over by another app, saves a copy under a name the user types into the
 * cache folder filterTest, then opens ActivityCameraExtern. askFilterName shows the name prompt
 * on create and again on every new intent. Confirming runs saveSharedPicture on the intent's image
 * and then launchCamera, while cancelling finishes. saveSharedPicture resolves the image from
 * the intent data or EXTRA_STREAM, then either copies the underlying file with copyFile or decodes
 * it and writes a PNG with saveBitmap. Only the base class's network permissions are requested.
 */
package com.cysavan.android.gpulumera.extern;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.camera.base.analytics.AnalyticsHelper;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.cysavan.android.gpulumera.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ActivtyExternFilterTest extends ExternBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);
        Logger.error("external take picture request start");
        askFilterName();
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        try {
            AnalyticsHelper.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void requestNeededPermissions() {
        // Defers to the empty base hook, so no storage or camera permission is requested before
        // files are read and written.
        super.requestNeededPermissions();
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> notGrantedPermissions, ArrayList<String> grantedPermissions, boolean needRationaleDialog) {
        super.onPermissionsDenied(requestCode, notGrantedPermissions, grantedPermissions, needRationaleDialog);
        if (requestCode == 13) {
            finish();
        }
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
    }

    private void launchCamera() {
        Intent intent = new Intent(this, ActivityCameraExtern.class);
        Logger.error("debug 00");
        // Started without a result, so the request-code-1 relay in onActivityResult is not fed by
        // this launch.
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent re-prompts for a name and handles the new image; unlike the other extern
        // activities, requestNeededPermissions is not called here.
        askFilterName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    setResult(RESULT_OK);
                } else {
                    Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent rIntent = new Intent();
                        rIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        setResult(RESULT_OK, rIntent);
                        Logger.error("uri : " + uri.getPath());
                    } else {
                        Intent rIntent = new Intent();
                        rIntent.setData(uri);
                        setResult(RESULT_OK, rIntent);
                        Logger.error("uri2 : " + uri);
                    }
                }
            } else {
                setResult(resultCode);
            }
        }
        // Any returning result, from any request code, closes this activity.
        finish();
    }

    private void askFilterName() {
        Logger.error("debug show dialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("필터이름");
        alertDialog.setMessage("필터이름을 입력해주세요");
        final EditText input = new EditText(this);
        alertDialog.setView(input);
        alertDialog.setPositiveButton("완료",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filterName = input.getText().toString();
                        // Saving runs on the UI thread inside the click handler, so a large copy
                        // or decode delays the camera launch.
                        saveSharedPicture(filterName);
                        launchCamera();
                    }
                });

        alertDialog.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.show();
    }

    private void saveSharedPicture(String filterName) {
        Logger.error("debug filter name : " + filterName + " / " + (getIntent() == null));
        if (getIntent() != null) {
            Bundle extra = getIntent().getExtras();
            // Intent data takes precedence over EXTRA_STREAM; extra can only be null here when
            // data is present, so the else branch below never reads from a null bundle.
            if (extra != null || getIntent().getData() != null) {
                Uri uri = null;
                if (getIntent().getData() != null) {
                    uri = getIntent().getData();
                } else {
                    uri = (Uri) extra.getParcelable(Intent.EXTRA_STREAM);
                }
                if (uri != null) {
                    if (!uri.toString().contains("file://") && !uri.toString().contains("file:///")) {
                        try {
                            // If the path lookup throws, or returns null so that isEmpty throws,
                            // control drops to the catch, which decodes the image through the
                            // ContentResolver instead.
                            String filePath = Util.getRealPathFromURI(this, uri);
                            // An empty path skips saving entirely, and the decode fallback is not
                            // tried.
                            if (!filePath.isEmpty()) {
                                File dst = new File(ActivtyExternFilterTest.this.getCacheDir(), "filterTest/");
                                if (!dst.exists()) {
                                    dst.mkdirs();
                                } else {
                                    // A writable plain file named filterTest is deleted and
                                    // replaced by the folder; an existing folder is used as is.
                                    if (!dst.isDirectory() && dst.canWrite()) {
                                        dst.delete();
                                        dst.mkdirs();
                                    }
                                }
                                // copyFile takes the full source path and splits it itself; the
                                // copy is named exactly filterName, with no extension added,
                                // like the PNG fallback.
                                if (!copyFile(filterName, filePath, dst.getPath())) {
                                    throw new IOException("copy failed");
                                }
                            }
                        } catch (Exception e) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                File dst = new File(ActivtyExternFilterTest.this.getCacheDir(), "filterTest/");
                                if (!dst.exists()) {
                                    dst.mkdirs();
                                } else {
                                    if (!dst.isDirectory() && dst.canWrite()) {
                                        dst.delete();
                                        dst.mkdirs();
                                    }
                                }
                                // The fallback always writes PNG, whatever the source format was,
                                // under the bare filterName that the panel looks up.
                                saveBitmap(bitmap, dst.getPath() + "/" + filterName);
                                Logger.error("debug path : " + dst.getPath() + "/" + filterName);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            // The original exception is logged after the fallback runs, whether or
                            // not the fallback succeeded.
                            Logger.error("debug exception : " + e.toString());
                        }
                    } else {
                        // File URIs skip the path lookup and are always decoded and re-encoded as
                        // PNG.
                        Logger.error("debug uri : " + uri.toString());
                        Bitmap bitmap = null;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            File dst = new File(ActivtyExternFilterTest.this.getCacheDir(), "filterTest/");
                            if (!dst.exists()) {
                                dst.mkdirs();
                            } else {
                                if (!dst.isDirectory() && dst.canWrite()) {
                                    dst.delete();
                                    dst.mkdirs();
                                }
                            }
                            saveBitmap(bitmap, dst.getPath() + "/" + filterName);
                            Logger.error("debug path : " + dst.getPath() + "/" + filterName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Copies the file at srcDirString to dstDirString/fileName by splitting the source at its last
     * slash, so /sdcard/DCIM/a.jpg gives folder /sdcard/DCIM and name a.jpg. A path with no slash
     * makes substring(0, -1) throw, which returns false. True means the copy completed; false is
     * also returned when external storage is not writable or the source does not exist.
     */
    public static boolean copyFile(String fileName, String srcDirString, String dstDirString) {
        boolean result = false;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            // The write check is on the external storage root, not on dstDirString, so even a copy
            // into the app cache depends on it.
            if (sdCard.canWrite()) {
                int lastIndex = srcDirString.toString().lastIndexOf("/");
                String srcPath = srcDirString.toString().substring(0, lastIndex);
                String srcFileName = srcDirString.toString().substring(lastIndex + 1, srcDirString.length());

                File src = new File(srcPath, srcFileName);
                File dst = new File(dstDirString, fileName);
                if (src.exists()) {
                    FileChannel inChannel = null;
                    FileChannel outChannel = null;
                    try {
                        inChannel = new FileInputStream(src).getChannel();
                        outChannel = new FileOutputStream(dst).getChannel();
                        // transferFrom copies from position 0 up to the source size in one call,
                        // overwriting any existing file of that name.
                        outChannel.transferFrom(inChannel, 0, inChannel.size());
                    } finally {
                        try {
                            if (inChannel != null) {
                                inChannel.close();
                            }
                        } finally {
                            if (outChannel != null) {
                                outChannel.close();
                            }
                        }
                    }
                    Logger.error("debug success");
                    result = true;
                }
            }
        } catch (Exception e) {
            Logger.error("debug fail : " + e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Writes the bitmap as PNG; the quality of 100 has no effect because PNG is lossless. A null
     * bitmap or an unopenable path throws inside the try and is only logged, and the stream is
     * closed in finally whenever it was opened.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Logger.error("debug success");
        } catch (Exception e) {
            Logger.error("debug error : " + e.toString());
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error("debug error : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
