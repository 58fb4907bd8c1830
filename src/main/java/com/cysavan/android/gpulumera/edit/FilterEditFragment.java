/*
 * Fragment for the filter edit screen: it shows a strength seek bar below the preview and a text
 * label that flashes the name of each filter change not made by the user. Attaching creates a
 * FilterEffects object and registers filterListener with the filter manager, and onDestroy removes
 * the listener, clears the manager's effects and releases the object. The label's bottom margin
 * comes from the area below the preview once the strength layout has a size, and its rotation and
 * alignment follow the inherited rotation value when the label fades out or the screen size
 * changes. Seek bar moves set the effects' enabled state and intensity and pass the progress on to
 * the filter manager.
 */
package com.cysavan.android.gpulumera.edit;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.filter.manager.FilterManager;
import com.camera.android.filter.model.FilterEffects;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.display.DisplayHelper;
import com.camera.base.ui.LetterSpacingTextView;
import com.camera.base.ui.StartPointSeekBar;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.guide.BaseEditFragment;

public class FilterEditFragment extends BaseEditFragment {

    /**
     * Set when a new name is shown and cleared when a fade run starts; onAnimationEnd hides the
     * label only while this is still false, so a name shown during a fade stays visible.
     */
    private boolean labelUpdated = false;

    private Animation fadeAnimation;

    private int pendingWidth = -1;
    private int pendingHeight = -1;

    /**
     * Last bottom margin given to the strength layout by applySeekBarPadding; stays 0 when no
     * resize is needed.
     */
    float strengthMargin = 0f;

    private FilterManager.StateListener filterListener = new FilterManager.StateListener() {
        @Override
        public void onFilterChanged(EffectFilter filter, FilterVo filterVo, boolean isFromUser) {
            // Only changes with isFromUser false show the label, and a null filterVo is ignored.
            if (filterVo != null && !isFromUser) {
                if (label != null) {
                    label.setText(filterVo.getName());
                    label.setAlpha(1f);
                    label.setVisibility(View.VISIBLE);

                    // Set before cancel() so that if the cancelled run reports its end,
                    // onAnimationEnd leaves the label visible; the new run's onAnimationStart
                    // clears it again.
                    labelUpdated = true;

                    fadeAnimation.cancel();
                    label.clearAnimation();
                    label.startAnimation(fadeAnimation);
                }
            }
        }

        @Override
        public void onReset() {
        }
    };

    @Override
    protected void updateLabelMargin() {
        // Offset is preview height minus top bar height, for example 1440 - 120 = 1320.
        setBottomOffset(AppConfig.previewHeight - AppConfig.topBarHeight);
    }

    @Override
    protected int getBackgroundColor() {
        // Opaque dark gray in ARGB form.
        return 0xff454545;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_filter_edit;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasStrengthBar() {
        return true;
    }

    @Override
    protected void onAttachContext(Context context) {
        // The effects object is created before the base class attaches, and the listener is added
        // only when a context is given.
        setFilterEffects(new FilterEffects());
        super.onAttachContext(context);
        if(context != null){
            getFilterManager().addStateListener(filterListener);
        }
    }

    protected LetterSpacingTextView label;

    @Override
    protected void initViews(View root) {
        super.initViews(root);

        label = root.findViewById(R.id.tv_filter_label);
        label.setCustomLetterSpacing(0.01f);
        strengthBar.setOnSeekBarChangeListener(strengthSeekBarListener);

        // Height of the area below the preview, for example 1920 - 1440 = 480 pixels, given to
        // ly_view.
        int vh = AppConfig.screenSize.y - AppConfig.previewHeight;
        DisplayHelper.setViewHeight(vh, root.findViewById(R.id.ly_view));

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
        // A zero height means the strength layout has not been laid out yet, so the margin is set
        // on the first global layout instead.
        if (strengthLayout.getHeight() > 0) {
            // Margin is a seventh of the area below the preview minus the label's layout height,
            // for example 480 / 7 = 68 by integer division, minus 40 gives 28.
            params.bottomMargin = ((AppConfig.screenSize.y - AppConfig.previewHeight)/7) - params.height;
            label.setLayoutParams(params);
        }
        else {
            strengthLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (strengthLayout != null) {
                        params.bottomMargin = ((AppConfig.screenSize.y - AppConfig.previewHeight)/7) - params.height;
                        label.setLayoutParams(params);

                        // The listener removes itself after one pass: API 16 and later use
                        // removeOnGlobalLayoutListener, older versions the older
                        // removeGlobalOnLayoutListener name.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            strengthLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            strengthLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        }

        uiHelper.setFont(AppFonts.labelTypeface, R.dimen.di_23, new TextView[]{label});//filter overlay text size
        // Loaded after label is assigned; filterListener uses both, and its label null check skips
        // changes reported before initViews.
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_label);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                labelUpdated = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (label != null && !labelUpdated) {
                    label.setVisibility(View.INVISIBLE);
                    // Rotation is applied only once the label is hidden, so a shown name does not
                    // turn in place.
                    updateLabelRotation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void applySeekBarPadding() {
        // Padding and margin change only when the helper reports a resize; the bottom padding
        // keeps its current value.
        if (uiHelper.needsResize()) {
            int pLeftRight = (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_lr);
            if (strengthLayout != null) {
                strengthLayout.setPadding(pLeftRight, (int) uiHelper.getDimension(R.dimen.activity_camera_seekbar_beauty_padding_top), pLeftRight, strengthLayout.getPaddingBottom());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)strengthLayout.getLayoutParams();
                // The margin in pixels is also stored in strengthMargin, and the int cast drops
                // its fraction.
                lp.bottomMargin = (int) (strengthMargin = uiHelper.getDimension(R.dimen.activity_camera_seekbar_strength_margin_bottom));
                strengthLayout.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected float getPivotOffset() {
        return getBarSize() / 2;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getFilterManager() != null) {
            getFilterManager().removeStateListener(filterListener);
            getFilterManager().setEffects(null);
        }

        if (getFilterEffects() != null) {
            getFilterEffects().release();
            setFilterEffects((FilterEffects) null);
        }
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        super.onScreenSizeChanged(width, height);
        updateLabelRotation();
    }

    @Override
    protected int getFadeDuration() {
        return 250;
    }

    @Override
    public void onFilterChanged(FilterVo filterVo, boolean animated) {
        // Strength controls get alpha 0 when filterVo reports enabled and alpha 1 otherwise;
        // filterVo must not be null.
        float to = filterVo.isEnabled()? 0f : 1f;
        // Animated changes fade over 300 ms, the others apply at once.
        if (animated) {
            if (strengthLayout != null) {
                strengthLayout.animate().setDuration(300).alpha(to).start();
            }
        }
        else {
            if (strengthLayout != null) {
                strengthLayout.setAlpha(to);
            }
        }
    }

    private void updateLabelRotation() {
        // Runs only when the label's rotation differs from the inherited rotation value.
        if (label != null && label.getRotation() != rotation) {
            label.setRotation(rotation);
            // True for 90 and 270 degrees in either direction, for example -90 gives 90 % 180 =
            // 90; such labels are centered vertically, the others sit at the parent's bottom.
            boolean odd = Math.abs(rotation) % 180 != 0;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
            if (odd) {
                // addRule with 0 removes that rule, so only one of the two alignments is active at
                // a time.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                label.setLayoutParams(layoutParams);
            }
            else {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                label.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Told when the user starts dragging the strength bar; may be null, in which case the event is
     * dropped.
     */
    private TouchStartListener touchStartListener;

    public interface TouchStartListener {
        void onTouchStart();
    }

    public void setTouchStartListener(TouchStartListener touchStartListener) {
        this.touchStartListener = touchStartListener;
    }

    private StartPointSeekBar.OnSeekListener strengthSeekBarListener = new StartPointSeekBar.OnSeekListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar seekBar, double progress) {

            if (getFilterEffects() != null) {
                // Progress 0 turns the effect off; any other value turns it on and maps the
                // int-truncated progress to an intensity between 0 and 1.
                if (progress == 0) {
                    getFilterEffects().setEnabled(false);
                }
                else {
                    getFilterEffects().setEnabled(true);
                    getFilterEffects().setIntensity(mapProgress((int) progress, 0f, 1f));
                }
            }
            // The chosen filter takes the strength and keeps it under its key for the next time.
            if( getFilterManager() != null ) getFilterManager().applyIntensity((int) progress, true);
            // Notifies the state listeners after every change.
            if( getFilterManager() != null ) getFilterManager().notifyReset();
        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            if (touchStartListener != null) {
                touchStartListener.onTouchStart();
            }
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar seekBar) {
        }
    };
}
