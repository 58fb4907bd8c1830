/*
 * Provides a test panel for beauty filters that works in one of two modes, picked from the
 * isFilterTest and isFilterTest2 flags. In the first mode a spinner picks a filter name, which is
 * saved to shared preferences and to the static selectedFilter. In the second mode buttons share
 * or delete the file that the static items list maps to the current filter's name. Each action is
 * reported to the listener given to setCallback, as a button's view id or as 999 for a spinner
 * change. Sharing turns the file into a FileProvider content URI on Android N and later.
 * setFilterManager and the items list must be set before share or delete do anything.
 */
package com.cysavan.android.gpulumera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;
import com.cysavan.android.gpulumera.filter.BeautyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterContract;
import com.cysavan.android.gpulumera.filter.StorageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilterTestFragment extends AppTypefaceProvider implements
        AdapterView.OnItemSelectedListener {

    /**
     * Sets the mode flags and opens preferences before onCreateView, so initViews can read both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is not attached here, because the third argument to inflate is false.
        View v = inflater.inflate(R.layout.fragment_filter_test, container, false);
        initViews(v);

        return v;
    }

    private RelativeLayout containerLayout;
    private RelativeLayout filterTestLayout;
    private RelativeLayout filterTest2Layout;
    private Spinner filterSpinner;
    private Button shareButton;
    private Button deleteButton;
    private Button deleteAllButton;
    private Button refreshButton;

    private boolean isFilterTest;
    private boolean isFilterTest2;

    private BeautyFilterManager filterManager;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public static class ShareItem {
        public String name;
        public String path;
    }

    private OnFilterActionListener callback;

    public interface OnFilterActionListener {
        void onFilterAction(int jobId);
    }

    private void initState() {
        if ("sub1".equals("filtertest")) {
            isFilterTest = true;
            isFilterTest2 = false;
        } else if ("sub1".equals("filtertest2")) {
            isFilterTest2 = true;
            isFilterTest = false;
        }

        // Opens the app's private preference file, which holds the spinner position under
        // "test_user" across launches.
        preferences = getActivity().getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    private void initViews(View v) {
        containerLayout = v.findViewById(R.id.container);

        // Lifts the whole panel by the bottom margin that DisplayHelper computes, so it sits above
        // whatever occupies that space.
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        containerParams.bottomMargin = DisplayHelper.getInstance(getActivity()).getBottomMargin();
        containerLayout.setLayoutParams(containerParams);

        filterTestLayout = containerLayout.findViewById(R.id.layout_filtertest);
        RelativeLayout.LayoutParams hFilterTest = (RelativeLayout.LayoutParams) filterTestLayout.getLayoutParams();
        // Both test layouts get the same 70 dp side margins, converted to pixels through
        // DisplayHelper.
        hFilterTest.leftMargin = DisplayHelper.getInstance(getActivity()).convertJpDpToPx(70);
        hFilterTest.rightMargin = DisplayHelper.getInstance(getActivity()).convertJpDpToPx(70);
        filterTestLayout.setLayoutParams(hFilterTest);

        refreshButton = filterTestLayout.findViewById(R.id.btn_filtertest_refresh);
        refreshButton.setOnClickListener(this);

        filterSpinner = filterTestLayout.findViewById(R.id.sp_filtertest);
        filterSpinner.setOnItemSelectedListener(this);

        filterTest2Layout = containerLayout.findViewById(R.id.layout_filtertest2);
        RelativeLayout.LayoutParams hFilterTest2 = (RelativeLayout.LayoutParams) filterTest2Layout.getLayoutParams();
        hFilterTest2.leftMargin = DisplayHelper.getInstance(getActivity()).convertJpDpToPx(70);
        hFilterTest2.rightMargin = DisplayHelper.getInstance(getActivity()).convertJpDpToPx(70);
        filterTest2Layout.setLayoutParams(hFilterTest2);

        shareButton = filterTest2Layout.findViewById(R.id.btn_filtertest2_share);
        shareButton.setOnClickListener(this);
        deleteButton = filterTest2Layout.findViewById(R.id.btn_filtertest2_delete);
        deleteButton.setOnClickListener(this);
        deleteAllButton = filterTest2Layout.findViewById(R.id.btn_filtertest2_delete_all);
        deleteAllButton.setOnClickListener(this);

        // 0 and 8 are View.VISIBLE and View.GONE, so only the layout for the active mode is shown.
        // If neither flag is set, both keep their XML visibility.
        if (isFilterTest) {
            filterTestLayout.setVisibility(0);
            filterTest2Layout.setVisibility(8);
        } else if (isFilterTest2) {
            filterTestLayout.setVisibility(8);
            filterTest2Layout.setVisibility(0);
        }

        // Restores the saved spinner position, defaulting to 0, and mirrors its item text into
        // selectedFilter, so the chosen filter survives a restart.
        if (isFilterTest) {
            int previousSelection = preferences.getInt("test_user", 0);
            filterSpinner.setSelection(previousSelection);
            setSelectedFilter((String) filterSpinner.getItemAtPosition(previousSelection));
            if (refreshButton != null)
                refreshButton.setText("로딩중");
        }

    }

    /**
     * Handles clicks on the four buttons by view id. Refresh reports its id directly, while the
     * other three act only when a filter manager has been set.
     */
    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.btn_filtertest_refresh:
                if (refreshButton != null)
                    refreshButton.setText("로딩중");

                if (callback != null)
                    callback.onFilterAction(v.getId());
                break;
            case R.id.btn_filtertest2_share: {
                if (filterManager != null) {
                    // findPathByName returns "" when no item matches the current filter's name, so
                    // share is skipped in that case.
                    String targetPath = findPathByName(filterManager.getCurrentFilter().getName());
                    if (!targetPath.isEmpty()) {
                        shareFile(targetPath);
                    }
                }
            }
            break;
            case R.id.btn_filtertest2_delete: {
                if (filterManager != null) {
                    String targetPath = findPathByName(filterManager.getCurrentFilter().getName());
                    if (!targetPath.isEmpty()) {
                        File deleteFile = new File(targetPath);
                        // The listener is told only when a file actually existed and delete() was
                        // called, whatever delete() returned.
                        if (deleteFile.exists()) {
                            deleteFile.delete();

                            if (callback != null)
                                callback.onFilterAction(v.getId());
                        }
                    }
                }

            }
            break;
            case R.id.btn_filtertest2_delete_all: {
                if (filterManager != null) {
                    // Clears every entry of the filterTest folder in the app cache. listFiles
                    // returns null when the folder is missing or unreadable, and then nothing
                    // happens.
                    File directory = new File(getContext().getCacheDir().getPath(), "filterTest/");
                    File[] files = directory.listFiles();
                    Logger.e("morgan : " + (files == null ? "null" : files.length));
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String targetPath = files[i].getPath();
                            if (!targetPath.isEmpty()) {
                                File deleteFile = new File(targetPath);
                                if (deleteFile.exists()) {
                                    deleteFile.delete();
                                }
                            }
                        }

                        // The listener is called once, after the whole loop, and only if the
                        // folder held at least one entry.
                        if (callback != null)
                            callback.onFilterAction(v.getId());
                    }
                }
            }
        }
    }

    /**
     * Static, so the last selected name is shared by every instance of this fragment and readable
     * without one.
     */
    protected static String selectedFilter = "";

    public static void setSelectedFilter(String filterName) {
        selectedFilter = filterName;
    }

    public void setFilterManager(BeautyFilterManager filterManager) {
        this.filterManager = filterManager;
        // The anonymous source overrides nothing, so only the interface's own members apply.
        this.filterManager.setFilterSource(new FilterContract.FilterSource() {});
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (refreshButton != null)
            refreshButton.setText("로딩중");

        // apply() writes the position in the background, so the next initViews can restore it.
        preferencesEditor.putInt("test_user", position).apply();
        setSelectedFilter((String) parent.getItemAtPosition(position));

        if (callback != null)
            callback.onFilterAction(999);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void shareFile(String filePath) {
        if (getActivity() == null) return;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        Uri uri = Uri.fromFile(new File(filePath));
        Logger.e("morgan uri : " + uri.toString());
        share.putExtra(Intent.EXTRA_STREAM, uri.toString().contains("content://") ? uri : toShareableUri(uri));
        try {
            startActivity(share);
            Logger.e("morgan");
        } catch(Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=..."));
            startActivity(intent);
            Logger.e("morgan");
        }
    }

    private Uri toShareableUri(Uri localUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String root = StorageHelper.getExternalSdPath(getActivity());
            boolean isSdcard = localUri.toString().contains(root);
            Logger.e("morgan Nougat file share, is from Sd ? " + isSdcard);
            // A file on the SD card is first copied into the cache. For example, ".../photo.png"
            // becomes cacheDir/sharedPicture.png, and that copy is what gets exposed under the
            // authority packageName + ".provider".
            if (isSdcard) {
                String type = ".jpg";
                if (localUri.toString().endsWith(".png")) {
                    type = ".png";
                }
                if (copyToCache(getActivity(), localUri, type)) {
                    localUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider"
                            , new File(getActivity().getCacheDir(), "/sharedPicture" + type));
                } else {
                    Logger.e("morgan fail to create file");
                }
            } else {
                String[] parsedUri = localUri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (parsedUri != null && parsedUri.length > 0) {
                    File image = new File(Environment.getExternalStorageDirectory(), parsedUri[parsedUri.length - 1]);
                    Uri temp = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider"
                            , image);
                    localUri = temp;
                } else {
                    Logger.e("morgan fail to make content uri");
                }
            }
            // If copying fails, localUri is still the original file URI and is returned as is.
            Logger.e("morgan converted uri : " + localUri);
        }

        return localUri;
    }

    @TargetApi(24)
    private boolean copyToCache(Context context, @NonNull Uri sourceUri, @NonNull String type) {
        String sourcePath = sourceUri.getPath();
        // destPath and sharedFile name the same cache file, sharedPicture plus the extension, so
        // each share overwrites the previous copy.
        String destPath = context.getCacheDir() + "/sharedPicture" + type;
        File sharedFile = new File(context.getCacheDir(), "sharedPicture" + type);
        if (sharedFile != null && sharedFile.exists()) {
            Logger.e("morgan delete old shared file");
            sharedFile.delete();
        }

        boolean result = false;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        // Copies the bytes in 1 KB chunks. Any Throwable while opening or copying makes the result
        // false.
        try {
            bis = new BufferedInputStream(new FileInputStream(sourcePath));
            bos = new BufferedOutputStream(new FileOutputStream(destPath, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }

            result = true;
        } catch (Throwable e) {
            result = false;
        } finally {
            // Returning false from finally overrides a successful copy if either stream fails to
            // close.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                return false;
            }
        }

        return result;
    }

    /**
     * Returns the path of the first item whose name equals the given name, or "" when items is
     * null or nothing matches.
     */
    public String findPathByName(String name) {
        String result = "";
        if (items != null) {
            for(int i = 0; i < items.size(); i++) {
                if (items.get(i).name.equals(name)) {
                    result = items.get(i).path;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Public and static, so code outside this fragment fills it; findPathByName reads it.
     */
    public static ArrayList<ShareItem> items;

    /**
     * The listener is optional, and every notification above checks it for null first.
     */
    public void setCallback(OnFilterActionListener callback) {
        this.callback = callback;
    }
}
