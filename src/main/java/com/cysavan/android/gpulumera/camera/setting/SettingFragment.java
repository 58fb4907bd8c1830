/*
 * Builds a settings list from the R.xml.setting resource, shows it in a RecyclerView that slides
 * up and down, and writes user choices into static AppConfig fields and the AppConfig.prefName
 * preferences. LoadSettingsTask parses each start tag into a SettingItem on a background thread,
 * then swaps the new list and key indexes into the fragment on the main thread. Each SettingItem
 * holds its parsed attributes and its current value, and either wraps itself in a SettingAdapter
 * row or, for a "category" tag, holds a SettingHeaderItem. Later clicks call back into the item.
 * Option choices go through applyChange, toggles through setValue, and buttons or banners through
 * runAction. Permission requests go out through OnPermissionRequestListener with request code 9,
 * and the answer comes back through onPermissionResult or onActivityResult to the item stored in
 * pendingSettingItem.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.android.engine.base.util.DeviceInfo;
import com.camera.base.BaseActivity;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.ScaleRelativeLayout;
import com.camera.base.ui.flexibleadapter.FlexibleAdapter;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.items.IHeader;
import com.camera.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.camera.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;
import com.cysavan.android.gpulumera.base.CameraBaseActivity;
import com.cysavan.android.gpulumera.util.LocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Bottom-sheet settings page built from the R.xml.setting resource. Items are parsed off the main
 * thread, then swapped into the adapter list on the main thread. Most values live in static
 * AppConfig fields and are mirrored into the AppConfig.prefName preferences.
 */
public class SettingFragment extends AppTypefaceProvider {

    /**
     * Each item's "notsupport" attribute is compared with this enum's name, ignoring case, so
     * parsing hides the items marked for the current page.
     */
    public enum PageType {
        CAMERA, VIDEO
    }

    /**
     * Implemented by the host, which asks the system for the given permissions. Items here always
     * pass request code 9.
     */
    public interface OnPermissionRequestListener {
        void onPermissionsRequested(String[] permissions, int code);
    }

    /**
     * Called from applyChange only when the picture quality actually changed to a level other than
     * NORMAL.
     */
    public interface OnSettingChangedListener {
        void onSettingChanged();
    }

    /**
     * Read during parsing by isHiddenForDevice, so changing it between CAMERA and VIDEO requires a
     * full reload (see setPageType).
     */
    private PageType pageType = PageType.CAMERA;
    private boolean isPinned;
    /**
     * Current save-path choice. It is compared with AppConfig.defaultSavePath to decide which of
     * the two save-path option rows is checked and what subtitle the custom row shows.
     */
    private String imageSavePath = null;
    private View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Option rows grouped by their display key, so all choices of one radio-style group can be
     * redrawn together after one of them is picked.
     */
    private HashMap<String, ArrayList<SettingItem>> settingItemsByKey;
    /**
     * Items without a display key that had missing permissions at parse time;
     * removeUnavailableItems prunes those whose permissions are now all granted.
     */
    private ArrayList<SettingItem> itemsWithoutKey;
    /**
     * Backing list for the adapter. Each finished load replaces the whole list rather than merging
     * into it.
     */
    private ArrayList<FlexibleItem> items = null;
    private SharedPreferences preferences;
    /**
     * One shared editor; every write path calls apply() right after its puts, so changes are saved
     * asynchronously.
     */
    private SharedPreferences.Editor preferencesEditor;
    private com.camera.base.ui.ScaleRelativeLayout closeButton;
    private OnSettingChangedListener settingChangedListener;
    private LocationManager locationManager;
    private LocationService locationService;
    private LoadSettingsTask loadTask;
    private boolean hasSoftKeys;
    private View dummySoftkeyView;
    private OnPermissionRequestListener permissionListener;
    /**
     * Item waiting for a permission or location-settings answer; onPermissionResult and
     * onActivityResult route the outcome to it.
     */
    private SettingItem pendingSettingItem;
    private PackageManager packageManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logCall();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logCall();

        // Starts hidden so nothing flashes before the slide-up animation begins; the animation
        // listener makes it visible.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        rootView.setVisibility(View.INVISIBLE);
		// Used by the isGeoTag toggle to check whether the network location provider is enabled.
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.logCall();
        super.onActivityCreated(savedInstanceState);
        showWithAnimation();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.logCall();
        super.onHiddenChanged(hidden);
        // Hiding runs the slide-down removal, and showing again replays the slide-up, so
        // visibility changes always animate.
        if (hidden)
            removeFragment();
        else
            showWithAnimation();
    }

    public void setSettingChangedListener(OnSettingChangedListener listener) {
        settingChangedListener = listener;
    }

    public void setPageType(PageType type) {
        // PageType has only CAMERA and VIDEO, so this branch runs when the type stays the same.
        // The parsed list is still valid and only needs pruning and a redraw.
        if (isCameraPage(pageType) == isCameraPage(type)) {
            pageType = type;
            removeUnavailableItems();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            pageType = type;
            // Switching between camera and video changes which items isHiddenForDevice drops, so
            // the XML must be parsed again.
            reloadSettings();
        }
    }

    public boolean isCameraPage(PageType type) {
        return type == PageType.CAMERA;
    }

    private void initViews() {
        // Preferences must be ready before reloadSettings, because each SettingItem reads its
        // saved value from them while being parsed.
        preferences = getActivity().getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        settingItemsByKey = new HashMap<>();
        itemsWithoutKey = new ArrayList<>();
        items = new ArrayList<>();
        packageManager = rootView.getContext().getPackageManager();
        // The adapter starts on the empty items list; refreshItems later replaces its contents
        // with the loaded list.
        adapter = new FlexibleAdapter<>(items, getActivity());
        adapter.setAnimationEnabled(false)
                .setAutoScrollOnExpand(false);

        adapter.initialize();

        layoutManager = createLayoutManager();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lv_navigation);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        closeButton = (com.camera.base.ui.ScaleRelativeLayout) rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        com.cysavan.android.gpulumera.common.DisplayHelper helper =
                com.cysavan.android.gpulumera.common.DisplayHelper.getInstance(getContext());
        // On devices the helper marks for resizing, only the left and right padding are replaced
        // and the top and bottom are kept.
        if (helper.needsResize()) {
            int padding = (int) helper.getDimension(R.dimen.main_page_navigation_padding_lr);
            recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
        }

        // Loading is asynchronous, so the list stays empty until LoadSettingsTask's onPostExecute
        // calls refreshItems.
        reloadSettings();

        dummySoftkeyView = rootView.findViewById(R.id.dummy_softkey);
        // Spacer at the bottom sized to the stored soft-key height so the last rows are not
        // covered by on-screen navigation keys.
        DisplayHelper.setViewHeight(AppConfig.softKeyHeight, dummySoftkeyView);
    }

    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        switch (view.getId()) {
            case R.id.btn_close:
                dismissIfShown();
                break;
        }
    }

    /**
     * Single-column grid in which every row spans that one column, so it behaves like a vertical
     * list while keeping the grid manager's smooth scrolling.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager gridLayoutManager =
                new SmoothScrollGridLayoutManager(getActivity(), 1);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        gridLayoutManager.setAutoMeasureEnabled(false);
        return gridLayoutManager;
    }

    /**
     * Loads the slide-up animation and fixes it at 300 ms. The root view becomes visible only when
     * the animation actually starts.
     */
    private void showWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rootView.startAnimation(animation);
    }

    /**
     * Returns true when the page is pinned and stays open, or false after starting the animated
     * removal, so a caller can tell whether the dismiss happened.
     */
    public boolean dismissIfShown() {
        if (isPinned)
            return true;
        removeFragment();
        return false;
    }

    @Override
    public void removeFragment() {
        // Plays the 300 ms slide-down first and calls the base removal only in onAnimationEnd, so
        // the view is not detached mid-animation.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The outer class's super call is needed here because this override would
                // otherwise call itself again.
                SettingFragment.super.removeFragment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(animation);
    }

    @Override
    public void onDestroyView() {
        // Releases location tracking started by the isGeoTag toggle before the view goes away.
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }
        if (loadTask != null) {
            // cancel(false) does not interrupt a running parse, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so the results are not written into the fields
            // cleared below.
            loadTask.cancel(false);
            loadTask = null;
        }
        if (itemsWithoutKey != null) {
            itemsWithoutKey.clear();
            itemsWithoutKey = null;
        }
        if (settingItemsByKey != null) {
            settingItemsByKey.clear();
            settingItemsByKey = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (rootView != null) {
            ViewCleaner.clean(rootView);
        }
        ResourceReleaser.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.logCall();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.logCall();
        super.onPause();
    }

    /**
     * Empties the adapter and inserts the current items at position 0, which shows a freshly
     * loaded list in one step.
     */
    public void refreshItems() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code passed by requestLocationPermission
        if (requestCode == 9 && resultCode == -1) {
            // A result code of -1 is Activity.RESULT_OK. The waiting item gets the grant if one is
            // recorded; otherwise the isGeoTag row is looked up in the adapter and granted.
            if (pendingSettingItem != null) {
                pendingSettingItem.onPermissionGranted();
            } else {
                for (int n = 0; n < adapter.getCurrentItems().size(); n++) {
                    FlexibleItem item = adapter.getItem(n);
                    if (!(item instanceof SettingAdapter)) {
                        continue;
                    }
                    SettingItem setting = ((SettingAdapter) item).getItem();
                    if (setting != null && "isGeoTag".equals(setting.key)) {
                        setting.onPermissionGranted();
                        break;
                    }
                }
            }
        }
    }

    public void reloadSettings() {
        // Cancels any load still running so that an older parse cannot finish after the new one
        // and overwrite its list.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }

        loadTask = new LoadSettingsTask();
        loadTask.execute();
    }

    /**
     * Redraws only the first adapter row whose key matches. A null key or a missing adapter does
     * nothing.
     */
    public void refreshItemByKey(String key) {
        if (key != null && adapter != null) {
            for (int n = 0; n < adapter.getCurrentItems().size(); n++) {
                FlexibleItem item = adapter.getItem(n);
                if (!(item instanceof SettingAdapter)) {
                    continue;
                }
                SettingItem setting = ((SettingAdapter) item).getItem();
                if (setting != null && key.equals(setting.key)) {
                    setting.notifyChanged();
                    break;
                }
            }
        }
    }

    /**
     * Redraws every row of the save-path option group; the boolean result is not used here.
     */
    public void refreshSavePathItem() {
        refreshItemsForKey("imageSavePathVisible", 0, false);
    }

    /**
     * A null path resets to AppConfig.defaultSavePath. The value is saved under
     * "imageSavePathVisible" and both save-path rows are redrawn so the checked row and the
     * subtitle follow the new path.
     */
    public void setImageSavePath(String path) {
        if (path == null)
            imageSavePath = AppConfig.defaultSavePath;
        else
            imageSavePath = path;
        if (preferencesEditor != null) {
            preferencesEditor.putString("imageSavePathVisible", imageSavePath);
            preferencesEditor.apply();
        }
        refreshItemsForKey("imageSavePathVisible", -1, false);
    }

    /**
     * Notifies the flip row at its adapter position directly instead of through
     * SettingItem.notifyChanged.
     */
    public void refreshFlipItem(boolean force) {
        if (adapter != null && adapter.getCurrentItems() != null) {
            for (int n = 0; n < adapter.getCurrentItems().size(); n++) {
                FlexibleItem item = adapter.getItem(n);
                if (!(item instanceof SettingAdapter))
                    continue;
                SettingItem setting = ((SettingAdapter) item).getItem();
                if (setting != null && "isFlipLeft".equals(setting.key)) {
                    adapter.notifyItemChanged(n);
                    break;
                }
            }
        }
    }

    /**
     * Redraws every row in the key's option group and returns execute, or true when execute is
     * false and a row in the group has type equal to checkType. For example, execute false,
     * checkType 1 and group types {0, 1} return true, while checkType -1 returns false.
     */
    public boolean refreshItemsForKey(String key, int checkType, boolean execute) {
        boolean isSaveOriginalImage = execute;
        if (settingItemsByKey != null && settingItemsByKey.containsKey(key)) {
            ArrayList<SettingItem> list = settingItemsByKey.get(key);
            for (int n = 0; n < list.size(); n++) {
                int index = 0;
                // index is rebuilt for each row from the row's wrapper, so its initial 0 is never
                // used.
                if (list.get(n).type == checkType && !execute)
                    isSaveOriginalImage = true;
                index = adapter.getGlobalPositionOf(list.get(n).getItem());
                adapter.notifyItemChanged(index);
            }
        }
        return isSaveOriginalImage;
    }

    /**
     * Keeps only items that still miss a permission. requestMissingPermissions also narrows each
     * item's list to the permissions that are still missing.
     */
    public void removeUnavailableItems() {
        if (itemsWithoutKey != null) {
            Iterator<SettingItem> iterator = itemsWithoutKey.iterator();
            SettingItem item = null;
            while (iterator.hasNext()) {
                item = iterator.next();
                // Null entries are kept, as are items with permissions still missing; only items
                // whose permissions are now all granted are removed.
                if (item == null || item.requestMissingPermissions())
                    continue;
                iterator.remove();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionListener(OnPermissionRequestListener listener) {
        permissionListener = listener;
    }

    /**
     * A grant clears the waiting item's permissions and redraws it; a denial only redraws it, so
     * its row reflects the unchanged state. With no waiting item, nothing happens.
     */
    public void onPermissionResult(int requestCode, boolean granted) {
        Logger.logMessage("Alex onPerREsult "+granted);
        if (pendingSettingItem != null) {
            if (granted) {
                pendingSettingItem.onPermissionGranted();
            } else {
                refreshItemByKey(pendingSettingItem.key);
            }
        }
    }

    /**
     * Builds the list and indexes in its own fields so that the fragment's fields change only on
     * the main thread in onPostExecute, and a cancelled load leaves them untouched.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<FlexibleItem> items;
        private HashMap<String, ArrayList<SettingItem>> itemsByKey;
        private ArrayList<SettingItem> keylessItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so these collections exist before
            // doInBackground fills them.
            items = new ArrayList<>();
            itemsByKey = new HashMap<>();
            keylessItems = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadItems(params);
        }

        /**
         * Walks every event of the XML and turns each start tag into a SettingItem. Any exception
         * clears the whole result and sets it to null instead of keeping a partial list.
         */
        protected Void loadItems(Void... params) {
            try {
                XmlResourceParser parser = getResources().getXml(R.xml.setting);
                int eventType = parser.next();
                SettingItem item = null;
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    switch (eventType) {
                        // Every start tag, including the root element, becomes a SettingItem; tags
                        // other than "category" and "item" end up with a null wrapper and are
                        // skipped.
                        case XmlPullParser.START_TAG:
                            item = new SettingItem(parser);
                            if (item.getItem() != null) {
                               // The break leaves only the switch: a rejected item is never added,
                               // and parsing continues with the next event.
                               if(!isAllowed(item)) {break;}
                                items.add(item.getItem());
                                String key = null;
                                // Only option rows with a parsed value have a display key. For
                                // example, several "isPicQuality" items with values 0, 1 and 2 all
                                // share the one list under that key.
                                if ((key = item.getDisplayKey()) != null) {
                                    if (!itemsByKey.containsKey(key)) {
                                        itemsByKey.put(key, new ArrayList<SettingItem>());
                                    }
                                    itemsByKey.get(key).add(item);
                                } else if (item.getPermissions() != null) {
                                    keylessItems.add(item);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                items.add(new CopyrightItem("copyright"));
            } catch (Exception e) {
                e.printStackTrace();
                // Setting the list to null tells onLoaded that nothing was loaded.
                items.clear();
                items = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        /**
         * Clears the fragment's previous list, installs the task's list and both indexes, and then
         * pushes the list into the adapter. The task then drops its own reference so the list is
         * owned only by the fragment.
         */
        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            if (SettingFragment.this.items != null) {
                SettingFragment.this.items.clear();
                SettingFragment.this.items = null;
            }

            SettingFragment.this.items = items;
            settingItemsByKey = itemsByKey;
            itemsWithoutKey = keylessItems;
            refreshItems();
            items = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearItems();
        }

        @Override
        protected void onCancelled(Void result) {
            onCancelledWithResult(result);
        }

        protected void onCancelledWithResult(Void result) {
            super.onCancelled(result);
            clearItems();
        }

        /**
         * Clears the list before dropping it, which also empties the item collection if something
         * else still holds it.
         */
        private void clearItems() {
            if (items != null) {
                items.clear();
            }
            items = null;
        }

        /**
         * On devices that DeviceInfo reports as low-end, "isPicQuality" rows with value 0 or 1 are
         * left out; every other item is allowed.
         */
        private boolean isAllowed(SettingItem item) {
            if (DeviceInfo.isSamsungLowEnd() && item.getKey() != null && item.getKey().equals("isPicQuality")) {
                Logger.logMessage("Sam key : " + item.getKey() + " / " + item.isToggleType());
                if (item.isToggleType()) return false;
            }
            return true;
        }
    }

    /**
     * One parsed XML element, along with its saved value and the actions the row triggers. The
     * item field holds the row wrapper, or null when the element is hidden or is not a "category"
     * or "item" tag.
     */
    public class SettingItem {
        private FlexibleItem item;
        private String[] permissions = null;
        private String permissionMessage;
        private Drawable icon;
        private String title = "";
        private String subtitle = "";
        private String key = "";
        /**
         * Parsed "value" attribute, and -1 when it is missing or not a number. For option groups,
         * this number is compared with enum ordinals and stored as the chosen value.
         */
        private int type = -1;
        /**
         * Row kind from parseType: 1 option, 2 toggle, 3 button, 4 banner, -1 unknown. It defaults
         * to 1 until an "item" tag is parsed.
         */
        private int displayType = 1;
        private Boolean boolValue = null;
        private String stringValue = null;
        private Integer intValue = null;

        public SettingItem(XmlPullParser parser) {
            parse(parser);
        }

        /**
         * Title and key are read for every tag; the remaining attributes are read only for "item"
         * tags. The order matters, because later parsers use key and type.
         */
        public void parse(XmlPullParser parser) {
            title = parseTitle(parser);
            key = parseKey(parser);
            // A hidden element keeps item null, so loadItems skips it entirely.
            if (isHiddenForDevice(parser))
                item = null;
            else {
                switch (parser.getName()) {
                    case "category":
                        item = new SettingHeaderItem(title);
                        break;
                    case "item":
                        type = parseValue(parser);
                        subtitle = resolveUnsupportedMessage();
                        parseSavedValue(parser);
                        permissions = parsePermissions(parser);
                        icon = parseDrawable(parser);
                        displayType = parseType(parser);
                        item = new SettingAdapter(this);
                        break;
                }
            }
        }

        /**
         * The save-path row is hidden on API level 19, the PinkLady key is always hidden, and an
         * element whose "notsupport" value names the current page type, such as "video" on the
         * VIDEO page, is hidden.
         */
        private boolean isHiddenForDevice(XmlPullParser parser) {
            if (("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == 19) || "PinkLady".equalsIgnoreCase(key))
                return true;
            String notSupported = parseNotSupported(parser);
            return (notSupported != null && pageType.toString().equalsIgnoreCase(notSupported));
        }

        /**
         * Loads the saved value according to "savetype". A missing savetype gives an empty string,
         * which matches no case and leaves every value null.
         */
        private void parseSavedValue(XmlPullParser parser) {
            if (key == null)
                return;
            String valueType = parseSaveType(parser);
            switch (valueType) {
                case "boolean":
                    boolValue = preferences.getBoolean(key, parseDefaultBool(parser));
                    break;
                case "int":
                    // Only "isPicQuality" reads an int. If nothing is saved under it (the -1
                    // sentinel), "isPicQualityFromFirebase" is tried next, and then the XML
                    // default.
                    if ("isPicQuality".equals(key)) {
                        if (preferences.getInt(key, -1) == -1) {
                            int value = preferences.getInt("isPicQualityFromFirebase", -1);
                            if (value == -1)
                                intValue = preferences.getInt(key, parseDefaultInt(parser));
                            else
                                intValue = value;
                        } else {
                            intValue = preferences.getInt(key, parseDefaultInt(parser));
                        }
                    }
                    break;
                case "string":
                    // The save path also updates the static AppConfig.savePath. The default
                    // path is used as is; otherwise the separately stored "imageSavePath" entry is
                    // used.
                    if ("imageSavePathVisible".equals(key)) {
                        stringValue = preferences.getString(key, AppConfig.defaultSavePath);
                        imageSavePath = stringValue;
                        if (AppConfig.defaultSavePath.equals(imageSavePath)) {
                            AppConfig.savePath = AppConfig.defaultSavePath;
                        } else
                            AppConfig.savePath = preferences.getString("imageSavePath", AppConfig.defaultSavePath);
                    } else
                        stringValue = preferences.getString(key, parseDefaultString(parser));
                    break;
            }
        }

        /**
         * Returns the key only for option rows (displayType 1) with a parsed value, so that only
         * these are grouped for redraw in settingItemsByKey.
         */
        public String getDisplayKey() {
            return type != -1 && displayType == 1 ? key : null;
        }

        /**
         * True when the parsed value is 0 or 1, which is the check isAllowed uses to drop quality
         * rows.
         */
        public boolean isToggleType() {
            return type == 0 || type == 1;
        }

        /**
         * Reads the live AppConfig flag rather than the preference. "isSaveOrig" shows as on only
         * while auto-save is also on, and unknown keys log and report off.
         */
        public boolean isOn() {
            switch (key) {
                case "isFlipLeft":
                    return AppConfig.isFlipLeft;
                case "isGeoTag":
                    return AppConfig.isGeoTag;
                case "isAutoSave":
                    return AppConfig.IsAutoSave;
                case "isSaveOrig":
                    return AppConfig.IsSaveOrig && AppConfig.IsAutoSave;
                case "isConShot":
                    return AppConfig.IsConShot;
                default:
                    Logger.logTagged("QZ", "***** Unknown Setting item : " + key);
                    return false;
            }
        }

        /**
         * Rules that lock rows: save-original needs auto-save, auto-save is locked while
         * continuous shot is on, and continuous shot is locked when hasSoftKeys is set.
         */
        public boolean isDisabled() {
            if (key.equals("isSaveOrig") && !AppConfig.IsAutoSave)
                return true;
            if (key.equals("isAutoSave") && AppConfig.IsConShot)
                return true;
            if (key.equals("isConShot") && hasSoftKeys)
                return true;

            return false;
        }

        /**
         * Missing or non-numeric values are swallowed and give -1, which makes the row a
         * non-option for getDisplayKey.
         */
        private int parseValue(XmlPullParser parser) {
            int value = -1;
            try {
                value = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } catch (Exception e) {
            }
            return value;
        }

        @Nullable
        private String[] parsePermissions(XmlPullParser parser) {
            String[] permission = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> notAllowed = new ArrayList<>();
                try {
                    String permissionString = parser.getAttributeValue(null, "permission");
                    if (permissionString == null)
                        return null;
                    else if (permissionString.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                            Settings.canDrawOverlays(getContext()))
                        return null;
                    String[] permissionList = permissionString.split(";");
                    for (String items : permissionList) {
                        if (getActivity().checkSelfPermission(items) != PackageManager.PERMISSION_GRANTED)
                            notAllowed.add(items);
                    }
                } catch (Exception e) {
                    Logger.logTagged("QZ", "Exception : " + e.toString());
                    e.printStackTrace();
                }
                int size = notAllowed.size();
                if (size > 0)
                    permission = notAllowed.toArray(new String[notAllowed.size()]);
                if (permission != null) {
                    // The explanation text comes from a string resource named from the key, such
                    // as "setting_isgeotag_permission" for "isGeoTag"; it stays null if no such
                    // resource exists.
                    permissionMessage = resolveString("setting_" + key.toLowerCase() + "_permission");
                }
            }
            return permission;
        }

        /**
         * Rechecks the stored permission list and keeps only the permissions still missing. It
         * returns true while any are missing and sets permissions to null once all are granted.
         */
        public boolean requestMissingPermissions() {
            boolean missing = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArrayList<String> notAllowed = new ArrayList<>();
                if (permissions != null && permissions.length > 0) {
                    for (String items : permissions) {
                        if (getActivity().checkSelfPermission(items) != PackageManager.PERMISSION_GRANTED)
                            notAllowed.add(items);
                    }
                    int size = notAllowed.size();
                    String[] perms = null;
                    if (size > 0)
                        perms = notAllowed.toArray(new String[notAllowed.size()]);
                    if (perms != null) {
                        permissionMessage = resolveString("setting_" + key.toLowerCase() + "_permission");
                    }
                    missing = perms != null;
                    // Writing back the narrowed list means later requests ask only for what is
                    // still missing.
                    permissions = perms;
                }
            }
            return missing;
        }

        /**
         * Looks up the "drawable" attribute as a resource name in the app's package. A missing
         * name gives null, and a lookup failure is logged and also gives null.
         */
        private Drawable parseDrawable(XmlPullParser parser) {
            Drawable resImg = null;
            try {
                String name = parser.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();
                if (name != null) {
                    int id = getResources().getIdentifier(name, "drawable", packageName);
                    resImg = getResources().getDrawable(id);
                }
            } catch (Exception e) {
                Logger.logTagged("QZ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return resImg;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Maps a missing attribute or a read failure to an empty string so that the switch in
         * parseSavedValue can run without a null check.
         */
        private String parseSaveType(XmlPullParser parser) {
            String saveType;
            try {
                saveType = parser.getAttributeValue(null, "savetype");
            } catch (Exception e) {
                Logger.logTagged("QZ", "Exception : " + e.toString());
                e.printStackTrace();
                saveType = "";
            }
            return saveType == null ? "" : saveType;
        }

        /**
         * Null means the item is shown on both page types.
         */
        private String parseNotSupported(XmlPullParser parser) {
            String saveType;
            try {
                saveType = parser.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
                saveType = null;
            }
            return saveType;
        }

        private String parseKey(XmlPullParser parser) {
            try {
                return parser.getAttributeValue(null, "key");
            } catch (Exception e) {
                Logger.logTagged("QZ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The flip toggle ignores the XML and defaults to AppConfig.FlipLeftDefault. Otherwise
         * only the exact text "true" gives true, and a missing attribute falls to false through
         * the catch.
         */
        private boolean parseDefaultBool(XmlPullParser parser) {
            try {
                if (key.equals("isFlipLeft")) {
                    return (AppConfig.FlipLeftDefault) ? true : false;
                }
                String value = parser.getAttributeValue(null, "defaultvalue");
                return value.equals("true");
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Returns -1 when the default is missing or not a number, which is the same value used as
         * the "nothing saved" sentinel.
         */
        private int parseDefaultInt(XmlPullParser parser) {
            try {
                return Integer.parseInt(parser.getAttributeValue(null, "defaultvalue"));
            } catch (Exception e) {
                Logger.logTagged("QZ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return -1;
        }

        private String parseDefaultString(XmlPullParser parser) {
            try {
                return parser.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                Logger.logTagged("QZ", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Gives the quality row with value 2 an "unsupported device" subtitle on devices reported
         * as low-end, since rows with values 0 and 1 are dropped there.
         */
        private String resolveUnsupportedMessage() {
            String result = null;
            if (DeviceInfo.isSamsungLowEnd() && key != null && key.equals("isPicQuality") && type == 2) {
                result = resolveString("setting_unsupported_device");
            }
            return result;
        }

        /**
         * Unknown type names map to -1. A missing attribute throws when switched on, and the catch
         * in loadItems then abandons the whole load.
         */
        private int parseType(XmlPullParser parser) {

            switch (parser.getAttributeValue(null, "type")) {
                case "option":
                    return 1;
                case "toggle":
                    return 2;
                case "button":
                    return 3;
                case "banner":
                    return 4;
                default:
                    return -1;
            }
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getDisplayType() {
            return displayType;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        /**
         * The custom save-path row (value 1) shows the chosen path as its subtitle while it is
         * checked; every other row shows its parsed subtitle.
         */
        public String getSubtitle() {
            if ("imageSavePathVisible".equals(key) && type == 1) {
                boolean check = isChecked();
                if (check)
                    return imageSavePath;
            }
            return subtitle;
        }

        public FlexibleItem getItem() {
            return item;
        }

        /**
         * The normal-quality title gets " - " and the mute-mode string appended, when that string
         * resolves.
         */
        private String parseTitle(XmlPullParser parser) {
            String title = parser.getAttributeValue(null, "string");
            if (title != null && title.equals("setting_pic_quality_normal")) {
                String sound = resolveString("setting_mute_mode");
                return resolveString(title) + (sound != null ? " - " + sound : "");
            }
            return resolveString(title);
        }

        /**
         * Resolves a string resource by name at run time. A null name or a lookup failure gives
         * null, and failures are logged.
         */
        private String resolveString(String string) {
            String ret = null;
            if (string != null) {
                try {
                    int id = getResources().getIdentifier(string, "string", getContext().getApplicationContext().getPackageName());
                    ret = getString(id);
                } catch (Exception e) {
                    Logger.logTagged("QZ", "Exception : " + e.toString());
                    e.printStackTrace();
                }
            }
            return ret;
        }

        /**
         * Option rows are checked when their value equals the ordinal of the current AppConfig
         * choice. For example, value 1 is checked when the quality enum's second constant is
         * active.
         */
        public boolean isChecked() {
            if (key == null)
                return false;
            switch (key) {
                case "isPicQuality":
                    return AppConfig.quality.ordinal() == type;
                case "isStartPage":
                    return AppConfig.CurrentStartPage.ordinal() == type;
                case "imageSavePathVisible":
                    // The save path has two rows: value 0 is checked for the default path, value 1
                    // for any other path.
                    boolean isDefault = (imageSavePath != null && imageSavePath.equals(AppConfig.defaultSavePath)) ? true : false;
                    if (type == 1) {
                        return isDefault ? false : true;
                    }
                    return isDefault;
                default:
                    return false;
            }
        }

        /**
         * Only button (3) and banner (4) rows have an action; option and toggle rows do nothing
         * here.
         */
        public void runAction() {
            switch (displayType) {
                case 3:
                    runButtonAction();
                    break;
                case 4:
                    openMarket();
                    break;
            }
        }

        public void openMarket() {
            String pkg = null;
            if (key == null || pkg == null)
                return;

            Intent marketIntent = null;
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which moves control to the store-page branch.
                packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);

                // if installed, launch it
                marketIntent = packageManager.getLaunchIntentForPackage(pkg);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(marketIntent);
            } catch (PackageManager.NameNotFoundException e) {

                // if not installed, open its market page
                String uriString = "market://details?id=" + pkg;
                marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                startActivity(marketIntent);
            }
        }

        /**
         * Applies an option choice for quality, start page or save path. A refresh of the key's
         * group runs only when the choice actually changed something, and the result of
         * refreshItemsForKey replaces ret.
         */
        public boolean applyChange(boolean ret) {
            boolean apply = false;
            Logger.logTagged("QZ", title + " : " + type + " / " + ret);
            if (key != null && (settingItemsByKey != null)) {
                switch (key) {
                    case "isPicQuality":
                        // Falls back to HIGH if the value matches none of the three ordinals.
                        AppConfig.QualityLevel quality = AppConfig.QualityLevel.HIGH;
                        if (AppConfig.QualityLevel.HIGH.ordinal() == type) {
                            quality = AppConfig.QualityLevel.HIGH;
                        } else if (AppConfig.QualityLevel.MEDIUM.ordinal() == type) {
                            quality = AppConfig.QualityLevel.MEDIUM;
                        } else if (AppConfig.QualityLevel.NORMAL.ordinal() == type) {
                            quality = AppConfig.QualityLevel.NORMAL;
                        }

                        // apply is true only when the level differs from the current one, so
                        // picking the checked row again saves the value but skips the redraw and
                        // the listener.
                        apply = AppConfig.quality == quality ? false : true;
                        AppConfig.quality = quality;
                        preferencesEditor.putInt(key, type);
                        preferencesEditor.apply();

                        // The listener runs only on a real change to a level other than NORMAL.
                        if (settingChangedListener != null && apply && quality != AppConfig.QualityLevel.NORMAL)
                            settingChangedListener.onSettingChanged();
                        break;
                    case "isStartPage":
                        AppConfig.StartPage startPage = AppConfig.StartPage.START_PAGE_MAIN;
                        if (AppConfig.StartPage.START_PAGE_MAIN.ordinal() == type) {
                            startPage = AppConfig.StartPage.START_PAGE_MAIN;
                        } else if (AppConfig.StartPage.BEAUTY_CAMERA_FRONT.ordinal() == type) {
                            startPage = AppConfig.StartPage.BEAUTY_CAMERA_FRONT;
                        } else if (AppConfig.StartPage.FILTER_CAMERA_BACK.ordinal() == type) {
                            startPage = AppConfig.StartPage.FILTER_CAMERA_BACK;
                        }

                        // The comparison uses the raw value, so a value matching no start page
                        // still counts as a change while the fallback START_PAGE_MAIN is stored.
                        apply = AppConfig.CurrentStartPage.ordinal() == type ? false : true;
                        AppConfig.CurrentStartPage = startPage;
                        preferencesEditor.putInt(key, type);
                        preferencesEditor.apply();
                        break;
                    case "imageSavePathVisible":

                        if (getActivity() == null || !(getActivity() instanceof BaseActivity))
                            break;
                        // execute records whether a custom path was in use before this choice.
                        boolean execute = imageSavePath != null && !imageSavePath.equals(AppConfig.defaultSavePath) ? true : false;
                        // Choosing the default path saves it under both keys and redraws only when
                        // a custom path was active before.
                        if (type == 0) {
                            imageSavePath = AppConfig.defaultSavePath;
                            AppConfig.savePath = imageSavePath;
                            preferencesEditor.putString("imageSavePathVisible", imageSavePath);
                            preferencesEditor.putString("imageSavePath", imageSavePath);
                            preferencesEditor.apply();
                            apply = execute;
                        } else {
                            // For the custom row, the redraw runs only when the default path was
                            // active before. The activity's path picker then reports back, which
                            // is expected to arrive through setImageSavePath.
                            apply = execute ? false : true;
                            ((CameraBaseActivity) getActivity()).chooseSavePath();
                        }
                        break;
                }
                // Redraws every row of the group so that the previously checked radio row updates
                // as well.
                if (apply)
                    ret = refreshItemsForKey(key, type, ret);
            }
            return ret;
        }

        /**
         * Button rows are dispatched by key to rating, sharing or feedback; other keys do nothing.
         */
        public void runButtonAction() {
            switch (key) {
                case "give":
                    openRateApp();
                    break;
                case "tell":
                    shareApp();
                    break;
                case "email_to":
                    sendFeedbackEmail();
                    break;
            }
        }

        /**
         * Asks the host for the stored missing permissions with code 9. The item is recorded as
         * pending only when a listener exists to make the request.
         */
        public void requestLocationPermission() {
            if (permissionListener != null) {
                permissionListener.onPermissionsRequested(permissions, 9);
                pendingSettingItem = this;
            }
        }

        /**
         * Applies a toggle and stores it under the item's key, except for unknown keys. The return
         * value tells the caller to accept the new switch state. For isGeoTag with location turned
         * off, apply stays false: the value is saved as requested, but AppConfig.isGeoTag stays
         * false until the location settings flow finishes.
         */
        public boolean setValue(boolean ret) {
            boolean apply = false;
            boolean save = true;
            switch (key) {
                case "isConShot":
                    // Turning continuous shot on also forces auto-save on and saves it, then
                    // redraws the dependent rows so their disabled state follows.
                    AppConfig.IsConShot = ret;
                    if (AppConfig.IsConShot) {
                        AppConfig.IsAutoSave = true;
                        preferencesEditor.putBoolean("isAutoSave", true);
                    }
                    refreshItemByKey("isAutoSave");
                    refreshItemByKey("isSaveOrig");
                    apply = true;
                    break;
                case "isAutoSave":
                    AppConfig.IsAutoSave = ret;
                    // Turning auto-save off also clears save-original, which isDisabled and isOn
                    // depend on.
                    if (!AppConfig.IsAutoSave) {
                        AppConfig.IsSaveOrig = false;
                    }
                    refreshItemByKey("isSaveOrig");
                    apply = true;
                    break;
               case "isSaveOrig":
                    AppConfig.IsSaveOrig = ret;
                    apply = true;
                    break;
                case "isFlipLeft":
                    AppConfig.isFlipLeft = ret;
                    apply = true;
                    break;
                case "isGeoTag":
                    // While permissions are missing, turning the toggle on asks for them and does
                    // not set IsGeoTag yet.
                    if (ret && getPermissions() != null) {
                        requestLocationPermission();
                        apply = true;
                    } else if (ret) {
                        // With the network provider enabled, the tag turns on at once. Otherwise a
                        // LocationService is started to check the location settings, and this item
                        // waits as pending.
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            AppConfig.isGeoTag = ret;
                            apply = true;
                        } else {
                            pendingSettingItem = this;
                            AppConfig.isGeoTag = false;
                            if (locationService != null) {
                                // Any previous LocationService is destroyed first so that only one
                                // check runs at a time.
                                locationService.destory();
                            }
                            locationService = new LocationService(SettingFragment.this.getActivity());
                            locationService.init();
                            locationService.checkLocationSettings();
                        }
                    } else {
                        AppConfig.isGeoTag = ret;
                        apply = true;
                    }
                    break;
                default:
                    // Unknown keys are accepted but not saved.
                    Logger.logTagged("QZ", "***** Unknown Setting item : " + key);
                    apply = true;
                    save = false;
                    break;
            }
            // The requested value is saved for every known key, even when the live flag stays off
            // while a permission or location check is pending.
            if (save) {
                preferencesEditor.putBoolean(key, ret);
                preferencesEditor.apply();
            }
            return apply;
        }

        /**
         * Finds the row's current adapter position from its wrapper and redraws that one row.
         */
        public void notifyChanged() {
            if (adapter != null) {
                int order = adapter.getGlobalPositionOf(item);
                adapter.notifyItemChanged(order);
            }
        }

        /**
         * Clearing permissions makes later setValue calls on isGeoTag skip the permission request
         * path.
         */
        public void onPermissionGranted() {
            permissions = null;
            notifyChanged();
        }

        /**
         * Builds a feedback mail whose body is a bracketed line with the app name, device model,
         * app version, brand and SDK level. If the package lookup fails, the body is left null.
         */
        private void sendFeedbackEmail() {
            String model = null;
            try {
                model = "[" + getString(R.string.app_name) + " / " + Build.MODEL + " / " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " / " + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] \n";
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            final Intent email = new Intent(android.content.Intent.ACTION_SEND);
            // by putting a string array inside EXTRA_EMAIL, we get a default list of emails
            email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mailbox.example"});
            email.putExtra(android.content.Intent.EXTRA_TEXT, model);
            String subject = "";
            if (!subject.equals("")) {
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            // The "message/rfc822" type limits the chooser to apps that handle mail messages.
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, getString(R.string.plese_select_mailback)));
        }

        /**
         * Opens the market: page for this app's own package.
         */
        private void openRateApp() {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(i);
        }

        /**
         * Shares plain text that holds the app name and the store page address for this app's
         * package.
         */
        private void shareApp() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "[" + getString(R.string.app_name) + "]" +
                    "\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    /**
     * Fixed last row of the list, shown but not selectable or enabled. Its key lets the adapter
     * match it across reloads.
     */
    private class CopyrightItem extends FlexibleItem implements IHeader {

        private String key = null;

        public CopyrightItem(String key) {
            setHidden(false);
            setSelectable(false);
            setEnabled(false);
            this.key = key;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        public CopyrightViewHolder newHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
        }

        public void bindHolder(FlexibleAdapter adapter, CopyrightViewHolder holder, int position, List payloads) {

        }

        @Override
        public void bindView(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bindHolder(adapter, (CopyrightViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return newHolder(adapter, inflater, parent);
        }

        public class CopyrightViewHolder extends FlexibleViewHolder {


            private TextView copyrightView;

            public CopyrightViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                copyrightView = (TextView) view.findViewById(R.id.tv_copyright);
                com.cysavan.android.gpulumera.common.DisplayHelper helper =
                        com.cysavan.android.gpulumera.common.DisplayHelper.getInstance(view.getContext());
                helper.applyFont(AppFonts.DEFAULT, R.dimen.main_page_navigation_copyright_font_size,
                        new TextView[]{copyrightView});
                if (helper.needsResize()) {
                    RelativeLayout headerView =
                            (RelativeLayout) view.findViewById(R.id.ly_navigation_header);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
                    marginParams.topMargin = (int) helper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                    marginParams.height = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_height);
                    headerView.setLayoutParams(marginParams);

                    // Reads the layout params again after the first set so the right margin is
                    // added on top of the top margin and height already applied.
                    ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
                    marginParams2.rightMargin = (int) helper.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    headerView.setLayoutParams(marginParams2);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            return (o != null && o instanceof CopyrightItem &&
                    ((CopyrightItem) o).key != null &&
                    ((CopyrightItem) o).key.equals(key));
        }
    }
}
