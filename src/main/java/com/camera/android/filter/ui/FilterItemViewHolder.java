/*
 * Wires one filter row's views and turns clicks and long presses on the filter image into calls on
 * the listener set through setListener. A click passes the adapter position to onItemClick. A long
 * press asks the listener whether the row is locked, picks two positions, resolves the filter and
 * then plays one of three animations. The selection change is reported from that animation's
 * listener: at its start for a locked row, and at its end otherwise. Negative positions reach the
 * callback as null through toNullableIndex.
 */
package com.camera.android.filter.ui;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.android.filter.R;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.animation.effect.AnimEffect;
import com.camera.base.animation.effect.AnimatorBuilder;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.AppFonts;

public class FilterItemViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Both effects are static, so every holder shares them for the like icon's zoom-out and
	 * bounce-in.
	 */
	public static final AnimEffect bounceInEffect = AnimEffect.BounceIn;
	public static final AnimEffect zoomOutEffect = AnimEffect.ZoomOut;

	public View rootView;// 容器view
	public ImageView filterImage;// 滤镜图标
	public ImageView likedIcon;// 喜欢的图标
	public ImageView adjustIcon;// 调整按钮
	public TextView nameText;// 滤镜名字
	public ImageView pinkLadyIcon;// Pink Lady 图标
	public View selectionView;// 当前选中滤镜标记

	/**
	 * Stays null until setListener is called; both handlers check it, so presses before then do
	 * nothing and a long press returns false.
	 */
	private FilterActionCallback	listener	= null;

	public FilterItemViewHolder(final View itemView, final DisplayHelper displayHelper, final AnticipateOvershootInterpolator anticipateOvershootInterpolator) {
		super(itemView);
		rootView = itemView;
		filterImage = (ImageView) itemView.findViewById(R.id.img_filter);
		likedIcon = (ImageView) itemView.findViewById(R.id.img_liked);
		adjustIcon = (ImageView) itemView.findViewById(R.id.img_adjust);
		nameText = (TextView) itemView.findViewById(R.id.tv_filter);
		nameText.setTypeface(AppFonts.defaultTypeface);
		pinkLadyIcon = (ImageView) itemView.findViewById(R.id.img_pinklady);
		pinkLadyIcon.setVisibility(View.GONE);
		selectionView = itemView.findViewById(R.id.v_sel);

		// Loaded once per holder and reused on every locked long press; its listener is replaced
		// each time, so only the latest positions are reported.
		final Animation unlockedAni = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.out_like);
		unlockedAni.setDuration(300);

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
					// getAdapterPosition can be negative, as RecyclerView.NO_POSITION (-1), while
					// the holder is being removed.
					final int itemPos = getAdapterPosition();
					final boolean isLocked = listener.isItemLocked(itemPos);
					// Locked rows use itemPos as the first position and getExtraMargin(itemPos) as
					// the second; unlocked rows use getExtraPadding(itemPos) and itemPos. For
					// example, an unlocked row 5 whose getExtraPadding returns -1 reports (null,
					// 5).
					final int premiumPos = isLocked ? itemPos : listener.getExtraPadding(itemPos);
					final int selectPos = isLocked ? listener.getExtraMargin(itemPos) : itemPos;

					final FilterVo filter = listener.resolveFilter(v, itemPos);

					// A null filter leaves the press unconsumed and falls through to return false.
					if (filter != null) {
						if (isLocked) {
							// 整个条目播放动画，动画开始时通知选中变化
							unlockedAni.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(final Animation animation) {
									// Reported as the animation starts, so the selection updates
									// while the whole item is still animating.
									listener.onSelectionChanged(toNullableIndex(premiumPos), toNullableIndex(selectPos));
								}

								@Override
								public void onAnimationRepeat(final Animation animation) {}

								@Override
								public void onAnimationEnd(final Animation animation) {}
							});
							itemView.startAnimation(unlockedAni);
						} else if (!filter.isSelected()) {
							AnimatorBuilder.with(zoomOutEffect).duration(400).interpolate(anticipateOvershootInterpolator).withListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(final Animator animation) {
									likedIcon.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationEnd(final Animator animation) {
									listener.onSelectionChanged(toNullableIndex(premiumPos), toNullableIndex(selectPos));
								}

								@Override
								public void onAnimationRepeat(final Animator animation) {}

								@Override
								public void onAnimationCancel(final Animator animation) {}
							}).playOn(likedIcon);
						} else {
							// An already selected filter plays a 300 ms bounce-in and passes null
							// as the first position, dropping the computed first position.
							AnimatorBuilder.with(bounceInEffect).duration(300).interpolate(anticipateOvershootInterpolator).withListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
									likedIcon.setVisibility(View.VISIBLE);

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									listener.onSelectionChanged(null, toNullableIndex(selectPos));

								}

								@Override
								public void onAnimationCancel(Animator animation) {}

								@Override
								public void onAnimationRepeat(Animator animation) {}
							}).playOn(likedIcon);
						}
						// Consumed, so no click follows the long press.
						return true;
					}
				}
				return false;
			}

		});
	}

	/**
	 * Maps -1 to null and 3 to 3; any index of 0 or more is boxed unchanged.
	 */
	private Integer toNullableIndex(final int index) {
		return index < 0 ? null : Integer.valueOf(index);
	}


	public void setListener(FilterActionCallback listener) {
		this.listener = listener;
	}
}
