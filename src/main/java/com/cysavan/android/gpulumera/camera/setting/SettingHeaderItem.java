/*
 * Shows a section title row in the settings list, built from the line_setting_header layout and
 * bound by setting the stored title text. Headers are visible but neither selectable nor enabled,
 * and two headers count as equal when their titles match.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.items.IHeader;
import com.camera.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.ScaleHelper;

import java.util.List;

public class SettingHeaderItem extends FlexibleItem implements IHeader {

    /**
     * Null when built with the no-argument constructor, and such a header is not equal to any
     * header.
     */
    private String title = null;

    @Override
    public void bindView(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast relies on the holder having come from createHolder, which always makes a
        // HeaderViewHolder.
        this.bindHeader(adapter, (HeaderViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return this.createHolder(adapter, inflater, parent);
    }

    /**
     * Marks the header as shown but neither selectable nor enabled, so it acts as a label. The
     * titled constructor chains here to get the same flags.
     */
    public SettingHeaderItem() {
        setHidden(false);
        setSelectable(false);
        setEnabled(false);
    }

    public SettingHeaderItem(String title) {
        this();
        this.title = title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_header;
    }

    public HeaderViewHolder createHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new HeaderViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false),
                adapter);
    }

    public void bindHeader(FlexibleAdapter adapter, HeaderViewHolder vholder, int position, List payloads) {
        vholder.titleView.setText(title);
    }

    @Override
    public boolean equals(Object o) {
        // Compares by title text, and only when the other title is non-null: two headers titled
        // "General" are equal, while two untitled headers are not.
        return o != null && o instanceof SettingHeaderItem && ((SettingHeaderItem) o).title != null && ((SettingHeaderItem) o).title.equals(title);
    }

    public class HeaderViewHolder extends FlexibleViewHolder {

        protected TextView titleView;

        public HeaderViewHolder(View view, FlexibleAdapter adapter){
            super(view, adapter);
            // The title view is looked up inside the ly_navigation_header layout rather than from
            // the row's root.
            titleView = (TextView) ((RelativeLayout) view.findViewById(R.id.ly_navigation_header)).findViewById(R.id.tv_navi_head_title);

            ScaleHelper scaleHelper = ScaleHelper.getInstance(view.getContext());
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.main_page_setting_header_font_size, titleView);
            titleView.setTypeface(AppFonts.typeface);

            // On screens that need resizing, the title's height and top margin come from scaled
            // dimensions.
            if(scaleHelper.needsResize()){
                RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) titleView.getLayoutParams();
                lp.height = (int) scaleHelper.getScaledDimension(R.dimen.main_page_setting_header_height);
                lp.topMargin = (int) scaleHelper.getScaledDimension(R.dimen.main_page_navigation_header_margin_top);
                titleView.setLayoutParams(lp);
            }
        }
    }
}
