/*
 * Concrete adapter that adds nothing to BaseFilterAdapter, so it keeps no header and one footer
 * row.
 */
package com.camera.android.filter.ui;

import com.camera.android.filter.manager.FilterManager;
import com.camera.base.display.DisplayHelper;

public class FilterAdapter extends BaseFilterAdapter {
    public FilterAdapter(FilterManager filterManager, DisplayHelper dimenProvider, int group, boolean editable) {
        super(filterManager, dimenProvider, group, editable);
    }
}
