/*
 * Shows album items in a grid of columnCount columns through a FlexibleAdapter. The adapter and
 * RecyclerView are built in onActivityCreated, so the public methods check for null and do
 * nothing, or return null, before setup or after releaseResources. The host pushes items in
 * through setItems, removeItem and clearItems, and endless scrolling calls onLoadMore, which asks
 * ActivityAlbum for more. The scroll listener and alpha can be set before the view exists and are
 * applied during setup. Selection mode is a static flag shared by all instances.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.camera.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridFragment extends AppTypefaceProvider implements FlexibleAdapter.OnLoadMoreListener {
    private FlexibleAdapter<FlexibleItem> adapter;                                              //  어댑터
    private RecyclerView recyclerView;                                                          //  리사이클러뷰
    /**
     * Defaults to 3 and is replaced by the "column_count" argument whenever arguments exist;
     * getInt gives 0 if that key is absent.
     */
    private int columnCount = 3;                                                                //  열 개수
    private RecyclerView.OnScrollListener scrollListener = null;                                //  스크롤 리스너
    /**
     * -1 means no highlighted type; items of this view type span the whole row in
     * createLayoutManager.
     */
    private int highlightViewType = -1;                                                         //  강조표시 아템 타입
    private boolean multiSelectEnabled = true;                                                  //  멀티 선택 가능 여부
    /**
     * Held until the RecyclerView exists; setupRecycler applies it.
     */
    private float alpha = 1.0F;                                                                 //  알파값
    /**
     * Static, so every instance reads and writes the same value.
     */
    public static boolean selectionMode;                                                        //  선택모드 여부

    public static AlbumGridFragment newInstance() {
        return new AlbumGridFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count");
        }
        // Lowers Glide's memory use while the grid exists; onDestroy sets it back to normal.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
    }

    @Override
    public void onDestroy() {
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.NORMAL);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupRecycler looks up the list through getView, so it has to run after onCreateView has
        // inflated the layout.
        setupRecycler(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_album_grid, container, false);
    }

    private void setupRecycler(Bundle savedInstanceState) {
        adapter = new FlexibleAdapter<>(new ArrayList<FlexibleItem>(), getActivity());
        adapter.setMultiSelectEnabled(multiSelectEnabled)
                .setAnimationEnabled(false)
                .setAutoScrollOnExpand(false);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // A listener given to setScrollListener before setup is attached here.
        if (scrollListener != null) recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);   // Size of RV will not change
        recyclerView.setAlpha(alpha);

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, 1));
        adapter.initialize();
        // Endless scrolling with a threshold of 4 items calls onLoadMore on this fragment.
        adapter.setEndlessScrollEnabled(true);
        adapter.setLoadMoreListener(this, null);
        adapter.setEndlessScrollThreshold(4);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public List<FlexibleItem> getItems() {
        // Null until setupRecycler has run or after releaseResources.
        return (adapter == null) ? null : adapter.getCurrentItems();
    }

    public FlexibleItem getItem(int pos) {
        return (adapter == null) ? null : adapter.getItem(pos);
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshItem(int pos) {
        if (adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    public void setItems(ArrayList<FlexibleItem> itemList) {
        if (itemList != null && adapter != null) {
            adapter.updateDataSet(itemList);
        }
    }

    public void removeItem(int idx) {
        if (adapter != null) {
            adapter.removeItem(idx);
        }
    }

    public void removeItemAt(int idx) {
        if (adapter != null) {
            adapter.removeItemAt(idx);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            adapter.onSaveInstanceState(outState);
        }
        // Also stores this fragment in the bundle under "active_fragment", so the fragment manager
        // can return it with getFragment on restore.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && adapter != null) {
            adapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onLoadMore() {
        Logger.debug("onLoadMore invoked!");
        if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum)getActivity()).loadMore();
        }
        if (adapter != null) {
            adapter.onLoadMoreComplete();
        }
    }

    /**
     * Removes the old listener from the list and adds the new one. The listener is stored in
     * either case, so setupRecycler attaches it if the list does not exist yet.
     */
    public void setScrollListener(RecyclerView.OnScrollListener l) {
        if (recyclerView != null) {
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            recyclerView.addOnScrollListener(l);
        }
        scrollListener = l;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Every position spans one column, except items whose view type equals highlightViewType,
     * which fill the row. Example: with 3 columns, a highlighted item takes all 3 spans and the
     * next item starts a new row.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null) {
                    // Gives a span of 0 when no adapter exists.
                    return 0;
                } else if (highlightViewType != -1 && adapter.getItemViewType(position) == highlightViewType) {
                    return columnCount;
                }
                adapter.getItemViewType(position);
                return 1;
            }
        });
        return layoutManager;
    }

    /**
     * Drops the listener, adapter and list references; afterwards the null-checking methods do
     * nothing until setupRecycler runs again.
     */
    public void releaseResources() {
        if (scrollListener != null) scrollListener = null;
        if (adapter != null) adapter = null;
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selection) {
        selectionMode = selection;
    }

    /**
     * Applied directly when the list exists, otherwise kept for setupRecycler to apply.
     */
    public void setListAlpha(float alpha) {
        if (recyclerView != null) {
            recyclerView.setAlpha(alpha);
        } else {
            this.alpha = alpha;
        }
    }

    /**
     * Sets the rotation on the adapter, then animates only the currently visible AlbumItem views
     * to that angle over 250 ms; positions outside the visible range are not animated here.
     */
    public void rotateItems(final float rotation) {
        if (adapter != null) {
            adapter.setRotation(rotation);
            final GridLayoutManager manager = ((GridLayoutManager)recyclerView.getLayoutManager());
            for (int i = manager.findFirstVisibleItemPosition(); i <= manager.findLastVisibleItemPosition(); i++) {
                if (adapter.getItem(i) != null && adapter.getItem(i) instanceof AlbumItem) {
                    final View v = manager.findViewByPosition(i);
                    if (v != null) {
                        v.animate().setDuration(250L).rotation(rotation);
                    }
                }
            }
        }
    }

    public void clearItems() {
        // Any selection is cleared before the items are removed.
        if (adapter != null) adapter.clearSelection();
        // The current list is emptied in place, then the removal is reported using the item count
        // read beforehand.
        if (adapter != null && adapter.getCurrentItems() != null) {
            final int count = adapter.getItemCount();
            adapter.getCurrentItems().clear();
            adapter.notifyItemRangeRemoved(0, count);
        }
        ResourceReleaser.release();
    }

    @Override
    public void removeFragment() {
        if (adapter != null) adapter.clearSelection();
        super.removeFragment();
    }
}
