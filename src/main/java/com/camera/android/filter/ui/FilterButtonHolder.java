/*
 * View holder for the header and footer button rows. It finds the ripple layout and title text,
 * applies the button font, and sends ripple clicks to an adapter click listener along with an int
 * fixed when the holder is bound.
 */
package com.camera.android.filter.ui;

import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.camera.android.filter.R;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.AppFonts;
import com.camera.base.ui.RippleClickListener;
import com.camera.base.ui.RippleRelativeLayout;

public class FilterButtonHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public RippleRelativeLayout rippleLayout;

    public FilterButtonHolder(View itemView) {
        super(itemView);
        rippleLayout = (RippleRelativeLayout) itemView.findViewById(R.id.btn_line_filter);
        titleView = (TextView) itemView.findViewById(R.id.tv_btn_filter);

        // Gives the title the button typeface and the filter-setting font size from the dimension
        // resource.
        DisplayHelper.getInstance(itemView.getContext())
                .applyTypeface(AppFonts.BUTTON_FONT, R.dimen.filter_setting_font_size,
                        new TextView[]{(TextView) rippleLayout.findViewById(R.id.tv_btn_filter)});

    }

    /**
     * Skips the call when the color already matches, and does nothing if the ripple layout was not
     * found.
     */
    public void setRippleColor(@ColorInt int rippleColor) {
        if (rippleLayout != null && rippleLayout.getRippleColor() != rippleColor) {
            rippleLayout.setRippleColor(rippleColor);
        }
    }


    /**
     * position is captured once and never updated; the adapter passes the view type here. With a
     * null listener, clicks do nothing.
     */
    public void bindClickListener(final BaseFilterAdapter.OnFilterClickListener listener, final int position) {
        if (rippleLayout != null) {
            rippleLayout.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    if (listener != null) {
                        listener.onFilterClick(position);
                    }
                }
            });
        }
    }
}
