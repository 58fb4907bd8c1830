/*
 * Wires a filter row with a lock icon and forwards clicks and long presses on its image to a
 * listener set through setListener. A click passes the adapter position to onItemClick. A long
 * press resolves the filter and, if it exists, reports the row's position straight away with no
 * animation. Until a listener is set, presses do nothing.
 */
package com.camera.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.android.filter.R;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.util.AppFonts;

public class FilterLockViewHolder extends RecyclerView.ViewHolder {

	public TextView nameText;
	public ImageView filterImage;
	public ImageView lockIcon;
	public View selectionView;

	public View rootView;

	/**
	 * Null until setListener is called.
	 */
	private FilterActionCallback	listener	= null;

	public FilterLockViewHolder(View itemView, float cornerRadius) {
		super(itemView);

		rootView = itemView;
		filterImage = (ImageView) itemView.findViewById(R.id.img_filter);
		nameText = (TextView) itemView.findViewById(R.id.tv_filter);
		nameText.setTypeface(AppFonts.defaultTypeface);
		lockIcon = (ImageView) itemView.findViewById(R.id.img_lock);
		selectionView = itemView.findViewById(R.id.v_sel);

		filterImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(v, getAdapterPosition());
				}
			}
		});

		filterImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				if (listener != null) {
					final FilterVo FilterVo = listener.resolveFilter(v, getAdapterPosition());

					if (FilterVo != null) {
						// The boxed position goes as the first argument and the second is null;
						// unlike the item holder, it is not passed through any negative-to-null
						// mapping.
						listener.onSelectionChanged(Integer.valueOf(getAdapterPosition()), null);
						// Consumed after a selection change, so no click follows it.
						return true;
					}
				}
				// Otherwise not consumed, so a click may still follow it.
				return false;
			}
		});
	}

	public void setListener(FilterActionCallback listener) {
		this.listener = listener;
	}

}
