/*
 * Gives filter fragments a shared layout and filter-manager lifecycle: onCreateView inflates the
 * layout a subclass names through getLayoutId and, unless setFilterManager ran first, takes the
 * process-wide FilterManager singleton. The manager is saved on destroy and on stop while the app
 * is in the background, and the root view is cleaned when the view is torn down.
 */
package com.camera.android.filter.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.camera.android.filter.manager.FilterManager;
import com.camera.base.CameraApp;
import com.camera.base.fragment.BaseFragment;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;

/**
 * Base class for fragments that work with filters.<br>
 * Holds the shared {@link FilterManager} unless another one is attached.
 */
public abstract class BaseFilterFragment extends BaseFragment {

	private FilterManager filterManager;
	/**
	 * True only when the manager came from setFilterManager; onCreateView sets it back to false
	 * when it falls back to the singleton.
	 */
	private boolean managerAttached;
	private View rootView;
	
	public BaseFilterFragment() {
		super();
		filterManager = null;
		managerAttached = false;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle savedInstanceState) {
	    rootView = i.inflate(this.getLayoutId(), c, false);
    	// A manager set before the view is created is kept; getInstance returns null if no
    	// instance exists yet and getContext() is null.
    	if (filterManager == null) {
    		managerAttached = false;
    		filterManager = FilterManager.getInstance(getContext());
	    }
	    return rootView;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		if (this.getFilterManager() != null) {
			this.getFilterManager().save();
			if (managerAttached) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		ViewCleaner.clean(rootView);
        ResourceReleaser.release();
        super.onDestroyView();
	}

	@Override
	public void removeFragment() {
		Logger.error("HJ", "detachFragment");
		super.removeFragment();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null &&
			getActivity().getApplication() != null &&
			(getActivity().getApplication() instanceof CameraApp)) {
			// Saves only when CameraApp reports BACKGROUND, so a stop while the app is in the
			// foreground writes nothing.
			if (((CameraApp)getActivity().getApplication()).getAppState() == CameraApp.AppState.BACKGROUND && getFilterManager() != null) {
				getFilterManager().save();
			}
		}
	}

	/**
	 * Returns the layout resource to inflate for this fragment.<br>
	 * @return Layout resource id.
	 */
	@LayoutRes
	public abstract int getLayoutId();

	protected FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager fm) {
		this.managerAttached = true;
		this.filterManager = fm;
	}

}
