/*
 * Shows a full-screen, swipeable pager over a list of album entries supplied by the host. Each
 * entry is either a still image, loaded asynchronously from a local file with pinch zoom, or a
 * video drawn on a TextureView by one shared MediaPlayer. The host must call setDataList before
 * the view is created, because initPager reads the list and starting index to build the adapter,
 * select that page and report the selection through ItemEventListener. The inner adapter keeps
 * per-page video readiness flags that gate starting, pausing and stopping the player, and the
 * fragment's lifecycle callbacks drive those methods. currentIndex is shared state: the adapter
 * updates it as pages become primary, and deletion, the info dialog and selection read it.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.camera.base.CameraApp;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.EditFragment;
import com.cysavan.android.gpulumera.filter.AppConfigManager;
import com.cysavan.android.gpulumera.ui.CustomInfoDialog;
import com.cysavan.android.gpulumera.ui.ViewPagerWithLock;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AlbumDetailFragment extends AppTypefaceProvider {

    /**
     * Swipe locking is toggled from outside through the callback returned by getSwipeLockCallback.
     */
    private ViewPagerWithLock pager;
    private PhotoPagerAdapter pagerAdapter;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Only the caller's reference is stored, so removals here and the clear in onDestroy change
     * the caller's list object as well.
     */
    private ArrayList<FlexibleItem> dataList;
    private ItemEventListener itemListener = null;
    private SwipeLockListener swipeListener = null;

    /**
     * Set by removeCurrentItem when the deleted entry was a video; onSurfaceTextureAvailable
     * consumes it to start playback on the page that takes the deleted slot.
     */
    private boolean resumeVideo;
    /**
     * Index into dataList of the page on screen; set by setDataList and selectItem, and updated by
     * setPrimaryItem as the user swipes.
     */
    private int currentIndex;

    private CustomInfoDialog infoDialog;
    private Animation slideDownAnimation;
    private Animation.AnimationListener animationListener;

    private View rootView;

    public AlbumDetailFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Images are decoded at full ARGB_8888 quality with no memory or disk caching, scaled
        // exactly to the view, rotated per EXIF and faded in over 300 ms; an empty URI or a failed
        // load shows a transparent drawable.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.e("");

        // initPager stores this view as rootView, which showView and hideWithAnimation later make
        // visible or animate.
        View v = inflater.inflate(R.layout.fragment_album_detail, container, false);
        initPager(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");

        // The root may have been left INVISIBLE by an earlier hide animation, so it is made
        // visible again here.
        showView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.e("");

        // Only restarts a video that pausePlayback paused earlier; resumePlayback checks every
        // readiness flag and the paused flag.
        if (pagerAdapter != null) {
            pagerAdapter.resumePlayback();
        }
    }

    @Override
    public void onPause() {
        // Pausing happens before super.onPause so the video stops before the fragment is reported
        // as paused.
        if (pagerAdapter != null) {
            pagerAdapter.pausePlayback();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        if (pagerAdapter != null) {
            // allowResume re-arms preparation for the next surface that becomes available on the
            // active video page. stopPlayback leaves the player stopped, and a stopped player
            // needs a fresh prepare before it can play again.
            pagerAdapter.allowResume();
            pagerAdapter.stopPlayback();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");

        if (pagerAdapter != null) {
            // The adapter releases the player and its cached page views first; then the loader's
            // memory cache is cleared.
            pagerAdapter.releaseResources();
        }

        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }

        if (dataList != null) {
            // This empties the list object the host passed to setDataList, not a copy of it.
            dataList.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.e("");

        ViewCleaner.release(rootView);
        ResourceReleaser.logMemory();

        super.onDestroyView();
    }

    public void setItemListener(ItemEventListener listener) {
        itemListener = listener;
    }

    public void setSwipeListener(SwipeLockListener listener) {
        swipeListener = listener;
    }

    /**
     * onItemSelected fires for the initial page, on every page change, and from notifySelected and
     * selectItem. onImageLoaded fires after a page's bitmap is decoded; its item is null if that
     * position is no longer in the list.
     */
    public interface ItemEventListener {
        public void onItemSelected(boolean isImage, int albumId, String folderName, String path, String thumb, int position);

        public void onImageLoaded(int position, Bitmap b, AlbumItem item);
    }

    /**
     * Receives false when the user taps on the photo and true when the tap lands outside it.
     */
    public interface SwipeLockListener {
        public void onSwipeLockChanged(boolean lock);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Handed out through getSwipeLockCallback so the edit screen can freeze or free paging; both
     * methods do nothing until initPager has created the pager.
     */
    private EditFragment.SwipeLockCallback swipeLockListener = new EditFragment.SwipeLockCallback() {
        @Override
        public void lockSwipe() {
            if (pager != null) {
                pager.setSwipeLock();
            }
        }

        @Override
        public void unlockSwipe() {
            unlockPager();
        }

        private void unlockPager() {
            if (pager != null) {
                pager.setSwipeUnLock();
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Logger.e("" + hidden + " " + (AppConfig.cachedBitmap != null) + " "
                + (AppConfig.cachedBitmap == null ? false : !AppConfig.cachedBitmap.isRecycled()));

        // Showing again restores visibility at once, while hiding plays the slide-down animation,
        // which sets the root to INVISIBLE when it ends.
        if (!hidden) {
            showView();
        } else {
            hideWithAnimation();
        }
    }

    /**
     * Rebuilds the selection details for a position and forwards them to the listener. When the
     * position is past the end of the list or the entry is not an AlbumItem, it sends albumId -1,
     * an empty folder name, null for the path and isImage true.
     */
    public void notifySelected(int position) {
        int albumId = -1;
        String thumb = null, fname = "", name = "";
        boolean isImage = true;

        if (dataList != null && position < dataList.size()) {
            FlexibleItem item = dataList.get(position);
            if (item instanceof AlbumItem) {
                AlbumItem oitem = (AlbumItem) item;

                fname = oitem.label;
                thumb = oitem.path;
                albumId = oitem.position;
                name = oitem.title;
                // A duration of -1 marks a still image here.
                isImage = oitem.duration == -1;
            }
        }

        if (itemListener != null) {
            itemListener.onItemSelected(isImage, albumId, fname, thumb, name, position);
        }
    }

    public void showView() {
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns without building anything when the fragment has no activity, because the adapter
     * constructor needs the activity's inflater.
     */
    private void initPager(View v) {
        if (getActivity() == null) {
            Logger.e("start get acitivity is null");
            return;
        }
        Logger.e("start");

        rootView = v;

        pager = (ViewPagerWithLock) rootView.findViewById(R.id.pager);
        pagerAdapter = new PhotoPagerAdapter();
        // The active video position is set before the adapter is attached, so the first surface
        // that arrives for that page matches currentVideoPosition and triggers preparation.
        pagerAdapter.setActivePosition(currentIndex);
        pager.setPageMargin(10);
        // Paging starts unlocked; only the edit callback or a host reacting to SwipeLockListener
        // locks it.
        pager.setSwipeUnLock();
        pager.setAdapter(pagerAdapter);
        // setCurrentItem must follow setAdapter, since the pager has no pages to jump to before
        // that.
        pager.setCurrentItem(currentIndex);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.e("" + position);

                int albumId = -1;
                String thumb = null, fname = "", name = "";
                boolean isImage = true;

                if (dataList != null && position < dataList.size()) {
                    FlexibleItem item = dataList.get(position);
                    if (item instanceof AlbumItem) {
                        AlbumItem oitem = (AlbumItem) item;
                        albumId = oitem.position;
                        fname = oitem.label;
                        thumb = oitem.path;
                        name = oitem.title;
                        isImage = oitem.duration == -1;
                    }
                }

                // Selecting a video page hands the shared player to that page. Image pages need
                // nothing here, because their bitmap loads when the page is instantiated.
                if (!isImage && pagerAdapter != null) {
                    pagerAdapter.playVideo(position);
                }
                if (itemListener != null) {
                    itemListener.onItemSelected(isImage, albumId, fname, thumb, name, position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reports the starting page once, right after setup. Here isImage is derived as !isVideo
        // from duration > -1, so an entry that is not an AlbumItem is reported as an image.
        int albumId = -1;
        String thumb = null, fname = "", name = "";
        boolean isImage = true;
        if (dataList != null) {
            FlexibleItem item = dataList.get(currentIndex);
            boolean isVideo = false;
            if (item instanceof AlbumItem) {
                isVideo = ((AlbumItem) item).duration > -1;

                albumId = ((AlbumItem) item).position;
                fname = ((AlbumItem) item).label;
                thumb = ((AlbumItem) item).getPath();
                name = ((AlbumItem) item).title;
            }

            if (itemListener != null) {
                itemListener.onItemSelected(!isVideo, albumId, fname, thumb, name, currentIndex);
            }

            Logger.e("end");
        } else {
            Logger.e("Error : mDataList is null");
        }

    }

    /**
     * Opens at most one info dialog at a time: nothing happens while one is showing or when
     * currentIndex is out of range. The boolean argument is true for video entries.
     */
    public void showInfoDialog() {
        if (dataList != null && currentIndex < dataList.size() && currentIndex >= 0
                && (infoDialog == null || !infoDialog.isShowing())) {
            FlexibleItem item = dataList.get(currentIndex);
            if (item instanceof AlbumItem) {
                infoDialog = new CustomInfoDialog(getActivity(), ((AlbumItem) item).path,
                        ((AlbumItem) item).duration > -1L);
                infoDialog.show();
            }
        }
    }

    /**
     * Pager adapter that inflates an image or video page for each list entry and caches it weakly
     * by position. It also acts as the SurfaceTextureListener for every video page and owns the
     * single MediaPlayer, moving it between pages through playVideo and prepareMediaPlayer. Each
     * VideoState flag is set from a different callback and checked before the player is started,
     * paused or stopped.
     */
    private class PhotoPagerAdapter extends PagerAdapter implements
            TextureView.SurfaceTextureListener {

        /**
         * Maps page position to a weak reference to the page root, so pages dropped by the pager
         * can be collected; every lookup must handle get() returning null.
         */
        SparseArray<WeakReference<View>> viewCache;
        private LayoutInflater inflater;
        /**
         * One player is shared by all video pages, so only one video plays at a time; preparing a
         * new page releases the previous player.
         */
        private MediaPlayer player;
        /**
         * The page the player belongs to; it starts at -1 and is then set by setActivePosition and
         * playVideo.
         */
        private int currentVideoPosition = -1;
        /**
         * True after pausePlayback succeeds; prepareMediaPlayer and resumePlayback set it back to
         * false.
         */
        private boolean paused = false;
        /**
         * Per-page readiness flags, created when a page's surface becomes available, removed in
         * releaseItem and cleared entirely in releasePlayer.
         */
        private SparseArray<VideoState> stateMap;
        private SparseArray<Point> sizeMap;

        // Set when the player should be prepared as soon as the active page's surface becomes available
        private boolean pendingFirstSurface = true;

        public PhotoPagerAdapter() {
            viewCache = new SparseArray<WeakReference<View>>();
            stateMap = new SparseArray<VideoState>();
            sizeMap = new SparseArray<Point>();
            // Requires an attached activity; initPager checks for one before constructing the
            // adapter.
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * Releases the player before the page views, so the player is no longer tied to a surface
         * that is being cleaned up.
         */
        private void releaseResources() {
            if (imageLoader != null && imageLoader.isInited()) {
                imageLoader.clearMemoryCache();
            }

            releasePlayer();

            if (viewCache != null) {
                ViewCleaner.release(viewCache);
                viewCache.clear();
            }
        }

        /**
         * The start logic in the player listeners requires prepared and sizeKnown together. Pause,
         * resume and stop also require surfaceReady, so they do nothing on a page whose flags are
         * incomplete.
         */
        class VideoState {
            public boolean surfaceReady;
            public boolean prepared;
            public boolean sizeKnown;
        }

        /**
         * The view tag is cleared because image pages keep their PhotoViewAttacher there.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;

            releaseItem(position);

            view.setTag(null);
            ((ViewPager) container).removeView(view);
        }

        /**
         * Frees the page's view resources and drops its video state, but keeps the cache entry
         * itself; the weak reference may already be empty when this runs.
         */
        private void releaseItem(int position) {
            if (viewCache != null && viewCache.indexOfKey(position) > -1) {
                ViewCleaner.release(viewCache.get(position).get());
            }
            if (stateMap != null && stateMap.indexOfKey(position) > -1) {
                stateMap.remove(position);
            }
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        /**
         * Returning POSITION_NONE makes ViewPager destroy and re-create every page on
         * notifyDataSetChanged, which is how deletions and refreshAdapter redraw pages whose
         * indices have shifted.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            // Returns null for positions outside the list and for entries that are not AlbumItem.
            // setPrimaryItem ignores null objects, so currentIndex does not move to such a page.
            if (dataList == null || position >= dataList.size()) {
                return null;
            }

            View imageLayout = null;

            FlexibleItem item = dataList.get(position);
            AlbumItem oitem = null;
            if (item instanceof AlbumItem) {
                oitem = (AlbumItem) item;
            }

            if (oitem == null) {
                return null;
            } else if (oitem.duration > -1) {
                final int screenWidth = AppConfig.screenSize.x;
                // The usable height is the screen height minus the configured offset.
                final int screenHeight = AppConfig.screenSize.y - AppConfig.heightOffset;

                imageLayout = inflater.inflate(R.layout.item_pager_video, view, false);
                TextureView surface = (TextureView) imageLayout
                        .findViewById(R.id.surface);
                final ImageView playPauseButton = (ImageView) imageLayout.findViewById(R.id.img_control_play_pause);


                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface
                        .getLayoutParams();

                int videoWidth = oitem.width;
                int videoHeight = oitem.height;

                // For a 1920x1080 clip with rotation 90, the sides swap to 1080x1920, so the
                // portrait branch below sizes it.
                if (oitem.rotation == 90 || oitem.rotation == 270) {
                    videoWidth = oitem.height;
                    videoHeight = oitem.width;
                }

                // Landscape video fills the screen width and keeps its aspect ratio. For example,
                // width 1080 and video 1920x1080 give a height of 1080*1080/1920 = 607.5,
                // truncated to 607, then bumped to an even 608. Portrait video fills the usable
                // height instead: height 1800 and video 1080x1920 give a width of 1012. A square
                // video uses the smaller screen side for both.
                if (videoWidth > videoHeight) {
                    lp.width = screenWidth;
                    lp.height = (int) (lp.width * ((float) videoHeight / videoWidth));
                    if (lp.height % 2 == 1) {
                        lp.height++;
                    }
                } else if (videoWidth < videoHeight) {
                    lp.height = screenHeight;
                    lp.width = (int) (lp.height * ((float) videoWidth / videoHeight));
                    if (lp.height % 2 == 1) {
                        lp.height++;
                    }
                } else {
                    lp.width = Math.min(screenWidth, screenHeight);
                    lp.height = lp.width;
                }

                Logger.e("video size setting : " + position + " "
                        + oitem.rotation + " " + videoWidth
                        + " " + videoHeight + " "
                        + lp.width + " " + lp.height
                        + " ");

                surface.setLayoutParams(lp);
                // The adapter is the listener for every video page; onSurfaceTextureAvailable
                // finds which page a texture belongs to by scanning viewCache.
                surface.setSurfaceTextureListener(this);
                surface.setVisibility(View.VISIBLE);

                // Tapping the video toggles playback and flashes an icon that then fades: the play
                // icon when resuming, the pause icon when pausing.
                surface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paused) {
                            resumePlayback();
                            setPlayIcon(R.drawable.album_btn_play, playPauseButton);
                        } else {
                            pausePlayback();
                            setPlayIcon(R.drawable.album_btn_pause, playPauseButton);
                        }
                    }
                });

                // Pages are added at child index 0 and cached by position, so findSurface and
                // getImageBitmap can reach them later.
                viewCache.put(position, new WeakReference<View>(imageLayout));
                view.addView(imageLayout, 0);
            } else {
                imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);

                final ImageView imageView = (ImageView) imageLayout
                        .findViewById(R.id.image);
                final ProgressBar loadingBar = (ProgressBar) imageLayout
                        .findViewById(R.id.loading);

                // Sets up the shared image loader on demand; if it is still not initialized
                // afterwards, the page is added with no image request.
                if(imageLoader != null &&
                        !imageLoader.isInited()){
                    AppConfigManager
                            .getInstance(getContext()).setupImageLoader(getContext());
                }

                if(imageLoader != null &&
                        imageLoader.isInited()){
                    imageLoader.displayImage("file://" + oitem.path, imageView, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            String message = null;
                            // Maps each failure type to a short toast message; any other type
                            // leaves the message null.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }

                            Logger.e("kang2 " + loadedImage.getWidth()
                                    + " " + loadedImage.getHeight() + " / "
                                    + loadedImage.isRecycled());
                            // The entry is looked up again, because the list may have changed
                            // while the image was loading; item stays null when the position is no
                            // longer valid.
                            if (loadedImage != null
                                    && !loadedImage.isRecycled()) {
                                AlbumItem item = null;

                                if (dataList != null && position < dataList.size()) {
                                    FlexibleItem listItem = dataList.get(position);
                                    if (listItem instanceof AlbumItem) {
                                        item = (AlbumItem) listItem;
                                    }
                                }

                                if (itemListener != null) {
                                    itemListener.onImageLoaded(position, loadedImage, item);
                                }
                                Logger.e("kang current image resize put!! "
                                        + position + " "
                                        + loadedImage.getWidth() + " "
                                        + loadedImage.getHeight() + " "
                                        + imageView.getDrawable().getIntrinsicWidth() + " "
                                        + imageView.getDrawable().getIntrinsicHeight());
                            }

                            // A new zoom attacher is created after each load. Taps on the photo
                            // report unlocked, taps outside it report locked, and the attacher is
                            // kept in the view tag until destroyItem clears it.
                            PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
                            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                @Override
                                public void onPhotoTap(View view, float x, float y) {
                                    if (swipeListener != null) {
                                        swipeListener.onSwipeLockChanged(false);
                                    }
                                }

                                public void onOutsidePhotoTap() {
                                    if (swipeListener != null) {
                                        swipeListener.onSwipeLockChanged(true);
                                    }
                                }
                            });
                            mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            mAttacher.update();

                            imageView.setTag(mAttacher);

                        }
                    });
                }

                viewCache.put(position, new WeakReference<View>(imageLayout));
                view.addView(imageLayout, 0);
            }

            return imageLayout;
        }

        /**
         * Shows the icon fully opaque and fades it out over 300 ms, then sets it to GONE.
         * clearAnimation cancels a fade still running, so rapid taps restart it from the start.
         */
        private void setPlayIcon(final int resId, final ImageView view) {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            });

            if (view != null) {
                view.setImageDrawable(getResources().getDrawable(resId));
                view.clearAnimation();
                view.startAnimation(animation);
            }
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            Logger.log("setPrimaryItem : " + position);

            // Only non-null pages update currentIndex; pages that instantiateItem returned as null
            // never become the current index.
            if (position != currentIndex && object != null && container != null) {
                currentIndex = position;
            }
        }

        /**
         * instantiateItem returns the page root itself as the key object, so plain equality
         * identifies it.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No pager state is saved or restored; pages are always rebuilt from dataList and
         * currentIndex.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width,
                                              int height) {
            // Does nothing while the app is in the background. Otherwise it searches the direct
            // children of each cached page for the TextureView that owns this texture. On a match
            // it stores a fresh VideoState with only surfaceReady set, replacing any earlier flags
            // for that page, and returns after that first match.
            if (!isInBackground() && viewCache != null) {
                for (int i = 0; i < viewCache.size(); i++) {
                    int viewPagerKey = viewCache.keyAt(i);
                    ViewGroup viewGroup = (ViewGroup) viewCache.get(
                            viewPagerKey).get();
                    if (viewGroup != null) {
                        for (int j = 0; j < viewGroup.getChildCount(); j++) {
                            View v = viewGroup.getChildAt(j);
                            if (v != null && v instanceof TextureView) {
                                TextureView view = (TextureView) v;
                                if (view.getSurfaceTexture() == st) {
                                    VideoState vs = new VideoState();
                                    vs.surfaceReady = true;
                                    stateMap.put(viewPagerKey, vs);
                                    Logger.e("surface a " + viewPagerKey + " " + currentVideoPosition + " " + pendingFirstSurface + " " + resumeVideo);
                                    // Preparation happens only once per arming, and only for the
                                    // active video page. For example, setDataList(list, 3) makes
                                    // page 3 active, so surfaces arriving for neighbours 2 and 4
                                    // only record their state.
                                    if (pendingFirstSurface && viewPagerKey == currentVideoPosition) {
                                        pendingFirstSurface = false;
                                        try {
                                            prepareMediaPlayer(new Surface(st), viewPagerKey);
                                        } catch (Exception ex) {
                                            Logger.e("prepare failed " + viewPagerKey + " " + ex);
                                            // After a failed prepare, the player is released and
                                            // nulled so a later playVideo starts from a fresh
                                            // instance.
                                            if (player != null) {
                                                player.release();
                                                player = null;
                                            }
                                        }
                                    }
                                    // After a video was deleted, the page that moved into its
                                    // index starts playing as soon as its new surface is ready.
                                    if (resumeVideo && viewPagerKey == currentVideoPosition) {
                                        resumeVideo = false;
                                        playVideo(currentVideoPosition);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width,
                                                int height) {
            Logger.e("called " + width + " " + height + " " + currentIndex);
        }

        /**
         * Returning true tells TextureView to release the SurfaceTexture itself.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            Logger.e("surfaceDestroyed called");
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }

        /**
         * Pauses and resets any current player, then prepares a new one on the target page's
         * surface. A pause on a player in the wrong state is only logged, and any failure during
         * preparation is ignored, which leaves that page without playback.
         */
        public void playVideo(int position) {
            if (player != null) {
                try {
                    player.pause();
                } catch (IllegalStateException ex) {
                    Logger.e("pause skipped " + ex);
                }
                player.reset();
            }

            try {
                currentVideoPosition = position;
                Logger.e("playVideo a "+position);

                prepareMediaPlayer(findSurface(position), position);
            } catch (Exception ex) {
            }

        }

        /**
         * Only records which page should get the player; nothing is prepared until that page's
         * surface becomes available.
         */
        public void setActivePosition(int position) {
            currentVideoPosition = position;
        }

        /**
         * Wraps the texture of the first TextureView directly under the cached page root in a new
         * Surface. It returns null when the page is not cached or its view has been collected.
         */
        private Surface findSurface(int position) {
            if (viewCache != null) {
                for (int i = 0; i < viewCache.size(); i++) {
                    int viewPagerKey = viewCache.keyAt(i);
                    if (position == viewPagerKey) {
                        ViewGroup viewGroup = (ViewGroup) viewCache.get(
                                viewPagerKey).get();
                        if (viewGroup != null) {
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                View v = viewGroup.getChildAt(j);
                                if (v != null && v instanceof TextureView) {
                                    TextureView view = (TextureView) v;

                                    Logger.e("" + viewPagerKey);

                                    return new Surface(view.getSurfaceTexture());
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Reads the path from the entry at position and replaces any previous player with a new
         * one that it prepares synchronously. The listeners attached afterwards start playback
         * only when the page's VideoState has both prepared and sizeKnown set.
         */
        private void prepareMediaPlayer(final Surface surface, final int position) throws IOException {
            String filePath = "";

            FlexibleItem item = dataList.get(position);
            if (item instanceof AlbumItem) {
                filePath = ((AlbumItem) item).path;
            }
            paused = false;
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setSurface(surface);
            // prepare() blocks until the file is ready, or throws, which leaves the new player
            // unprepared for the caller's catch block to handle.
            player.prepare();
            if (pagerAdapter != null) {
                pagerAdapter.setVolume(0.5f);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer arg0) {
                    // Ignored when the page has no state entry, meaning its surface was never
                    // reported or its state was dropped, and while the app is in the background.
                    if (stateMap != null
                            && stateMap.indexOfKey(position) > -1
                            && !isInBackground()) {
                        VideoState vs = stateMap.get(position);
                        vs.prepared = true;
                        stateMap.put(position, vs);
                        if (vs.prepared && vs.sizeKnown
                                && player != null) {
                            Logger.e("");
                            player.start();

                            if (viewCache != null
                                    && viewCache.indexOfKey(currentVideoPosition) > -1) {
                                ViewGroup viewGroup = (ViewGroup) viewCache
                                        .get(currentVideoPosition).get();
                                if (viewGroup != null) {
                                    for (int j = 0; j < viewGroup
                                            .getChildCount(); j++) {
                                        View v = viewGroup.getChildAt(j);
                                        if (v != null
                                                && v instanceof TextureView) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
                    Logger.e("called " + arg1 + " " + arg2 + " " + currentVideoPosition);
                    if (isInBackground()) {
                        return;
                    }

                    // Reported sizes of zero are skipped, so sizeKnown stays false and the player
                    // does not start from this callback.
                    if (arg1 == 0 || arg2 == 0) {
                        Logger.e("invalid video width("
                                + arg1 + ") or height(" + arg2 + ")");

                        return;
                    }

                    if (stateMap != null
                            && stateMap.indexOfKey(position) > -1) {
                        VideoState vs = stateMap.get(position);
                        vs.sizeKnown = true;
                        stateMap.put(position, vs);
                        if (vs.prepared && vs.sizeKnown
                                && player != null) {
                            Logger.e("");
                            player.start();

                            if (viewCache != null
                                    && viewCache.indexOfKey(currentVideoPosition) > -1) {
                                ViewGroup viewGroup = (ViewGroup) viewCache
                                        .get(currentVideoPosition).get();
                                if (viewGroup != null) {
                                    for (int j = 0; j < viewGroup
                                            .getChildCount(); j++) {
                                        View v = viewGroup.getChildAt(j);
                                        if (v != null
                                                && v instanceof TextureView) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Playback loops, so a video keeps running until it is paused, stopped or replaced.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(true);
        }

        /**
         * Clearing every page state first means pause, resume and stop can no longer act on the
         * released player.
         */
        private void releasePlayer() {
            if (stateMap != null) {
                stateMap.clear();
            }
            if (player != null) {
                player.stop();
                player.release();
            }
        }

        /**
         * Restarts only a player that this adapter paused and whose page has all three readiness
         * flags set.
         */
        public void resumePlayback() {
            if (stateMap != null
                    && stateMap.indexOfKey(currentVideoPosition) > -1) {
                VideoState vs = stateMap.get(currentVideoPosition);
                if (vs.surfaceReady && vs.sizeKnown && vs.prepared
                        && player != null && paused) {
                    player.start();
                    paused = false;
                }
            }
        }

        public void pausePlayback() {
            if (stateMap != null
                    && stateMap.indexOfKey(currentVideoPosition) > -1) {
                VideoState vs = stateMap.get(currentVideoPosition);
                if (vs.surfaceReady && vs.sizeKnown && vs.prepared
                        && player != null) {
                    player.pause();
                    paused = true;
                }
            }
        }

        /**
         * Clears prepared, because a stopped MediaPlayer cannot start again without a new prepare;
         * allowResume and the next surface provide that.
         */
        public void stopPlayback() {
            if (stateMap != null
                    && stateMap.indexOfKey(currentVideoPosition) > -1) {
                VideoState vs = stateMap.get(currentVideoPosition);
                if (vs.surfaceReady && vs.sizeKnown && vs.prepared
                        && player != null) {
                    player.stop();
                    vs.prepared = false;
                }
            }
        }

        public void setVolume(float volume) {
            if (player != null) {
                player.setVolume(volume, volume);
            }
        }

        /**
         * Re-arms preparation for the next surface that appears on the active video page, which is
         * how playback returns after onStop.
         */
        public void allowResume() {
            pendingFirstSurface = true;
        }

        /**
         * Returns the bitmap shown by the page's direct child ImageView with id image. It returns
         * null when the page is not cached, has been collected, or has no bitmap drawable yet.
         */
        public Bitmap getImageBitmap(int position) {
            if (viewCache != null && viewCache.indexOfKey(position) > -1) {
                ViewGroup viewGroup = (ViewGroup) viewCache.get(position)
                        .get();
                if (viewGroup == null) {
                    return null;
                }

                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    View v = viewGroup.getChildAt(j);
                    if (v != null && (v instanceof ImageView)
                            && v.getId() == R.id.image) {
                        ImageView view = (ImageView) v;
                        if (view.getDrawable() != null
                                && (view.getDrawable() instanceof BitmapDrawable)) {
                            Logger.e("current image resize get!! "
                                    + position + " ");
                            return ((BitmapDrawable) view
                                    .getDrawable()).getBitmap();
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Reports true only when the application is a CameraApp whose state is BACKGROUND; a detached
     * fragment or any other application type counts as foreground.
     */
    private boolean isInBackground() {
        if (getActivity() == null) {
            return false;
        }

        Application app = getActivity().getApplication();

        if (app == null) {
            return false;
        }

        if (app instanceof CameraApp) {
            CameraApp mApp = (CameraApp) app;

            CameraApp.AppState state = mApp.getAppState();

            if (state == CameraApp.AppState.BACKGROUND) {
                return true;
            }
        }

        return false;
    }

    /**
     * Must be called before the view is created, since initPager reads the list and index; it does
     * not refresh an existing pager.
     */
    public void setDataList(ArrayList<FlexibleItem> dataList, int position) {
        this.dataList = dataList;
        currentIndex = position;
        Logger.e("" + currentIndex);
    }

    private void hideWithAnimation() {
        // The animation and its listener are created once and reused on later hides; the listener
        // sets the root to INVISIBLE when the slide ends.
        if (slideDownAnimation == null) {
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }

        if (animationListener == null) {
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {	}
            };

            slideDownAnimation.setAnimationListener(animationListener);
        }

        // The root is forced visible first, so the slide plays from a shown state even if an
        // earlier hide left it invisible.
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(slideDownAnimation);
    }

    public boolean handleBack() {
        // Always returns false after starting the hide.
        hideFragment();

        return false;
    }

    /**
     * Returns the deleted entry, or null when the list is null or empty. If that entry was a
     * video, it sets resumeVideo so the page that moves into the same index starts playing once
     * its surface is ready.
     */
    public FlexibleItem removeCurrentItem() {
        FlexibleItem removed = null;

        if (dataList == null || dataList.size() == 0) {
            return removed;
        }

        resumeVideo = false;

        removed = dataList.get(currentIndex);
        if (removed != null
                && removed instanceof AlbumItem
                && ((AlbumItem) removed).duration > -1) {
            resumeVideo = true;
        }

        removeItemAt(currentIndex);

        return removed;
    }

    private void removeItemAt(int position) {
        Logger.log("TAG", "!!! delete : " + position);
        // Ignores positions outside the list; the adapter page is released before the entry is
        // removed and the pager is rebuilt.
        if (position < 0 || position >= dataList.size() || dataList.size() < 1) {
            return;
        }

        if (pagerAdapter != null) {
            pagerAdapter.releaseItem(position);
        }

        dataList.remove(currentIndex);
        if (pagerAdapter != null) {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so page
            // indices follow the shortened list.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void refreshAdapter() {
        // Rebuilds all pages from dataList; callers use it after changing the list in place or
        // through replaceDataList.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<FlexibleItem> getDataList() {
        return dataList;
    }

    public void replaceDataList(ArrayList<FlexibleItem> dataList) {
        // The previous list is cleared first, which empties the caller's old list object; the
        // pager is not notified, so refreshAdapter has to follow.
        this.dataList.clear();
        this.dataList = null;
        this.dataList = dataList;
    }

    public Bitmap getBitmapAt(int position) {
        // Returns null before the adapter exists or when the page has no bitmap.
        if (pagerAdapter != null) {
            return pagerAdapter.getImageBitmap(position);
        }

        return null;
    }

    public int getCurrentPosition() {
        // The pager's own current item is used once it exists; before that, the stored index is
        // returned.
        if (pager != null) {
            return pager.getCurrentItem();
        } else {
            return currentIndex;
        }
    }

    public void selectPage(int position) {
        if (pager != null && pagerAdapter != null) {
            // Re-setting the adapter makes the pager drop and re-instantiate its pages before
            // jumping to the new position.
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(position);
        }
    }

    /**
     * Moves to a position and reports it the same way the initial selection does, including
     * treating an entry that is not an AlbumItem as an image.
     */
    public void selectItem(int position) {
        currentIndex = position;
        selectPage(position);

        int albumId = -1;
        String thumb = null, fname = "", name = "";
        boolean isImage = true;
        if (dataList != null) {
            FlexibleItem item = dataList.get(currentIndex);
            boolean isVideo = false;
            if (item instanceof AlbumItem) {
                isVideo = ((AlbumItem) item).duration > -1;

                albumId = ((AlbumItem) item).position;
                fname = ((AlbumItem) item).label;
                thumb = ((AlbumItem) item).getPath();
                name = ((AlbumItem) item).title;
            }

            if (itemListener != null) {
                itemListener.onItemSelected(!isVideo, albumId, fname, thumb, name, currentIndex);
            }
        } else {
            Logger.e("Error : mDataList is null");
        }
    }

    public EditFragment.SwipeLockCallback getSwipeLockCallback() {
        // Returns the same callback instance on every call.
        return swipeLockListener;
    }

}
