/*
 * Shows the device's pictures and videos in a grid and opens one in a detail pager with an editor
 * over it, or, when started for a pick, returns the tapped item to the caller and finishes. Two
 * loaders read the media store: one fills the shared items list that the grid and the pager get
 * copies of, the other fills the folder list for the folder sheet. Loading starts only once the
 * storage permissions are granted. The pager and editor are created on the first open and then
 * only hidden and shown again, so their state lives as long as the activity.
 */
package com.cysavan.android.gpulumera.gallery;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.camera.base.BaseActivity;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.EditFragment;
import com.cysavan.android.gpulumera.filter.MediaLoader;
import com.cysavan.android.gpulumera.model.ImageSaveInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * The album: the pictures and videos of the chosen folder in a grid, the folders in a bottom
 * sheet, and a picture or video opened in the detail pager with the editor's buttons over it.
 * With "isImageGetIntent" a tapped item is returned to the caller instead.
 */
public class ActivityAlbum extends BaseActivity implements AlbumDetailFragment.ItemEventListener {

    /**
     * Callback for one finished item load; loadAlbums keeps at most one and drops it after it
     * fires.
     */
    public interface AlbumLoadListener {
        void onLoaded();
    }

    private boolean isImageGetIntent;
    /**
     * Filled by itemLoader; the grid and the pager always get copies of it, so later loads do not
     * change lists they already hold.
     */
    private final ArrayList<FlexibleItem> items = new ArrayList<>();
    private final ArrayList<ImageSaveInfo> folders = new ArrayList<>();
    /**
     * Also the folder sheet's current choice and the label on the folder button.
     */
    private String selectedFolder = MediaLoader.allPhotosName;
    private MediaLoader itemLoader;
    private MediaLoader folderLoader;
    private AlbumLoadListener loadListener;
    private AlbumGridFragment gridFragment;
    private AlbumDetailFragment detailFragment;
    /**
     * Created together with detailFragment and shown or hidden with it, so a visible editor means
     * the detail view is open.
     */
    private EditFragment editFragment;
    private TextView folderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        isImageGetIntent = getIntent().getBooleanExtra("isImageGetIntent", false);

        folderButton = (TextView) findViewById(R.id.tv_album_folder);
        folderButton.setText(selectedFolder);
        folderButton.setOnClickListener(this);

        // a pick offers pictures only
        MediaLoader.MediaType mediaType = isImageGetIntent ? MediaLoader.MediaType.IMAGES : MediaLoader.MediaType.IMAGE_AND_VIDEO;
        // The grid fragment must exist before onLoadFinished runs, since that callback uses it
        // without a null check; it is committed with commitNow further down in this method.
        itemLoader = new MediaLoader(this).setDataList(items).setArrayClass(AlbumItem.class)
                .setMediaType(mediaType)
                .setLoadListener(new MediaLoader.LoadListener() {
                    @Override
                    public void onFirstItem() {
                    }

                    @Override
                    public void onLoadFinished() {
                        // A copy is handed over so the loader's next fill of items does not change
                        // the grid's list under it.
                        gridFragment.setItems(new ArrayList<>(items));
                        if (loadListener != null) {
                            loadListener.onLoaded();
                            // Cleared so a later load-more or folder change does not call the same
                            // listener again.
                            loadListener = null;
                        }
                    }
                });
        folderLoader = new MediaLoader(this).setDataList(folders).setArrayClass(ImageSaveInfo.class)
                .setMediaType(mediaType);

        gridFragment = AlbumGridFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("column_count", 3);
        gridFragment.setArguments(args);
        // commitNow adds the grid at once, so its views, including the recycler view looked up in
        // onPostCreate, exist before any load finishes.
        getSupportFragmentManager().beginTransaction().add(R.id.ly_album_grid, gridFragment, "frag_grid_album").commitNow();

        // Without the permissions loading waits for onAllPermissionsGranted; request code 13 is
        // the code that reaches that callback.
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13) == PermissionState.ALL_GRANTED) {
            loadAlbums(null);
        }
    }

    /**
     * A tap on a grid cell opens its item; the grid's own scrolling is left alone.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onSingleTapUp returns true, so onTouchEvent reports true only on the up event of a
        // single tap, not on drags or flings.
        final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        ((RecyclerView) findViewById(R.id.recycler_view)).addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // The child is found before the detector is fed, and a tap on empty space between
                // cells opens nothing.
                if (tapDetector.onTouchEvent(e) && child != null) {
                    openItem(rv.getChildAdapterPosition(child));
                }
                // Always false, so the recycler view keeps every touch and still scrolls and
                // handles its own clicks.
                return false;
            }
        });
    }

    @Override
    protected void onAllPermissionsGranted(int requestCode) {
        super.onAllPermissionsGranted(requestCode);
        loadAlbums(null);
    }

    @Override
    protected void onClickView(View v) {
        if (v.getId() == R.id.tv_album_folder) {
            AlbumFolderFragment folderFragment = new AlbumFolderFragment();
            // The sheet gets the activity's own folders list and the current choice.
            folderFragment.setFolders(folders, selectedFolder, true);
            folderFragment.show(getSupportFragmentManager(), "frag_album_folder");
        }
    }

    /**
     * Reloads the items of the chosen folder and the folder list; the listener hears when the
     * grid holds the new items.
     */
    public void loadAlbums(AlbumLoadListener listener) {
        loadListener = listener;
        // INIT starts the item read again from the first row; the items list is refilled by the
        // loader.
        itemLoader.setLoadMode(MediaLoader.LoadMode.INIT).loadItems();
        // The folder list is reloaded too, so a new or emptied folder shows in the sheet.
        folderLoader.loadBuckets();
    }

    /**
     * Load-more of the grid: reads on from where the last load stopped.
     */
    public void loadMore() {
        // Without more rows a load-more request does nothing.
        if (itemLoader.hasMore()) {
            itemLoader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadItems();
        }
    }

    /**
     * Folder -1 is "All Photos"; any other folder shows its pictures and videos, found by its
     * parent id. A pick lists picture folders, which carry no parent id, so it goes by name.
     */
    public void selectFolder(int folderId, String name) {
        selectedFolder = name;
        folderButton.setText(name);
        if (isImageGetIntent) {
            itemLoader.setBucketName(MediaLoader.allPhotosName.equals(name) ? null : name);
        } else {
            itemLoader.setParentId(folderId);
        }
        // Only the items are reloaded; the folder list stays as it is.
        itemLoader.setLoadMode(MediaLoader.LoadMode.INIT).loadItems();
    }

    private void openItem(int position) {
        // Positions from the grid can be stale or point at a non-album cell such as a header;
        // those taps are ignored.
        if (position < 0 || position >= items.size() || !(items.get(position) instanceof AlbumItem)) {
            return;
        }
        AlbumItem item = (AlbumItem) items.get(position);
        if (isImageGetIntent) {
            // Items with a duration of -1 or less are pictures; others are videos, so the returned
            // uri points into the matching media-store table with item.position as the row id.
            Uri base = item.duration > -1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(base, item.position)));
            finish();
            return;
        }
        if (detailFragment == null) {
            detailFragment = new AlbumDetailFragment();
            detailFragment.setItemListener(this);
            // The pager gets its own copy of the items and starts at the tapped position.
            detailFragment.setDataList(new ArrayList<>(items), position);
            editFragment = new EditFragment();
            Bundle args = new Bundle();
            args.putBoolean("isFromAlbum", true);
            editFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ly_album_detail, detailFragment, "frag_album_detail")
                    .add(R.id.ly_album_edit, editFragment, "frag_edit")
                    .commitNow();
        } else {
            // On later opens the pager gets a fresh copy, since loads or deletes may have changed
            // the items since it was made.
            detailFragment.replaceDataList(new ArrayList<>(items));
            detailFragment.refreshAdapter();
            getSupportFragmentManager().beginTransaction().show(detailFragment).show(editFragment).commitNow();
            // The item is selected after the commit, once the pager is visible again.
            detailFragment.selectItem(position);
        }
    }

    @Override
    public void onItemSelected(boolean isImage, int albumId, String folderName, String path, String title, int position) {
        // The chosen item is kept in the shared AppConfig fields; its file uri doubles as the uri
        // the editor saves to.
        AppConfig.imageId = albumId;
        AppConfig.imageName = new File(path).getName();
        AppConfig.mSaveUri = Uri.fromFile(new File(path));
        if (!isImage && editFragment != null) {
            // For a video the editor gets its file uri.
            editFragment.setVideoUri(AppConfig.mSaveUri, true);
        }
    }

    @Override
    public void onImageLoaded(int position, Bitmap b, AlbumItem item) {
        // Only the bitmap of the item currently shown reaches the editor, so bitmaps loaded for
        // other pager pages do not replace it.
        if (editFragment != null && position == detailFragment.getCurrentPosition()) {
            editFragment.setEditBitmap(b);
        }
    }

    /**
     * Deletes the item shown in the pager: its file, its media-store row and its grid cell.
     */
    public void deleteSelectedImage() {
        // Needs the detail view to have been opened, since detailFragment is used without a null
        // check.
        FlexibleItem removed = detailFragment.removeCurrentItem();
        if (removed instanceof AlbumItem) {
            AlbumItem item = (AlbumItem) removed;
            Uri base = item.duration > -1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(ContentUris.withAppendedId(base, item.position), null, null);
            new File(item.path).delete();
            // The grid gets a new copy without the item; the pager already dropped it in
            // removeCurrentItem.
            items.remove(item);
            gridFragment.setItems(new ArrayList<>(items));
        }
    }

    public void closeDetail() {
        if (detailFragment != null) {
            // Hiding, not removing, keeps both fragments for the next openItem; state loss is
            // allowed so closing still works after the state is saved.
            getSupportFragmentManager().beginTransaction().hide(detailFragment).hide(editFragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * The editor and the pager take back first; the grid leaves the album.
     */
    @Override
    public boolean isBackBlocked() {
        if (editFragment != null && editFragment.isVisible()) {
            // The editor handles back first; only when it declines is the detail view closed, and
            // either way the back press is consumed.
            if (!editFragment.handleBack()) {
                closeDetail();
            }
            return true;
        }
        return super.isBackBlocked();
    }

    /**
     * A picture saved over an album file shows up after a reload.
     */
    public void onImageSaved(long time) {
        // Both the items and the folders are reloaded, and no listener is attached.
        loadAlbums(null);
    }

    @Override
    protected void onDestroy() {
        // Both loaders are released before the activity's own teardown.
        itemLoader.release();
        folderLoader.release();
        super.onDestroy();
    }
}
