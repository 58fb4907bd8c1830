/*
 * Adapts the library filter manager to this app's filter list: reload reads the asset filter.json,
 * parseFilters turns each JSON entry into a FilterVo in category 0, and restoreSelection picks the
 * saved or default filter. createFilter builds a vignette effect for the chosen filter, using a
 * mask bitmap from the raw resource named after its id. The static lock and instance2 are shared
 * with subclasses, which keep their singleton there. The move methods wrap the base moveNext and
 * movePrevious with marking, switching and listener notification.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.filter.FilterParams;
import com.camera.android.filter.cache.ItemManager.MoveResult;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.util.RotationHelper;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterManager extends com.camera.android.filter.manager.FilterManager {
    /**
     * Shared with subclasses; BeautyFilterManager.getInstance creates its single instance under
     * this lock and stores it in instance2.
     */
    protected static final Object lock = new Object();
    protected static FilterManager instance2;
    protected boolean square = false;
    protected FilterContract.FilterSource source;

    @Override
    public boolean hasFavorites() {
        return true;
    }

    protected FilterManager(final Context context) {
        super(context);
        setFlags(true, true);
    }

    @Override
    protected void restoreSelection() {
        // Restores under the given key with "wedding_01" as fallback id in category 0, then
        // selects that category and its item, and only after that sets the state to START.
        restoreFilter("lastBeautyFilterNameClassic", "wedding_01",0);
        selectKey(0);
        selectItem(getSelectedItem());
        setState(FilterState.START);
    }

    @Override
    protected void reload() {
        // Without a query service nothing is read and no filters are added.
        if (getQueryService() == null) {
            return;
        }
        try {
            final Context context = getContext();
            final String assetContent = RotationHelper.readAsset(context, "filter.json");

            // The asset must hold one JSON array; a JSONException here is logged and adds nothing,
            // while errors inside single entries are handled in parseFilters.
            final JSONArray jsonArray = new JSONArray(assetContent);
            parseFilters(jsonArray, 0);

        } catch (JSONException e) {
            Logger.log("TG", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rounds an intensity up to a step: 0..5 gives 0, and 6..100 rounds up to the next multiple of
     * ten (7 gives 10, 41 gives 50). Negative values and values above 100 are returned unchanged.
     */
    @Override
    public int snapIntensity(int intensity) {
        // Upper bounds are inclusive: 10 stays 10 and 11 gives 20; the 0..5 band means a small
        // nonzero value such as 3 snaps down to 0.
        if (intensity >= 0 && intensity <= 5) {
            intensity = 0;
        } else if (intensity > 5 && intensity <= 10) {
            intensity = 10;
        } else if (intensity > 10 && intensity <= 20) {
            intensity = 20;
        } else if (intensity > 20 && intensity <= 30) {
            intensity = 30;
        } else if (intensity > 30 && intensity <= 40) {
            intensity = 40;
        } else if (intensity > 40 && intensity <= 50) {
            intensity = 50;
        } else if (intensity > 50 && intensity <= 60) {
            intensity = 60;
        } else if (intensity > 60 && intensity <= 70) {
            intensity = 70;
        } else if (intensity > 70 && intensity <= 80) {
            intensity = 80;
        } else if (intensity > 80 && intensity <= 90) {
            intensity = 90;
        } else if (intensity > 90 && intensity <= 100) {
            intensity = 100;
        }
        return intensity;
    }

    @Override
    protected EffectFilter createFilter(final FilterParams params, final FilterVo filterVo, final boolean preview) {
        // A null filter gives no effect filter.
        if (filterVo != null) {
            final String maskName = filterVo.getId();

            // The "original" id, in any letter case, gets the vignette with no mask.
            if (maskName != null && maskName.equalsIgnoreCase("original")) {
                return com.camera.android.engine.filter.FilterManager.getInstance().setupVignetteFilter(
                        this.getContext(), params, preview, null);
            } else {
                // The raw mask name comes from the id with spaces as underscores, lowercased:
                // "Wedding 01" gives "wedding_01".
                final int fileId = this.getResources().getIdentifier(maskName.replace(" ", "_").toLowerCase(),
                        "raw", this.getContext().getPackageName());
                final Bitmap mask = com.camera.android.engine.filter.FilterManager.getInstance()
                        .loadFilterFromResource(getResources(), fileId);

                return com.camera.android.engine.filter.FilterManager.getInstance().setupVignetteFilter(
                        this.getContext(), params, preview, mask);
            }
        }
        return null;
    }

    /**
     * Adds one FilterVo per array entry to the given category, in array order. Each entry needs
     * "id" and "color"; "strength" and "isEnablePreviewFilter" are optional. The first failing
     * entry, such as one without an id or with a colour Color.parseColor rejects, ends the loop
     * and keeps the entries added before it.
     */
    protected void parseFilters(final JSONArray array, final int position) {
        try {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject filterItems = (JSONObject) array.get(i);
                final String id = filterItems.getString("id");
                final String color = filterItems.getString("color");
                // Thumbnail name, e.g. "Wedding 01" gives "thumb_wedding_01"; an id with no
                // matching drawable gets 0 from getIdentifier and falls back to zoo_original.
                final String id2 = "thumb_" + id.toLowerCase().replace(" ", "_");
                final int thumbId = getResources().getIdentifier(id2, "drawable", this.getContext().getPackageName());
                int tmpStrength = -1;
                if (!filterItems.isNull("strength")) {
                    final String key = "beauty_" + position + "_" + id;
                    final int defaultStrength = filterItems.getInt("strength");
                    // The stored per-category value under "beauty_<position>_<id>" wins over the
                    // JSON default.
                    tmpStrength = this.getPreferences().getInt(key, defaultStrength);
                }
                boolean isEnablePreviewFilter = true;
                if (!filterItems.isNull("isEnablePreviewFilter")) {
                    isEnablePreviewFilter = filterItems.getBoolean("isEnablePreviewFilter");
                }
                final String name = id.replace("WD", "WD");
                final FilterVo filterVo = new FilterVo();
                filterVo.setName(name);
                filterVo.setId(id);
                filterVo.setColor(Color.parseColor(color));
                filterVo.setCategory(position);
                filterVo.setIconRes((thumbId != 0) ? thumbId : R.drawable.zoo_original);
                // No strength in the JSON leaves -1, and such an item is only marked enabled.
                if (tmpStrength == -1) {
                    filterVo.setEnabled(true);
                } else {
                    filterVo.setStrength(tmpStrength);
                }
                // A missing isEnablePreviewFilter counts as true.
                filterVo.setSkippable(isEnablePreviewFilter);
                this.addItem(position, filterVo);
            }
        } catch (Exception e) {
            Logger.log("TG", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    public void setPreviewEnabled(final boolean selected) {
        super.previewEnabled = selected;
    }

    @NonNull
    @Override
    public MoveResult moveToNextFilter(final boolean smooth) {
        // The new index is read after moveNext and before switchFilter; getPreviousIndex supplies
        // the index left behind, and true marks a forward move for the listeners.
        this.markSwitching();
        MoveResult action = super.moveNext();
        int position = this.getSelectedIndex();
        this.switchFilter(false, smooth);
        notifyFilterListeners(action, getPreviousIndex(), position, true);
        return action;
    }

    @NonNull
    @Override
    public MoveResult moveToPreviousFilter(final boolean smooth) {
        this.markSwitching();
        // Same steps as moveToNextFilter, with false passed to the listeners for a backward move.
        MoveResult action = super.movePrevious();
        int position = this.getSelectedIndex();
        this.switchFilter(false, smooth);
        notifyFilterListeners(action, getPreviousIndex(), position, false);
        return action;
    }

    public void setFilterSource(final FilterContract.FilterSource source) {
        this.source = source;
    }

    public void setCameraMode(final boolean is) {
        Logger.e("robin isSquare : " + is);
        this.square = is;
    }
}
