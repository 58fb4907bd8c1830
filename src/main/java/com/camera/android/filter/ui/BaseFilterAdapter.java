/*
 * RecyclerView adapter for one bucket of filters from the filter manager, with optional header and
 * footer button rows around the filter rows. getItemViewType maps each position to a header (3),
 * footer (4), locked filter (2) or normal filter (1) type, and every item lookup subtracts one
 * when a header exists. Item holders report taps through rippleCallback, which asks the item
 * listener for decisions, vibrates, and refreshes the old and new selected rows. Selection events
 * from the manager also refresh the selected row. init registers that selection listener, so
 * release must be called to unregister it.
 */
package com.camera.android.filter.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.camera.android.filter.R;
import com.camera.android.filter.manager.FilterManager;
import com.camera.android.filter.cache.ItemManager;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.display.DisplayHelper;
import com.camera.base.analytics.ColorAnimator.Theme;

import java.util.ArrayList;

public class BaseFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The bucket for groupId, looked up once in the constructor. After the header shift, positions
     * index its item list.
     */
    protected ItemManager.Bucket filterGroup;
    /**
     * A single oval drawable shared by every selected row; binding sets its paint color to the
     * selected filter's color.
     */
    protected ShapeDrawable thumbDrawable;
    protected Paint paint;
    protected FilterManager filterManager;
    protected float thumbAnimSize;
    protected AnticipateOvershootInterpolator interpolator;
    private Vibrator vibrator;
    protected DisplayHelper dimenProvider;
    protected OnFilterEventListener itemListener = null;
    protected int groupId;
    /**
     * Header and footer holders created so far, kept so that release can drop them.
     */
    protected ArrayList<FilterButtonHolder> holders;
    protected int rippleColor = Theme.CAMERA.getTranslucentColor();
    protected boolean editable = false;

    private OnFilterClickListener clickListener;

    /**
     * init runs before the bucket lookup, so filterGroup is still null while init runs.
     */
    public BaseFilterAdapter(FilterManager filterManager, DisplayHelper dimenProvider, int group, boolean editable) {
        init(filterManager, dimenProvider, editable);
        groupId = group;
        filterGroup = filterManager.getBucket(group);
    }

    public void init(FilterManager filterManager, DisplayHelper dimenProvider, boolean editable) {
        this.filterManager = filterManager;
        this.dimenProvider = dimenProvider;

        interpolator = new AnticipateOvershootInterpolator();

        thumbDrawable = new ShapeDrawable(new OvalShape());
        // Alpha runs from 0 to 255, so 200 draws the ring slightly translucent.
        thumbDrawable.setAlpha(200);
        paint = thumbDrawable.getPaint();

        thumbAnimSize = this.dimenProvider.convertJpDpToPxFromDimenId(R.dimen.new_thumb_anim);

        holders = new ArrayList<>();

        this.editable = editable;

        vibrator = (Vibrator) filterManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The adapter stays registered with the manager until release removes this listener.
        this.filterManager.addSelectionListener(dataObserver);
    }

    /**
     * With no header and one footer, the last position is the footer and every other position p
     * shows item p. For example, 5 items give 6 positions, and position 5 returns type 4.
     */
    @Override
    public int getItemViewType(int position) {

        int itemViewType = getSpecialViewType(position);

        if (itemViewType != -1) {
            return itemViewType;
        }

        // A header takes adapter position 0, so item i sits at position i + 1.
        int corretedPosition = hasHeader() ? position - 1 : position;

        FilterVo filer = (FilterVo) filterGroup.getItems().get(corretedPosition);
        if (filer != null) {
            if (filer.isLocked()) {
                return 2;
            } else {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Returns -1 for ordinary rows, so getItemViewType goes on to the item lookup.
     */
    public int getSpecialViewType(int position) {
        if (hasHeader() && position == 0) {
            return 3;
        } else if (hasFooter() && position == getItemCount() - 1) {
            return 4;
        }
        return -1;
    }

    /**
     * Types 3 and 4 share one button layout. Any other type leaves the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 1:
                FilterItemViewHolder itemViewHolder = new FilterItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.line_filter_item, parent, false), dimenProvider, interpolator);

                itemViewHolder.setListener(getRippleCallback());

                viewHolder = itemViewHolder;
                break;

            case 2:
                FilterLockViewHolder lockViewHolder = new FilterLockViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.line_filter_item_lock, parent, false), thumbAnimSize);

                lockViewHolder.setListener(getRippleCallback());

                viewHolder = lockViewHolder;
                break;
            case 3:
            case 4:
                FilterButtonHolder buttonHolder = new FilterButtonHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.line_filter_button, parent, false));
                viewHolder = buttonHolder;
                // The view type is passed as the click position, so listeners receive 3 for the
                // header and 4 for the footer, not an adapter position.
                buttonHolder.bindClickListener(clickListener, viewType);
                buttonHolder.setRippleColor(rippleColor);

                if (holders != null) {
                    holders.add(buttonHolder);
                }

                break;
        }

        return viewHolder;
    }

    protected FilterActionCallback getRippleCallback() {
        return rippleCallback;
    }

    /**
     * Shared by every item holder; where needed, adapter positions from the holders are converted
     * to item indices here.
     */
    protected FilterActionCallback rippleCallback = new FilterActionCallback() {

        // The listener decides when one is set. Without a listener, the manager's
        // isSelectedKey(-2) answers, and with neither the item counts as unlocked.
        @Override
        public boolean isItemLocked(int position) {
            if (itemListener != null) {
                return itemListener.shouldInterceptClick(position);
            } else if (filterManager != null) {
                return filterManager.isSelectedKey(-2);

            }
            return false;
        }

        @Override
        public int getExtraPadding(int size) {
            return 0;
        }

        @Override
        public int getExtraMargin(int size) {
            return 0;
        }

        // Reads the old selected index before calling the listener, so the row that loses
        // selection can still be redrawn after the listener acts on the tap.
        @Override
        public void onItemClick(View actionView, int mappingIndex) {
            int old = filterGroup.getSelectedIndex();
            int mapping = mappingIndex;

            if (itemListener != null) {
                itemListener.onFilterTap(actionView, hasHeader() ? mappingIndex - 1 : mappingIndex);
            }

            try {
                // The old index is an item index and gets the header shift, while mappingIndex is
                // already an adapter position. Exceptions from either notification are ignored.
                notifyItemChanged(hasHeader() ? old + 1 : old);
                notifyItemChanged(mapping);
            } catch (Exception ignored) {
            }
        }

        // Vibrates only when the listener returns a filter. With no listener the result is always
        // null.
        @Override
        public FilterVo resolveFilter(View actionView, int mappingIndex) {
            int mapping = hasHeader() ? mappingIndex - 1 : mappingIndex;

            FilterVo vo = null;

            if (itemListener != null) {
                vo = itemListener.resolveFilterForClick(actionView, mapping);
                if (vo != null) {
                    vibrate();
                }
            }

            return vo;
        }

        // Forwards only when a header exists and the new index is non-null; the old index is not
        // used.
        @Override
        public void onSelectionChanged(Integer now, Integer old) {
            if (hasHeader() && now != null) {
                if (itemListener != null) {
                    itemListener.onSelectedChanged(now);
                }
            }
        }
    };

    /**
     * The type comes from the holder, and each instanceof check skips a holder whose class does
     * not match that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 1:
                if (holder instanceof FilterItemViewHolder) {

                    int corretedPosition = hasHeader() ? position - 1 : position;

                    FilterVo filer = (FilterVo) filterGroup.getItems().get(corretedPosition);
                    if (filer != null) {
                        bindLineFilter((FilterItemViewHolder) holder, filer);
                    }
                }
                break;
            case 2:
                if (holder instanceof FilterLockViewHolder) {
                    bindLockedFilter((FilterLockViewHolder) holder, hasHeader() ? position - 1 : position);
                }

                break;
            case 3:
                if (holder instanceof FilterButtonHolder) {
                    // Button colors are ARGB ints passed straight to setTextColor.
                    bindButton((FilterButtonHolder) holder, R.drawable.pic_btn_store,
                            -10894403, R.string.sticker_store);
                }
                break;

            case 4:
                if (holder instanceof FilterButtonHolder) {
                    bindButton((FilterButtonHolder) holder, R.drawable.pic_btn_setting_item,
                            -7829368, R.string.sticker_setting);
                }
                break;
        }
    }

    private void bindButton(FilterButtonHolder holder, @DrawableRes int res, @ColorInt int color, @StringRes int stringResId) {
        holder.titleView.setTextColor(color);
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
        holder.titleView.setText(stringResId);
    }

    protected String getSelectedId() {
        return filterManager != null && filterManager.getCurrent() != null ? filterManager.getCurrent().getId() : null;
    }

    /**
     * Shows the selection ring when this filter's id equals the manager's current filter id, and
     * shows the liked icon when the item's selected flag is set. onBindLineFilter then lets
     * subclasses add binding before the icon and name load.
     */
    protected void bindLineFilter(FilterItemViewHolder holder, FilterVo filer) {
        if (getSelectedId() != null && filer.getId().equals(getSelectedId())) {
            paint.setColor(filer.getColor());

            holder.selectionView.setBackgroundDrawable(thumbDrawable);
            holder.selectionView.setVisibility(View.VISIBLE);
        } else {
            holder.selectionView.setVisibility(View.GONE);
        }

        if (filer.isSelected()) {
            holder.likedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.likedIcon.setVisibility(View.GONE);
        }

        onBindLineFilter(holder, filer);

        // Loads the icon resource through Glide, cropped to a circle and kept out of the memory
        // cache.
        Glide.with(holder.filterImage.getContext())
                .load(filer.getIconRes())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
                .into(holder.filterImage);

        holder.nameText.setText(filer.getName());
    }

    /**
     * Empty hook for subclasses; it runs after the selection and liked states are bound.
     */
    protected void onBindLineFilter(FilterItemViewHolder holder, FilterVo filer) {

    }

    /**
     * i is already an item index, because the caller removes the header shift. Locked rows show
     * the selection ring but no liked icon.
     */
    private void bindLockedFilter(FilterLockViewHolder holder, int i) {

        FilterVo filer = (FilterVo) filterGroup.getItems().get(i);

        if (filer != null) {
            if (filer.getId().equals(getSelectedId())) {
                paint.setColor(filer.getColor());

                holder.selectionView.setBackgroundDrawable(thumbDrawable);
                holder.selectionView.setVisibility(View.VISIBLE);
            } else {
                holder.selectionView.setVisibility(View.GONE);
            }

            Glide.with(holder.filterImage.getContext())
                    .load(filer.getIconRes())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
                    .into(holder.filterImage);

            holder.nameText.setText(filer.getName());
        }
    }

    /**
     * Returns the item count plus one row each for a header and a footer, so a missing bucket or
     * list still leaves the footer row.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if (filterGroup != null && filterGroup.getItems() != null) {
            size = filterGroup.getItems().size();
            if (size < 0) {
                size = 0;
            }
        }

        return size + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    public interface OnFilterClickListener {
        void onFilterClick(int position);
    }

    public interface OnFilterEventListener {
        void onFilterTap(View dr, int position);

        void onSelectedChanged(Integer index);

        boolean shouldInterceptClick(int index);

        FilterVo resolveFilterForClick(View view, int index);
    }

    /**
     * Vibrates for 40 ms, and only when the vibrator service was found in init.
     */
    protected void vibrate() {
        {
            if (vibrator != null) {
                vibrator.vibrate(40L);
            }
        }
    }

    /**
     * Refreshes the bucket's selected row on any manager selection, whatever the arguments are.
     * The bound check compares the item index against the full row count.
     */
    private ItemManager.SelectionListener<FilterVo> dataObserver = new ItemManager.SelectionListener<FilterVo>() {
        @Override
        public void onSelected(Object newKey, FilterVo filterVo, int itemPosition) {
            // The selected item index is converted to a position, as for a tap.
            if (filterGroup != null && filterGroup.getSelectedIndex() >= 0 && filterGroup.getSelectedIndex() < getItemCount()) {
                notifyItemChanged(hasHeader() ? filterGroup.getSelectedIndex() + 1 : filterGroup.getSelectedIndex());
            }
        }
    };

    /**
     * Unregisters the selection listener and forgets the button holders.
     */
    public void release() {
        if (filterManager != null) {
            filterManager.removeSelectionListener(dataObserver);
        }

        if (holders != null) {
            holders.clear();
        }
    }

    /**
     * By default there is no header and one footer. Subclasses override these two methods, and
     * every index shift in the adapter follows them.
     */
    public boolean hasHeader() {
        return false;
    }

    public boolean hasFooter() {
        return true;
    }

    public void setItemListener(OnFilterEventListener itemListener) {
        this.itemListener = itemListener;
    }
}
