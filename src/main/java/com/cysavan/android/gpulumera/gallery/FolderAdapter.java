/*
 * RecyclerView adapter for the album folder rows that AlbumFolderFragment shows. Each row shows a
 * folder name, in the active color when it equals selectedFolder and in the inactive color
 * otherwise. The row background forwards taps to OnFolderClickListener along with the folder at
 * the holder's current position. Created rows are kept as weak references, so clearCache can pass
 * them to ViewCleaner and clear Glide's memory cache as well.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.camera.base.util.ViewCleaner;
import com.camera.base.ui.LetterSpacingTextView;
import com.camera.base.ui.ScaleRelativeLayout;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.model.ImageSaveInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    public OnFolderClickListener listener;           //  클릭 리스너

    private Context context;                        //  컨텍스트
    private ArrayList<ImageSaveInfo> folders;          //  폴더
    private String selectedFolder;                           //  해당 폴더
    /**
     * Rows are rotated by the negative of this value on each bind.
     */
    private int rotation;
    private int activeColor;
    private int inactiveColor;
    private DisplayMetrics metrics;
    /**
     * Screen width minus twice the folder spacing, divided by 4. Example: a width of 1080 px and
     * spacing of 20 px give (1080 - 40) / 4 = 260.
     */
    private int itemWidth;
    private List<WeakReference<View>> cachedViews;
    private boolean selectable;

    /**
     * context has to be an Activity, because it is cast to read the display metrics from its
     * window manager.
     */
    public FolderAdapter(Context context, ArrayList<ImageSaveInfo> folders, String selectedFolder, boolean selectable) {
        this.context = context;
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        activeColor = context.getResources().getColor(R.color.album_folder_color_active);
        inactiveColor = context.getResources().getColor(R.color.album_folder_color_inactive);
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        itemWidth = (metrics.widthPixels - context.getResources().getDimensionPixelSize(R.dimen.image_folder_spacing) * 2) / 4;
        cachedViews = new ArrayList<>();
        this.selectable = selectable;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, and it is the layout resource id itself, which
        // onCreateViewHolder inflates directly.
        return R.layout.folder_imageview;
    }

    @Override
    public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.rootView.setRotation(-rotation);
        // The bind position is stored on the click target.
        holder.background.setTag(position);
        if (folders != null) {
            ImageSaveInfo folder = folders.get(position);
            holder.title.setText(folder.getName());
            // Names are compared exactly; when selectedFolder is null, every row gets the inactive
            // color.
            if (selectedFolder != null && folder.getName().equals(selectedFolder)) {
                holder.title.setTextColor(activeColor);
            } else {
                holder.title.setTextColor(inactiveColor);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (folders == null || folders.size() == 0) ? 0 : folders.size();
    }

    /**
     * Replaces both the list and the selection, then redraws every row.
     */
    public void updateFolders(ArrayList<ImageSaveInfo> folders, String selectedFolder) {
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        notifyDataSetChanged();
    }

    public void clearCache() {
        ViewCleaner.clean(cachedViews);
        Glide.get(context).clearMemory();
    }

    /**
     * 아이템 클릭 리스너
     */
    public interface OnFolderClickListener {
        void onFolderClick(int position, ImageSaveInfo folder);
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        this.listener = listener;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public LetterSpacingTextView title;
        public ScaleRelativeLayout background;
        public View rootView;

        public FolderViewHolder(final View itemView) {
            super(itemView);
            rootView = itemView;
            // Rows fill the parent's width, and their height is 80 scaled through DisplayHelper.
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance(context).scale(80)));
            background = (ScaleRelativeLayout) itemView.findViewById(R.id.btn_background);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Skips a click whose position is NO_POSITION, which happens during layout
                    // changes, or whose position lies past the end of a shorter list given through
                    // updateFolders.
                    if (pos == RecyclerView.NO_POSITION || folders == null || pos >= folders.size()) {
                        return;
                    }
                    if (listener != null) {
                        // The folder and the callback both use the current adapter position.
                        listener.onFolderClick(pos, folders.get(pos));
                    }
                }
            });

            title = (LetterSpacingTextView) itemView.findViewById(R.id.tv_folder);

            DisplayHelper.getInstance(itemView.getContext()).setFontAndSize(AppFonts.REGULAR, R.dimen.di_12, new TextView[]{title});

            // Weak references let clearCache reach the rows without keeping discarded views alive.
            cachedViews.add(new WeakReference<>(itemView));

        }
    }

}
