/*
 * Shows one picture or video file as a square cell in a three-column album grid, or an add entry
 * when position is -1. The adapter gets the layout and holder from getLayoutRes and newViewHolder,
 * then calls bindView. Both choices depend on whether duration is above -1, so the holder type
 * always matches the layout that was inflated. Each holder works out its cell size once, when it
 * is created. bindView reuses that size as the Glide decode size, and for videos it also shows a
 * play icon and a formatted length label.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;

import java.util.List;

/**
 * 앨범 그리드에 리용되는 item Class
 */
public class AlbumItem extends FlexibleItem<FlexibleViewHolder> {
    /**
     * Passed to Glide as the cache signature, so a cached image for a path is not reused after
     * this key changes.
     */
    public String signatureKey;
    private String tag;
    private int index;

    public int position = 0; // -1 은 추가(add) 아이템
    public String path;
    public String label;
    public String title;

    public int width;
    public int height;
    public int size;
    public int rotation;
    public long duration; // -1 이면 그림, 그 이상이면 동영상 길이(초)

    public boolean showNewBadge = false;
    public boolean showPlayIcon = false;

    /**
     * Every new item starts as a picture, because duration is -1; a caller must set duration to 0
     * or more to switch it to the video layout and holder.
     */
    public AlbumItem(int position) {
        this.position = position;
        this.duration = -1;
    }

    /**
     * Two items are equal when their positions match, whatever their paths. This means any two add
     * entries (position -1) count as equal.
     */
    public boolean equals(Object o) {
        if(o instanceof AlbumItem) {
            AlbumItem image = (AlbumItem) o;
            return this.position == image.position;
        }
        return false;
    }

    public String getPath() {
        return path;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getLayoutRes() {
        // With duration -1 this gives the image layout, and with 0 or more the video layout, so a
        // clip of 0 seconds still gets the video layout.
        return duration > -1 ? R.layout.select_album_video : R.layout.select_album_image;
    }

    @Override
    public FlexibleViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // Must take the same branch as getLayoutRes. bindView casts the holder by its type and
        // reads views that only the matching layout contains.
        return duration > -1 ? new VideoViewHolder(inflater.inflate(this.getLayoutRes(), parent, false), adapter) : new ImageViewHolder(inflater.inflate(this.getLayoutRes(), parent, false), adapter);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void bindView(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        // Check if this item is currently selected
        if (adapter.isSelected(position)) {
            // Holders are reused, so both the selected and the unselected state are written;
            // setting only one would leave a recycled cell looking like the previous item.
            adapter.setItemViewSelected(holder.itemView, position, true);
        } else {
            adapter.setItemViewSelected(holder.itemView, position, false);
        }
        // Set the specific rotation of the layout
        holder.itemView.setRotation(adapter.getItemRotation());

        // The image view and decode size come from whichever holder newViewHolder built;
        // max_dimension is the square edge worked out when that holder was created.
        ImageView image_view;
        int max_dimension;
        if(holder instanceof VideoViewHolder) {
            image_view = ((VideoViewHolder)holder).imageView;
            max_dimension = ((VideoViewHolder)holder).size;
            // Badge and progress visibility are written on every bind, for the same reuse reason
            // as the selection state.
            if (showNewBadge) {
                ((VideoViewHolder)holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder)holder).newBadge.setVisibility(View.GONE);
            }
            if (this.position == -1) {  // add image 인 경우
                ((VideoViewHolder)holder).loadingProgress.setVisibility(View.VISIBLE);
            } else {
                ((VideoViewHolder)holder).loadingProgress.setVisibility(View.GONE);
            }
        } else {
            image_view = ((ImageViewHolder)holder).imageView;
            max_dimension = ((ImageViewHolder)holder).size;
            if (showNewBadge) {
                ((ImageViewHolder)holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((ImageViewHolder)holder).newBadge.setVisibility(View.GONE);
            }

            if (this.position == -1) {  // add image 인 경우
                ((ImageViewHolder)holder).loadingProgress.setVisibility(View.VISIBLE);

            } else {
                ((ImageViewHolder)holder).loadingProgress.setVisibility(View.GONE);
            }
        }

        // An add entry has no file, so the bitmap is cleared to stop a recycled view from showing
        // the last item's picture.
        if (this.position == -1) {
            image_view.setImageBitmap(null);

        } else {
            // The path is made into a file URI. Glide decodes it to a square of the cell size,
            // center-crops it, keeps the resized result on disk, skips the memory cache, and fades
            // it in over a transparent placeholder.
            Glide.with(holder.itemView.getContext())
                    .load("file://" + this.getPath())
                    .signature(new StringSignature(signatureKey))
                    .override(max_dimension, max_dimension)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.transparent)
                    .animate(R.anim.fade_in)
                    .into(image_view);
        }

        // 선택 아이콘 뷰가 없으므로 아래 블록은 실행되지 않는다
        ImageView change_icon_view = null;
        if (change_icon_view != null) {
            if (AlbumGridFragment.selectionMode) {
                if (showPlayIcon) {
                    change_icon_view.setVisibility(View.VISIBLE);
                } else {
                    change_icon_view.setVisibility(View.INVISIBLE);
                }
            } else {
                change_icon_view.setVisibility(View.INVISIBLE);
            }
        }
        // The holder check guards the casts below. For example, 3725 seconds splits into 1 hour, 2
        // minutes and 5 seconds, shown as 01:02:05; 75 seconds has no hours, so it is shown as
        // 01:15.
        if (duration > -1 && holder instanceof VideoViewHolder) {
            ((VideoViewHolder)holder).playIcon.setVisibility(View.VISIBLE);
            long hours = duration / 3600;
            long minutes = (duration - hours * 3600) / 60;
            long secs = duration - (hours * 3600 + minutes * 60);
            if(hours == 0) {
                ((VideoViewHolder)holder).durationText.setText(String.format("%02d:%02d", minutes, secs));
            } else {
                ((VideoViewHolder)holder).durationText.setText(String.format("%02d:%02d:%02d", hours, minutes, secs));
            }
            ((VideoViewHolder)holder).durationText.setVisibility(View.VISIBLE);
        }
    }// bindView

    /**
     * Image cell views, sized once at creation to a square that fills one of three columns.
     */
    static final class ImageViewHolder extends FlexibleViewHolder {
        public RotateImageView imageView; // select_album_image 의 image_view
        public ImageView newBadge; // select_album_image 의 iv_new (new badge)
        public CandyCircleProgress loadingProgress; // select_album_image 의 pb_loading
        public int size = 0;

        public ImageViewHolder(View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            setupView(view);
        }

        private void setupView(View view) {
            // 화면 폭에서 간격을 뺀 뒤 3열로 나눈 정사각형 크기
            size = (AppConfig.screenSize.x - view.getContext().getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3 ;
            // For example, a 1080-pixel screen with 6-pixel spacing gives (1080 - 12) / 3 = 356,
            // so the cell gets that width and height.
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));

            // 게시물 아래 끝에 Bottom padding을 준다
            view.setPadding(0, 0, 0, DisplayHelper.getInstance(view.getContext()).dpToPx(1));

            imageView = (RotateImageView) view.findViewById(R.id.image_view);
            // The image view's existing layout params are changed in place to the same square, and
            // its maximum size is capped to match.
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.width = size;
            param.height = size;
            imageView.setMaxHeight(size);
            imageView.setMaxWidth(size);

            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);
        }
    }

    /**
     * Video cell views, using the same square sizing as the image cell, plus a play icon and a
     * length label.
     */
    static final class VideoViewHolder extends FlexibleViewHolder  {
        public RotateImageView imageView; // select_album_video 의 image_view
        public TextView durationText; // select_album_video 의 tv_video_duration
        public ImageView playIcon; // select_album_video 의 iv_video_play
        public ImageView newBadge; //select_album_video 의 iv_new (new badge)
        public CandyCircleProgress loadingProgress; // select_album_video 의 pb_loading
        public int size = 0;
        public Context context;

        public VideoViewHolder(View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            setupView(view);
        }

        private void setupView(View view) {
            context = view.getContext();
            size = (AppConfig.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3 ;
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            view.setPadding(0, 0, 0, DisplayHelper.getInstance(view.getContext()).dpToPx(1));

            imageView = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.width = size;
            param.height = size;
            imageView.setMaxHeight(size);
            imageView.setMaxWidth(size);
            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            playIcon = (ImageView) view.findViewById(R.id.iv_video_play);
            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);
            durationText = (TextView) view.findViewById(R.id.tv_video_duration);
            durationText.setTypeface(AppFonts.defaultTypeface);
            // The label starts hidden, and bindView fills it in and shows it only for items whose
            // duration is 0 or more.
            durationText.setVisibility(View.INVISIBLE);
            DisplayHelper.getInstance(view.getContext()).setTextSize(durationText, R.dimen.album_grid_content_font_size);
        }
    } // 멤버클라스 VideoViewHolder
}
