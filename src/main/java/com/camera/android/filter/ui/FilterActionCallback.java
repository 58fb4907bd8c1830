/*
 * Hooks that an adapter hands to its item holders for lock checks, filter lookup, extra sizing,
 * and click and selection reports.
 */
package com.camera.android.filter.ui;

import android.view.View;

import com.camera.android.filter.model.FilterVo;

public interface FilterActionCallback {

    boolean isItemLocked(int position);

    FilterVo resolveFilter(View actionView, int position);

    int getExtraPadding(int viewMeasuredWidth);

    int getExtraMargin(int viewMeasuredWidth);

    void onItemClick(View view, int mappingIndex);

    void onSelectionChanged(Integer integer, Integer integer1);
}
