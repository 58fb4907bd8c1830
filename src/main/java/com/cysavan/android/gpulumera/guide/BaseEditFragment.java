/*
 * Base of the filter panels: it builds a horizontal filter list over group 0 of the filter
 * manager, a strength bar and a panel layout, and leaves colors, full-screen, transparency and the
 * reaction to a filter change to subclasses. A tap goes through selectFilter, which selects the
 * filter in the manager, switches to it, moves the strength bar to that filter's strength, calls
 * onFilterChanged and then tells the change and state listeners. Effects set with setFilterEffects
 * reach the manager when the fragment attaches, so they must be set before that.
 */
package com.cysavan.android.gpulumera.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.camera.android.filter.model.FilterEffects;
import com.camera.android.filter.model.FilterVo;
import com.camera.android.filter.ui.BaseFilterAdapter;
import com.camera.android.filter.ui.FilterAdapter;
import com.camera.base.ui.StartPointSeekBar;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.CameraActivity;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.common.fragment.BaseFilterFragment;

/**
 * Filter list over a preview: the list of the first filter group, a strength bar and a panel
 * below the preview. Tapping a filter selects it in the filter manager and switches to it.
 */
public abstract class BaseEditFragment extends BaseFilterFragment {

    /**
     * Set in onCreateView, so it is null until the view exists.
     */
    protected DisplayHelper uiHelper;
    protected View strengthLayout;
    protected StartPointSeekBar strengthBar;
    /**
     * Last device rotation in degrees from onScreenSizeChanged, for subclasses to read.
     */
    protected int rotation;
    private View panelRoot;
    private View controls;
    private RecyclerView filterList;
    private FilterAdapter adapter;
    private FilterEffects filterEffects;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as a separate hook so subclasses can change what happens on attach.
        onAttachContext(context);
    }

    /**
     * Hands the effects to a manager set before attach.
     */
    protected void onAttachContext(Context context) {
        // Without a manager at attach time the effects are not handed over.
        if (getFilterManager() != null) {
            getFilterManager().setEffects(filterEffects);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(i, c, savedInstanceState);
        // Fetched before initViews so hooks called from there can use it.
        uiHelper = DisplayHelper.getInstance(getContext());
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The init listener hears only after onCreateView and initViews have bound every view.
        if (initListener != null) {
            initListener.onInit();
        }
    }

    protected void initViews(View root) {
        panelRoot = root;
        // Full-screen panels color the whole root; panels that are not transparent color ly_view
        // too.
        if (isFullScreen()) {
            root.setBackgroundColor(getBackgroundColor());
        }
        if (!isTransparent()) {
            root.findViewById(R.id.ly_view).setBackgroundColor(getBackgroundColor());
        }
        controls = root.findViewById(R.id.ly_filter_controls);
        strengthLayout = root.findViewById(R.id.ly_strength);
        strengthBar = (StartPointSeekBar) root.findViewById(R.id.sb_strength);
        strengthLayout.setVisibility(hasStrengthBar() ? View.VISIBLE : View.GONE);
        // The pivot for scaling or rotating the strength area comes from the subclass; the default
        // is its left edge.
        strengthLayout.setPivotX(getPivotOffset());

        // The list shows filter group 0; taps and long presses below index into the same group, so
        // adapter positions must match that group's order.
        adapter = new FilterAdapter(getFilterManager(), com.camera.base.display.DisplayHelper.getInstance(getContext()), 0, false);
        adapter.setItemListener(new BaseFilterAdapter.OnFilterEventListener() {
            @Override
            public void onFilterTap(View dr, int position) {
                selectFilter(getFilterManager().getItems(0).get(position));
            }

            @Override
            public void onSelectedChanged(Integer index) {
            }

            @Override
            public boolean shouldInterceptClick(int index) {
                // Whether the click is intercepted depends only on key -2 being selected in the
                // manager, not on the tapped index.
                return getFilterManager().isSelectedKey(-2);
            }

            /**
             * A long press likes the filter, or unlikes a liked one, before its row plays the
             * matching animation.
             */
            @Override
            public FilterVo resolveFilterForClick(View view, int index) {
                FilterVo filterVo = getFilterManager().getItems(0).get(index);
                // The filter's selected flag decides between unlike and like, and the same filter
                // is returned for the row's animation.
                if (filterVo.isSelected()) {
                    getFilterManager().unfavorite(filterVo);
                } else {
                    getFilterManager().favorite(filterVo);
                }
                return filterVo;
            }
        });
        filterList = (RecyclerView) root.findViewById(R.id.rv_filter);
        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(adapter);

        // Layout hooks run last, after every view is bound, so subclasses can measure or move
        // them.
        applySeekBarPadding();
        updateLabelMargin();
    }

    /**
     * The first filter of the group is the original picture: choosing it clears the filter.
     */
    private void selectFilter(FilterVo filterVo) {
        getFilterManager().selectItem(filterVo);
        // Switching comes after selecting, so the manager switches to the filter just chosen.
        getFilterManager().switchFilter(false, true);
        if (strengthBar != null) {
            // The bar shows the strength the manager stores for this filter.
            strengthBar.setValue(getFilterManager().getStrength(filterVo));
        }
        onFilterChanged(filterVo, true);
        if (changeListener != null) {
            changeListener.onChanged();
        }
        if (stateListener != null) {
            // Index 0 of group 0 is the original picture; for example tapping the first cell
            // reports onFilterCleared, any other cell onFilterSelected.
            if (getFilterManager().getItems(0).indexOf(filterVo) == 0) {
                stateListener.onFilterCleared();
            } else {
                stateListener.onFilterSelected();
            }
        }
    }

    /**
     * Redraws the list and, when the manager has a selection, moves the bar and panel to it
     * without animation; with no selection only the list is redrawn.
     */
    public void resetFilter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (getFilterManager().getSelectedItem() != null) {
            if (strengthBar != null) {
                strengthBar.setValue(getFilterManager().getStrength(getFilterManager().getSelectedItem()));
            }
            onFilterChanged(getFilterManager().getSelectedItem(), false);
        }
    }

    public void hideFilterList() {
        if (controls == null) {
            return;
        }
        // The list fades out and only then is set GONE, so it does not leave its space mid-fade;
        // the state listener hears list closed and then exit, after the fade.
        controls.animate().alpha(0f).setDuration(getFadeDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (controls != null) {
                    controls.setVisibility(View.GONE);
                }
                if (stateListener != null) {
                    stateListener.onListClosed();
                    stateListener.onExit();
                }
            }
        }).start();
    }

    /**
     * Default does not consume back; subclasses return true to keep the press.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setPictureRatio(CameraActivity.PictureRatio pictureRatio) {
    }

    /**
     * Called with the device rotation in degrees and the animation duration.
     */
    public void onScreenSizeChanged(int degree, int duration) {
        // Only the degree is stored here; the duration is for subclasses that animate.
        rotation = degree;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // The adapter is released when the view goes, since a new one is made in each
            // initViews.
            adapter.release();
        }
        super.onDestroyView();
    }

    protected void setFilterEffects(FilterEffects filterEffects) {
        this.filterEffects = filterEffects;
    }

    protected FilterEffects getFilterEffects() {
        return filterEffects;
    }

    /**
     * The offset is where the preview ends, measured from the top of this fragment.
     */
    protected void setBottomOffset(int offset) {
        // Sets the top padding and zeroes the other three sides, so any earlier side padding on
        // the root is lost.
        panelRoot.setPadding(0, offset, 0, 0);
    }

    protected float getBarSize() {
        // The width is 0 until the bar is laid out.
        return strengthBar == null ? 0 : strengthBar.getWidth();
    }

    /**
     * Maps a progress of 0..100 into min..max.
     */
    protected float mapProgress(int progress, float min, float max) {
        // Float division keeps fractions; for example 25 with -1..1 gives -1 + 2 * 25 / 100 =
        // -0.5, and values outside 0..100 go past min or max.
        return min + (max - min) * progress / 100f;
    }

    protected void updateLabelMargin() {
    }

    protected void applySeekBarPadding() {
    }

    protected float getPivotOffset() {
        return 0f;
    }

    protected int getFadeDuration() {
        // Fade length of hideFilterList in milliseconds.
        return 300;
    }

    /**
     * Used for the root when full screen and for ly_view when not transparent.
     */
    protected abstract int getBackgroundColor();

    protected abstract boolean isFullScreen();

    protected abstract boolean hasStrengthBar();

    public abstract boolean isTransparent();

    /**
     * Called with animated true after a tap and false from resetFilter.
     */
    public abstract void onFilterChanged(FilterVo filterVo, boolean animated);
}
