/*
 * Extends the filter module's base fragment with four listener types that a host screen sets
 * before use; each is stored in a protected field for subclasses to call.
 */
package com.cysavan.android.gpulumera.common.fragment;

/**
 * Filter fragment of the app: the filter module's base plus the listeners its host screens set.
 */
public abstract class BaseFilterFragment extends com.camera.android.filter.fragment.BaseFilterFragment {

    public interface InitListener {
        void onInit();
    }

    public interface IntensityListener {
        void onIntensityChanged(int value);
    }

    public interface FilterStateListener {
        void onFilterSelected();

        void onListClosed();

        void onFilterCleared();

        void onExit();

        void onTabSelected();

        void onTabReselected();
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Each listener stays null until its setter runs, so subclasses must check it before calling.
     */
    protected InitListener initListener;
    protected IntensityListener intensityListener;
    protected FilterStateListener stateListener;
    protected ChangeListener changeListener;

    public void setInitListener(InitListener initListener) {
        this.initListener = initListener;
    }

    public void setIntensityListener(IntensityListener intensityListener) {
        this.intensityListener = intensityListener;
    }

    public void setStateListener(FilterStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }
}
