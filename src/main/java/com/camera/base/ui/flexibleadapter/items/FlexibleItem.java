package com.camera.base.ui.flexibleadapter.items;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.camera.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * One row of a FlexibleAdapter: it names its layout, which is also its view type, makes the view
 * holder for it and binds itself into it.
 */
public abstract class FlexibleItem<VH extends RecyclerView.ViewHolder> {

    private boolean enabled = true;
    private boolean selectable = true;
    private boolean hidden = false;

    @LayoutRes
    public abstract int getLayoutRes();

    public abstract VH newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindView(FlexibleAdapter adapter, VH holder, int position, List payloads);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
