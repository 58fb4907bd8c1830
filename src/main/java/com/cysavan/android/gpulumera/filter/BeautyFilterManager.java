/*
 * Provides the singleton filter manager for beauty filters on top of FilterManager, keeping its
 * one instance in the static instance2 field and lock that the base class declares. The three
 * public wrappers pass straight to the base selectKey, selectItem and getCurrent calls. Its JSON
 * parsing matches the base version except that each filter's icon is looked up under a "thumb2_"
 * name instead of "thumb_".
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.graphics.Color;

import com.camera.android.filter.model.FilterVo;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyFilterManager extends FilterManager {

    private BeautyFilterManager(Context context) {
        super(context);
    }

    /**
     * Double-checked creation under the shared lock. A null context on the first call creates
     * nothing and returns null; a later call with a context then creates the instance.
     */
    public static BeautyFilterManager getInstance(Context context) {
        if (instance2 == null) {
            synchronized (lock) {
                if (instance2 == null && context != null) {
                    instance2 = new BeautyFilterManager(context);
                }
            }
        }
        return (BeautyFilterManager) instance2;
    }

    public static void init(final Context context) {
    }

    public void setFilterIndex(Integer category) {
        selectKey(category);
    }

    public boolean selectFilter(FilterVo filter) {
        return selectItem(filter);
    }

    public FilterVo getCurrentFilter() {
        return getCurrent();
    }

    @Override
    protected void parseFilters(final JSONArray array, final int position) {
        try {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject filterItems = (JSONObject) array.get(i);
                final String id = filterItems.getString("id");
                final String color = filterItems.getString("color");
                // Builds the thumbnail resource name, e.g. id "Wedding 01" gives
                // "thumb2_wedding_01"; getIdentifier returns 0 when no such drawable exists, and
                // then the zoo_original icon is used.
                final String id2 = "thumb2_" + id.toLowerCase().replace(" ", "_");
                final int thumbId = getResources().getIdentifier(id2, "drawable", this.getContext().getPackageName());
                int tmpStrength = -1;
                if (!filterItems.isNull("strength")) {
                    // A strength saved under "beauty_<category>_<id>", e.g. "beauty_0_wedding_01",
                    // overrides the JSON default.
                    final String key = "beauty_" + position + "_" + id;
                    final int defaultStrength = filterItems.getInt("strength");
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
                // -1 means the entry had no strength, so it is only marked enabled and its
                // strength is left unset.
                if (tmpStrength == -1) {
                    filterVo.setEnabled(true);
                } else {
                    filterVo.setStrength(tmpStrength);
                }
                filterVo.setSkippable(isEnablePreviewFilter);
                this.addItem(position, filterVo);
            }
        } catch (Exception e) {
            Logger.log("TG", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }
}
