package com.camera.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.camera.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * View holder of a FlexibleItem, bound to the adapter that shows it.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder {

    protected final FlexibleAdapter adapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        this.adapter = adapter;
    }

    public View getContentView() {
        return itemView;
    }
}
