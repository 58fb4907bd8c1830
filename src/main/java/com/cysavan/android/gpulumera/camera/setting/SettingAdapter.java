/*
 * Turns each SettingFragment.SettingItem into one row of a FlexibleAdapter list, chosen by the
 * item's display type: 1 is a check box row, 2 a switch row, 3 a plain button row and 4 a banner.
 * Any other value gets the check box/switch layout with both controls hidden. getLayoutRes and
 * createHolder pick the layout and holder from that type, and bindHolder then fills whichever
 * holder it receives from the item. Each holder's click listener calls the item it was last bound
 * with, which runs the item's action and, for toggles, updates the item's value and the control.
 * The section header is stored and returned through setHeader and getHeader.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.camera.android.filter.ui.RoundCornerImageView;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.LetterSpacingTextView;
import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.items.IHeader;
import com.camera.base.ui.flexibleadapter.items.ISectionable;
import com.camera.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.ScaleHelper;
import com.cysavan.android.gpulumera.ui.SwitchButton;

import java.util.List;

public class SettingAdapter extends FlexibleItem implements ISectionable {
    private IHeader expandable;
    /**
     * Captured from the holder's view in bindHolder. The banner branch reads resources through it,
     * so it is only set once a holder has been bound.
     */
    private Context context;
    /**
     * The setting this row shows. equals compares it by reference.
     */
    private SettingFragment.SettingItem item;

    @Override
    public void bindView(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast relies on the holder having come from newViewHolder, whose holders are all
        // FlexibleViewHolder subclasses.
        bindHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createHolder(adapter, inflater, parent);
    }

    public SettingAdapter(SettingFragment.SettingItem settingItem){
        item = settingItem;
    }

    public SettingFragment.SettingItem getItem(){
        return item;
    }

    @Override
    public int getLayoutRes() {
        // Types 1 and 2, any other value and a null item share the toggle row layout. Only types 3
        // and 4 get their own layouts.
        int id = R.layout.line_setting_item;
        if (item != null) {
            switch (item.getDisplayType()) {
                case 3:
                    id = R.layout.line_setting_item_button;
                    break;
                case 4:
                    id = R.layout.line_setting_banner;
                    break;
            }
        }

        return id;
    }

    /**
     * Inflates getLayoutRes() so the layout and holder class always agree: types 1, 2 and anything
     * else get a ToggleViewHolder on the toggle layout, type 3 a ButtonViewHolder and type 4 a
     * BannerViewHolder.
     */
    public FlexibleViewHolder createHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        FlexibleViewHolder vh;
        if (item != null) {
            switch (item.getDisplayType()) {
                case 1:
                    vh = new ToggleViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                    break;
                case 2:
                    vh = new ToggleViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                    break;
                case 3:
                    vh = new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                    break;
                case 4:
                    vh = new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                    break;
                default:
                    vh = new ToggleViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                    break;
            }
        } else {
            vh = new ToggleViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }

        return vh;
    }

    /**
     * Dispatches on the holder's class, which createHolder chose from the same display type. Each
     * branch first stores item in the holder, so its click listener acts on the setting now shown
     * when a RecyclerView holder is reused for another row. item must be non-null here.
     */
    public void bindHolder(FlexibleAdapter adapter, FlexibleViewHolder vholder, int position, List payloads) {
        // Kept so the banner branch can read resources and start Glide loads.
        if (vholder != null && vholder.getContentView() != null)
            context = vholder.getContentView().getContext();

        if (vholder instanceof ToggleViewHolder) {
            ((ToggleViewHolder) vholder).item = item;
            ((ToggleViewHolder) vholder).titleView.setText(item.getTitle());
            // A null subtitle hides the hint line with GONE, so it takes no space. An empty string
            // still shows it.
            if (item.getSubtitle() != null) {
                ((ToggleViewHolder) vholder).hintView.setText(item.getSubtitle());
                ((ToggleViewHolder) vholder).hintView.setVisibility(View.VISIBLE);
            } else {
                ((ToggleViewHolder) vholder).hintView.setVisibility(View.GONE);
            }

            // The drawable is cleared as well as hidden, so a reused holder does not keep the
            // previous item's icon.
            if (item.getIcon() != null) {
                ((ToggleViewHolder) vholder).hintImage.setImageDrawable(item.getIcon());
                ((ToggleViewHolder) vholder).hintImage.setVisibility(View.VISIBLE);
            } else {
                ((ToggleViewHolder) vholder).hintImage.setImageDrawable(null);
                ((ToggleViewHolder) vholder).hintImage.setVisibility(View.GONE);
            }

            // Disabled rows are dimmed to 20% opacity and stop taking clicks. Both paths set all
            // three properties, so a reused row never keeps the old state.
            if (item.isDisabled()) {
                ((ToggleViewHolder) vholder).buttonLayout.setAlpha(.2F);
                ((ToggleViewHolder) vholder).buttonLayout.setEnabled(false);
                ((ToggleViewHolder) vholder).titleView.setEnabled(false);
            } else {
                ((ToggleViewHolder) vholder).buttonLayout.setAlpha(1F);
                ((ToggleViewHolder) vholder).buttonLayout.setEnabled(true);
                ((ToggleViewHolder) vholder).titleView.setEnabled(true);
            }

            switch (item.getDisplayType()) {
                // The check box shows isChecked directly.
                case 1: // check box item
                    ((ToggleViewHolder) vholder).checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    ((ToggleViewHolder) vholder).checkBox.setVisibility(View.VISIBLE);
                    ((ToggleViewHolder) vholder).switchButton.setVisibility(View.GONE);
                    ((ToggleViewHolder) vholder).checkBox.setChecked(item.isChecked());
                    break;
                // The switch is set, without animation, to the negation of isOn, the same
                // inversion the click handler uses, so an item that is on shows an unchecked
                // switch.
                case 2: // switch item
                    ((ToggleViewHolder) vholder).checkBox.setVisibility(View.GONE);
                    ((ToggleViewHolder) vholder).switchButton.setVisibility(View.VISIBLE);
                    ((ToggleViewHolder) vholder).switchButton.setCheckedNotAnimation(!item.isOn());
                    ((ToggleViewHolder) vholder).switchButton.setDrawableResIds(
                            R.drawable.setting_switch_frame,
                            R.drawable.setting_switch_state_normal,
                            R.drawable.setting_switch_state_mask,
                            R.drawable.setting_selector_switch_slider);
                    break;
                // Any other type keeps the toggle layout but shows neither control, so the row
                // only runs the item's action when tapped.
                default:
                    ((ToggleViewHolder) vholder).checkBox.setVisibility(View.GONE);
                    ((ToggleViewHolder) vholder).switchButton.setVisibility(View.GONE);
            }
        } else if (vholder instanceof ButtonViewHolder) {
            ((ButtonViewHolder) vholder).item = item;
            ((ButtonViewHolder) vholder).titleView.setText(item.getTitle());
            if (item.getSubtitle() != null) {
                ((ButtonViewHolder) vholder).hintView.setText(item.getSubtitle());
                ((ButtonViewHolder) vholder).hintView.setVisibility(View.VISIBLE);
            } else {
                ((ButtonViewHolder) vholder).hintView.setVisibility(View.GONE);
            }

            if (item.getIcon() != null) {
                ((ButtonViewHolder) vholder).hintImage.setImageDrawable(item.getIcon());
                ((ButtonViewHolder) vholder).hintImage.setVisibility(View.VISIBLE);
            } else {
                ((ButtonViewHolder) vholder).hintImage.setImageDrawable(null);
                ((ButtonViewHolder) vholder).hintImage.setVisibility(View.GONE);
            }

            if (item.isDisabled()) {
                ((ButtonViewHolder) vholder).buttonLayout.setAlpha(.2F);
                ((ButtonViewHolder) vholder).buttonLayout.setEnabled(false);
                ((ButtonViewHolder) vholder).titleView.setEnabled(false);
            } else {
                ((ButtonViewHolder) vholder).buttonLayout.setAlpha(1F);
                ((ButtonViewHolder) vholder).buttonLayout.setEnabled(true);
                ((ButtonViewHolder) vholder).titleView.setEnabled(true);
            }
        } else if (vholder instanceof BannerViewHolder) {
            ((BannerViewHolder) vholder).item = item;
            ((BannerViewHolder) vholder).appName.setText(item.getTitle().toUpperCase());

            // The drawable is found by name from the item key. Each banner key must have a
            // matching setting_banner_ drawable, because the id is used below without a check.
            int id = context.getResources().getIdentifier(
                    "setting_banner_" + item.getKey(), "drawable", context.getPackageName());

            // Padding and margin are each doubled to cover the left and right sides.
            float lrmargin = context.getResources().getDimension(R.dimen.main_page_navigation_padding_lr) * 2;

            float strach_margin = context.getResources().getDimension(R.dimen.setting_header_margin) * 2;

            // Width left for the banner: the screen width minus both side paddings and both side
            // margins. For example, a 1080 px screen with 24 px padding and 16 px margin leaves
            // 1080 − 48 − 32 = 1000 px.
            float stretch_size = (AppConfig.screenSize.x - lrmargin) - strach_margin;

            // Loaded only to read its intrinsic size. The image shown on screen is loaded again by
            // id through Glide.
            Drawable bitmapdrawable = ContextCompat.getDrawable(context, id);

            // Scale factor is the space over the image width, so a wider image shrinks and a
            // narrower one grows. Example: a 500 px wide image in 1000 px gives 2, so a
            // 200 px tall image becomes 400 px.
            float ratio = stretch_size / (float) bitmapdrawable.getIntrinsicWidth();
            context.getResources().getDimension(R.dimen.banner_round_corner);

            // Truncated to whole pixels. The same height is forced on the view, so the row matches
            // the scaled image.
            int mDstHeight = (int) (bitmapdrawable.getIntrinsicHeight() * ratio);

            // Glide resizes the banner to exactly stretch_size wide by the scaled height, which
            // keeps the image's aspect ratio.
            Glide.with(context).load(id).override((int) stretch_size, mDstHeight).into(((BannerViewHolder) vholder).bannerImage);
            DisplayHelper.setViewHeight(mDstHeight, ((BannerViewHolder) vholder).bannerImage);

            // Same naming rule as the banner: an app_icon_ drawable must exist for the key.
            int app_icon_id = context.getResources().getIdentifier(
                    "app_icon_" + item.getKey(), "drawable", context.getPackageName());

            Drawable app_icon_drawable = ContextCompat.getDrawable(context, app_icon_id);

            // Icons are drawn at 70% of their intrinsic size, truncated, so a 101 by 100 px icon
            // becomes 70 by 70.
            int mDstWidth = (int) (app_icon_drawable.getIntrinsicWidth() * .7F);
            int mAppIconHeight = (int) (app_icon_drawable.getIntrinsicHeight() * .7F);

            Glide.with(context).load(app_icon_id).override(mDstWidth, mAppIconHeight).into(((BannerViewHolder) vholder).appIcon);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both rows wrap the very same SettingItem instance, not merely an equal
        // one.
        return (o instanceof SettingAdapter && ((SettingAdapter) o).item == item);
    }

    /**
     * Row holder for the check box, switch and fallback types. The field lookups work because Java
     * runs field initialisers after super(view, adapter) has set itemView.
     */
    public class ToggleViewHolder extends FlexibleViewHolder {
        private SettingFragment.SettingItem item = null;
        RelativeLayout rootLayout = (RelativeLayout) itemView.findViewById(R.id.ly_root);
        private RelativeLayout buttonLayout = (RelativeLayout) itemView.findViewById(R.id.btn_item);
        private TextView titleView = (TextView) itemView.findViewById(R.id.tv_setting_item_title);
        private TextView hintView = (TextView) itemView.findViewById(R.id.tv_setting_item_hint);
        private RelativeLayout functionalLayout = (RelativeLayout) itemView.findViewById(R.id.ly_btn_setting_functional);
        private ImageView hintImage = (ImageView) itemView.findViewById(R.id.iv_setting_hint);
        private SwitchButton switchButton = (SwitchButton) itemView.findViewById(R.id.btn_setting_switch);
        private CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.btn_setting_check);

        /**
         * Reads item at click time, so it acts on whichever setting bindHolder stored last.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.e("Corin onClick");
                // The item's action runs on every tap, before any value change, for both kinds of
                // control.
                if (item != null)
                    item.runAction();

                if(checkBox != null && checkBox.getVisibility() == View.VISIBLE){
                    if (item != null) {
                        // Passes the box's current state to applyChange and shows whatever it
                        // returns, so the item decides the new checked state.
                        checkBox.setChecked(item.applyChange(checkBox.isChecked()));
                    }
                }

                if(switchButton != null && switchButton.getVisibility() == View.VISIBLE) {
                    // Trace: an unchecked switch means the item is on. checked becomes true,
                    // setValue(false) asks to turn the item off, and the switch flips only if
                    // setValue returns true.
                    boolean checked = !switchButton.isChecked();
                    if (item != null) {
                        // the switch shows the inverted value of the item
                        if (item.setValue(!checked)) {
                            switchButton.setChecked(checked);
                        }
                    } else {
                        // With no item bound, the switch simply flips.
                        switchButton.setChecked(checked);
                    }
                }
            }
        };

        public ToggleViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleView.setTypeface(AppFonts.typeface);
            hintView.setTypeface(AppFonts.typeface);
            // Both controls are disabled so they ignore direct touches and only show state set by
            // the row's click listener.
            switchButton.setEnabled(false);
            checkBox.setEnabled(false);
            buttonLayout.setOnClickListener(clickListener);

            ScaleHelper scaleHelper = ScaleHelper.getInstance(view.getContext());
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.main_page_setting_element_header_font_size, titleView);
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.main_page_setting_element_hint_font_size, hintView);

            // When scaling is needed, the row height and some paddings are replaced by scaled
            // dimensions. Only the edited side of each padding changes, and the other sides are
            // read back unchanged.
            if (scaleHelper.needsResize()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                lp.height = (int) scaleHelper.getScaledDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(lp);
                hintImage.setPadding(hintImage.getPaddingLeft(), (int) scaleHelper.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                buttonLayout.setPadding((int) scaleHelper.getScaledDimension(R.dimen.main_page_navigation_content_lpadding), buttonLayout.getPaddingTop(), buttonLayout.getPaddingRight(), buttonLayout.getPaddingBottom());
                functionalLayout.setPadding((int) scaleHelper.getScaledDimension(R.dimen.main_page_navigation_content_rpadding), functionalLayout.getPaddingTop(), (int) scaleHelper.getScaledDimension(R.dimen.main_page_setting_element_functional_btn_padding_right), functionalLayout.getPaddingBottom());
                checkBox.setPadding(checkBox.getPaddingLeft(), checkBox.getPaddingTop(), (int) scaleHelper.getScaledDimension(R.dimen.main_page_setting_element_padding_right), checkBox.getPaddingBottom());
            }
        }
    }

    /**
     * Row holder for type 3: the same title, hint and icon views as the toggle row, where a tap
     * only runs the item's action.
     */
    public class ButtonViewHolder extends FlexibleViewHolder {
        private SettingFragment.SettingItem item = null;
        RelativeLayout rootLayout = (RelativeLayout) itemView.findViewById(R.id.ly_root);
        private RelativeLayout buttonLayout = (RelativeLayout) itemView.findViewById(R.id.btn_item);
        private TextView titleView = (TextView) itemView.findViewById(R.id.tv_setting_item_title);
        private TextView hintView = (TextView) itemView.findViewById(R.id.tv_setting_item_hint);
        private ImageView hintImage = (ImageView) itemView.findViewById(R.id.iv_setting_hint);

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item != null)
                    item.runAction();
            }
        };

        public ButtonViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleView.setTypeface(AppFonts.typeface);
            hintView.setTypeface(AppFonts.typeface);
            buttonLayout.setOnClickListener(clickListener);

            ScaleHelper scaleHelper = ScaleHelper.getInstance(view.getContext());
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.main_page_setting_element_header_font_size, titleView);
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.main_page_setting_element_hint_font_size, hintView);

            // The same resize as the toggle row, without the functional area and check box, which
            // this holder does not keep.
            if (scaleHelper.needsResize()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                lp.height = (int) scaleHelper.getScaledDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(lp);
                hintImage.setPadding(hintImage.getPaddingLeft(), (int) scaleHelper.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintImage.getPaddingRight(), hintImage.getPaddingBottom());
                buttonLayout.setPadding((int) scaleHelper.getScaledDimension(R.dimen.main_page_navigation_content_lpadding), buttonLayout.getPaddingTop(), buttonLayout.getPaddingRight(), buttonLayout.getPaddingBottom());
            }
        }
    }

    /**
     * Holder for type 4: a rounded banner image, an app icon and two letter-spaced titles, with
     * the whole row clickable.
     */
    public class BannerViewHolder extends FlexibleViewHolder {
        private SettingFragment.SettingItem item = null;

        private RoundCornerImageView bannerImage;
        private ImageView appIcon;
        private LetterSpacingTextView projectName;
        private LetterSpacingTextView appName;
        private View rootView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item != null)
                    item.runAction();
            }
        };

        public BannerViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter);

            rootView = itemView;
            bannerImage = (RoundCornerImageView) rootView.findViewById(R.id.img_banner);
            appIcon = (ImageView) rootView.findViewById(R.id.img_app_icon);
            projectName = (LetterSpacingTextView) rootView.findViewById(R.id.tv_project_name);
            appName = (LetterSpacingTextView) rootView.findViewById(R.id.tv_app_name);
            rootView.setOnClickListener(clickListener);

            ScaleHelper scaleHelper = ScaleHelper.getInstance(itemView.getContext());
            // One call sizes both title views from the same banner font size.
            scaleHelper.applyTextSize(AppFonts.typeface, R.dimen.banner_font_size, projectName, appName);

            // Both titles get the same extra letter spacing.
            projectName.setCustomLetterSpacing(.2f);
            appName.setCustomLetterSpacing(.2f);

            if (scaleHelper.needsResize()) {
            }
        }
    }

    @Override
    public IHeader getHeader() {
        // Returns the header last given to setHeader, or null before that.
        return expandable;
    }

    @Override
    public void setHeader(IHeader v) {
        expandable = v;
    }
}
