package com.camera.base.ui.flexibleadapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.camera.base.ui.flexibleadapter.items.FlexibleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of FlexibleItems: every item names its own layout (the view
 * type), builds its own holder and binds itself. It also keeps a selection of positions, a
 * rotation for the item views, and asks a listener for more items when the list is scrolled near
 * its end.
 */
public class FlexibleAdapter<T extends FlexibleItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String KEY_SELECTED = FlexibleAdapter.class.getName() + "_selected";

    /**
     * Asked for more items once a row within the endless scroll threshold of the end is bound.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final List<T> items;
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean multiSelectEnabled;
    private float itemRotation;

    private OnLoadMoreListener loadMoreListener;
    private boolean endlessScrollEnabled;
    private int endlessScrollThreshold = 1;
    private boolean loading;

    /**
     * The adapter keeps its own copy of the list. The listeners object is the screen that owns the
     * adapter; the load-more listener is set by setLoadMoreListener.
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    public void initialize() {
        notifyDataSetChanged();
    }

    public FlexibleAdapter<T> setMultiSelectEnabled(boolean enabled) {
        multiSelectEnabled = enabled;
        return this;
    }

    /**
     * The rows are not animated; only false is asked for.
     */
    public FlexibleAdapter<T> setAnimationEnabled(boolean enabled) {
        return this;
    }

    /**
     * No item expands; only false is asked for.
     */
    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean enabled) {
        return this;
    }

    // ---- items

    public List<T> getCurrentItems() {
        return items;
    }

    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The position of the item in the list, or -1.
     */
    public int getGlobalPositionOf(T item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void updateDataSet(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void addItems(int position, List<T> newItems) {
        position = Math.max(0, Math.min(position, items.size()));
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
    }

    public void removeRange(int positionStart, int itemCount) {
        int end = Math.min(items.size(), positionStart + itemCount);
        if (positionStart < 0 || positionStart >= end) {
            return;
        }
        items.subList(positionStart, end).clear();
        selectedPositions.clear();
        notifyItemRangeRemoved(positionStart, end - positionStart);
    }

    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        selectedPositions.remove(Integer.valueOf(position));
        notifyItemRemoved(position);
    }

    public void removeItemAt(int position) {
        removeItem(position);
    }

    // ---- view types, holders, binding

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLayoutRes();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (T item : items) {
            if (item.getLayoutRes() == viewType) {
                return item.newViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
            }
        }
        throw new IllegalStateException("No item has the view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        items.get(position).bindView(this, holder, position, payloads);
        checkLoadMore(position);
    }

    // ---- selection

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void setItemViewSelected(View view, int position, boolean selected) {
        view.setSelected(selected);
        view.setActivated(selected);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selectedPositions));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList(KEY_SELECTED);
        if (selected != null) {
            selectedPositions.clear();
            selectedPositions.addAll(selected);
        }
    }

    // ---- rotation of the item views

    public void setRotation(float rotation) {
        itemRotation = rotation;
    }

    public float getItemRotation() {
        return itemRotation;
    }

    // ---- endless scroll

    /**
     * The progress item is not shown; the listener alone is asked for more.
     */
    public void setLoadMoreListener(OnLoadMoreListener listener, T progressItem) {
        loadMoreListener = listener;
    }

    public void setEndlessScrollEnabled(boolean enabled) {
        endlessScrollEnabled = enabled;
    }

    public void setEndlessScrollThreshold(int threshold) {
        endlessScrollThreshold = threshold;
    }

    /**
     * Ends the loading state, so the next bind near the end asks again.
     */
    public void onLoadMoreComplete() {
        loading = false;
    }

    private void checkLoadMore(int position) {
        if (!endlessScrollEnabled || loadMoreListener == null || loading
                || position < getItemCount() - endlessScrollThreshold) {
            return;
        }
        loading = true;
        // Posted: the listener may change the list, which must not happen during a bind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }
}
