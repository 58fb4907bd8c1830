/*
 * Shows a dialog listing the permissions an app asks for, one row per permission, each with a
 * label and description, under a highlighted title and an OK button. The constructor stores the
 * permission names and listeners, and onCreate then inflates the layout. It resolves each name
 * through PackageManager into a PermissionEntry, drops entries that read the same, builds rows and
 * applies DisplayHelper scaling. Gaining window focus slides the content up, while dismiss plays a
 * slide-down and closes the window only when that animation ends. Layout and typeface setters take
 * effect only if called before the first show, since onCreate is the only reader.
 */
package com.camera.base;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.camera.base.display.DisplayHelper;
import com.camera.base.util.AppFonts;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.ScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionDialog extends Dialog {
    /**
     * Read only in onCreate, so setItemLayout after the dialog has been created changes nothing.
     */
    private int itemLayoutRes = R.layout.dialog_permission_item;
    private int dialogLayoutRes = R.layout.dialog_permission;
    private Typeface typeface = null;
    private DisplayHelper scaleHelper;
    /**
     * True while the slide-down animation runs, so repeated dismiss calls start no second
     * animation; show resets it.
     */
    private boolean dismissing;

    private LinearLayout dialogLayout;
    private LinearLayout wrapperLayout;
    private ScaleImageView okButton;
    private TextView titleView;

    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private String[] permissions;
    private Spanned titleText;
    private View softkeyView;

    public PermissionDialog(Context context, String[] permissions, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, R.style.CustomAlertDialog);
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.permissions = permissions;
        // Rows and title take the typeface only while onCreate builds them, so a later setTypeface
        // does not restyle them.
        typeface = AppFonts.defaultTypeface;
    }

    public void setTypeface(Typeface face) {
        typeface = face;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, so the slide-up also replays when focus returns from another
        // window.
        if (hasFocus) {
            if (dialogLayout != null)
                dialogLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up));
        }
    }

    @Override
    public void show() {
        super.show();
        // A finished slide-down leaves the layout INVISIBLE, so reshowing clears the stale
        // animation and makes it visible again.
        dismissing = false;

        if (dialogLayout != null) {
            dialogLayout.clearAnimation();
            dialogLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setItemLayout(int layoutRes) {
        itemLayoutRes = layoutRes;
    }

    public void setDialogLayout(int layoutRes) {
        dialogLayoutRes = layoutRes;
    }

    // '#' opens a highlighted span and '%' closes it
    private Spanned formatHtml(String html) {
        // For example "Allow #camera%" becomes "Allow <font color='#454545'>camera</font>"; any
        // other '#' or '%' in the string is rewritten too.
        html = html.replaceAll("#", "<font color='#454545'>");
        html = html.replaceAll("%", "</font>");
        return Html.fromHtml(html);
    }

    /**
     * Drawables that replace the system icon for listed permissions; storage read and write share
     * one entry, as do contacts and accounts.
     */
    private HashMap<String, Integer> permissionIcons = new HashMap<String, Integer>() {{
        put("android.permission.READ_EXTERNAL_STORAGE", R.drawable.permission_ic_folder);
        put("android.permission.WRITE_EXTERNAL_STORAGE", R.drawable.permission_ic_folder);
        put("android.permission.CAMERA", R.drawable.permission_ic_camera);
        put("android.permission.ACCESS_COARSE_LOCATION", R.drawable.permission_ic_location);
        put("android.permission.RECORD_AUDIO", R.drawable.permission_ic_mic);
        put("android.permission.SYSTEM_ALERT_WINDOW", R.drawable.permission_ic_popup);
        put("android.permission.READ_CONTACTS", R.drawable.permission_ic_address);
        put("android.permission.GET_ACCOUNTS", R.drawable.permission_ic_address);
    }};

    /**
     * String resources that replace the system description for listed permissions; the label still
     * comes from the system.
     */
    private HashMap<String, Integer> permissionTexts = new HashMap<String, Integer>() {{
        put("android.permission.READ_EXTERNAL_STORAGE", R.string.permission_folder);
        put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.permission_folder);
        put("android.permission.CAMERA", R.string.permission_camera);
        put("android.permission.ACCESS_COARSE_LOCATION", R.string.permission_location);
        put("android.permission.RECORD_AUDIO", R.string.permission_mic);
        put("android.permission.SYSTEM_ALERT_WINDOW", R.string.permission_popup);
        put("android.permission.READ_CONTACTS", R.string.permission_address);
        put("android.permission.GET_ACCOUNTS", R.string.permission_address);
    }};

    private class PermissionEntry {
        private String permissionName;
        /**
         * Stays -1, with loaded false, when the permission name is unknown to PackageManager.
         */
        private int iconRes = -1;
        private String label;
        private String description;
        private boolean loaded = false;

        public PermissionEntry(String name) {
            permissionName = name;
            PermissionInfo info;
            try {
                // An unknown name throws NameNotFoundException, caught by the outer handler, so
                // loaded stays false and no row is built.
                info = getContext().getPackageManager().getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
                try {
                    // Using the group's label and description lets related permissions, such as
                    // storage read and write, read the same and collapse into one row; if the
                    // group lookup fails, the permission's own info is used.
                    PermissionGroupInfo namegroup = getContext().getPackageManager().getPermissionGroupInfo(info.group, PackageManager.GET_META_DATA);
                    label = namegroup.loadLabel(getContext().getPackageManager()).toString();
                    description = resolveDescription(permissionName, textOf(namegroup.loadDescription(getContext().getPackageManager())));
                    iconRes = resolveIcon(permissionName, namegroup.icon);
                    loaded = true;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error("HJ", "Permission Error : " + permissionName);
                    label = info.loadLabel(getContext().getPackageManager()).toString();
                    description = resolveDescription(permissionName, textOf(info.loadDescription(getContext().getPackageManager())));
                    iconRes = resolveIcon(permissionName, info.icon);
                    loaded = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("HJ", "Permission Error : " + permissionName);
            }
        }

        private String textOf(CharSequence text) {
            // A null description becomes "" so equals can compare descriptions without a null
            // check.
            return text != null ? text.toString() : "";
        }

        private int resolveIcon(String permission, int defaultval) {
            int res = defaultval;
            // Listed permissions get the mapped drawable; others keep the icon id from
            // PackageManager.
            if (permissionIcons.containsKey(permission)) {
                res = permissionIcons.get(permission);
            } else {
                Logger.warn("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + defaultval);
            }
            return res;
        }

        private String resolveDescription(String permission, String defaultval) {
            String res = defaultval;
            if (permissionTexts.containsKey(permission)) {
                // The localized resource string replaces whatever description the system supplied.
                res = getContext().getResources().getString(permissionTexts.get(permission));
            } else {
                Logger.warn("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + defaultval);
            }
            return res;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public String getDescription() {
            return description;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean equals(Object obj) {
            // Two entries match when the other is loaded and labels and descriptions are equal;
            // ArrayList.contains in onCreate relies on this to skip duplicate rows.
            return obj != null && (obj instanceof PermissionEntry) && ((PermissionEntry) obj).loaded && ((PermissionEntry) obj).getLabel().equals(label) && ((PermissionEntry) obj).getDescription().equals(description);
        }
    }

    private View createPermissionView(PermissionEntry entry, int layout) {
        // Unresolved permissions yield null, and onCreate then adds no row for them.
        if (!entry.isLoaded()) {
            Logger.error("HJ", "Parse failed");
            return null;
        }
        View newView = getLayoutInflater().inflate(layout, null);
        TextView title = (TextView) newView.findViewById(R.id.tv_permission_name);
        TextView subText = (TextView) newView.findViewById(R.id.tv_permission_hint);

        title.setTypeface(typeface);
        title.setText(entry.getLabel());
        subText.setTypeface(typeface);
        subText.setText(entry.getDescription());
        // scaleHelper is set in onCreate before any row is built, so this branch runs for every
        // row built there.
        if (scaleHelper != null) {
            scaleHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_item_title_font_size, new TextView[]{title});
            scaleHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_item_hint_font_size, new TextView[]{subText});
            // Margins are only overridden when the helper reports scaling; otherwise the layout's
            // own margins stay.
            if (scaleHelper.getScaled()) {
                View ly = newView.findViewById(R.id.ly_permission_item);
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) ly.getLayoutParams();
                marginLayoutParams.leftMargin = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_item_margin_left);
                marginLayoutParams.topMargin = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_item_margin_top);
                ly.setLayoutParams(marginLayoutParams);
            }
        }
        return newView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chosen layout must contain ly_dialog, ly_permission_dialog_wrapper,
        // tv_permission_title and ly_permissions, which are used without null checks; btn_ok and
        // dummy_softkey are optional.
        setContentView(dialogLayoutRes);
        scaleHelper = DisplayHelper.getInstance(getContext());
        dialogLayout = (LinearLayout) findViewById(R.id.ly_dialog);
        wrapperLayout = (LinearLayout) dialogLayout.findViewById(R.id.ly_permission_dialog_wrapper);
        okButton = (ScaleImageView) findViewById(R.id.btn_ok);
        if (okButton != null)
            okButton.setOnClickListener(okListener);
        titleView = (TextView) findViewById(R.id.tv_permission_title);
        titleText = formatHtml(getContext().getResources().getString(R.string.permission_title));
        titleView.setText(titleText);
        if (permissions != null) {
            LinearLayout ly = (LinearLayout) findViewById(R.id.ly_permissions);
            ArrayList<PermissionEntry> itemLists = new ArrayList<PermissionEntry>();
            for (int i = 0; i < permissions.length; i++) {
                PermissionEntry appitem = new PermissionEntry(permissions[i]);
                // permissions that resolve to the same label and description are shown once
                if (!itemLists.contains(appitem)) {
                    View item = createPermissionView(appitem, itemLayoutRes);
                    if (item != null) {
                        ly.addView(item);
                    }
                    // The entry is recorded even when no row was built; since equals needs the
                    // other entry to be loaded, an unloaded one never blocks a later permission.
                    itemLists.add(appitem);
                }
            }
        }
        softkeyView = findViewById(R.id.dummy_softkey);
        if(softkeyView!=null && getContext()!=null) {
            // The spacer takes the bottom bar's height so the dialog content sits above it.
            DisplayHelper.setViewHeight(DisplayHelper.getInstance(getContext()).getBottomBarHeight(), softkeyView);
        }
        // Runs after the rows are added; it scales only the title, wrapper padding and button, not
        // the rows.
        applyScaling();
    }

    private void applyScaling() {
        if (scaleHelper != null) {
            scaleHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_title_font_size, new TextView[]{titleView});
            if (scaleHelper.getScaled()) {
                if (wrapperLayout != null) {
                    // Left and right share one padding value; top and bottom have their own
                    // dimens.
                    int padding = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_wrapper_padding_lr);
                    int paddingTop = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_wrapper_padding_top);
                    int paddingBottom = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_wrapper_padding_bottom);
                    wrapperLayout.setPadding(padding, paddingTop, padding, paddingBottom);
                }

                if (titleView != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    marginLayoutParams.bottomMargin = (int) scaleHelper.convertJpDpToPxFromDimenId(R.dimen.custom_dialog_permission_title_margin_bottom);
                    titleView.setLayoutParams(marginLayoutParams);
                }

                if (okButton != null) {
                    ViewGroup.LayoutParams marginLayoutParams =
                            okButton.getLayoutParams();
                    // The height is written into the button's existing params object rather than a
                    // new one.
                    marginLayoutParams.height = scaleHelper.convertJpDpToPx(60);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Before onCreate has built the layout, this call does nothing and the window stays open.
        if (!dismissing && dialogLayout != null) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Set when the animation starts, so dismiss calls made during the slide-down
                    // are ignored.
                    dismissing = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dialogLayout != null) {
                        dialogLayout.setVisibility(View.INVISIBLE);
                    }
                    dismissing = false;
                    // The qualified super call closes the window without re-entering this
                    // override, which would start another animation.
                    PermissionDialog.super.dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            dialogLayout.startAnimation(slideDown);
        }
    }

    /**
     * Passing false closes the window at once, with no slide-down and without touching the
     * dismissing flag.
     */
    public void dismissWithAnimation(boolean animation) {
        if (animation) {
            dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        if (cancelListener != null) {
            // The listener receives a null view, so it must not use its argument; the default back
            // handling that follows may then dismiss through the animated path.
            cancelListener.onClick(null);
        }
        super.onBackPressed();
    }
}
