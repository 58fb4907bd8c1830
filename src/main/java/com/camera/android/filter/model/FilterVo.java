/*
 * Describes a filter item whose shader image comes from a file path or from a named raw resource;
 * each shader setter clears the other source. loadBitmap opens whichever source is set and passes
 * the stream to the engine's FilterManager, which decodes a Bitmap. It returns null if opening or
 * reading fails. toJson and fromJson carry the fields to and from a JSONObject, and setCategory
 * also picks a prefix string from the category.
 */
package com.camera.android.filter.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.camera.android.engine.filter.FilterManager;
import com.camera.android.filter.cache.ContentCache;
import com.camera.base.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterVo extends AbstractFilterItem {
    private int strength = 100;
    private int color;
    private boolean enabled = false;
    private String shaderFile;

    /**
     * -1 is the default, and fromJson keeps it when skipcount is missing or null.
     */
    private int skipCount = -1;
    private boolean sync = false;//this filter will be sync;
    private boolean skippable = true;
    /**
     * Starts as an empty string rather than null, so a fresh item takes the raw-resource branch in
     * loadBitmap and writes shaderRes in toJson until setShaderFile is called.
     */
    private String shaderRes = "";
    private int iconRes;
    private String shaderKey;

    private String prefix;

    /**
     * Set to true only after fromJson has read every required key without a JSONException.
     */
    private boolean parsed = false;


    /**
     * Checks for exactly the tag that getType returns. The comparison is case-sensitive, and null
     * gives false.
     */
    public static boolean isFilterVoType(String type) {
        return "filter_vo".equals(type);
    }

    @Override
    public String getType() {
        return "filter_vo";
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShaderKey(String shaderKey) {
        this.shaderKey = shaderKey;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setShaderFile(String shaderFile) {
        this.shaderRes = null;
        this.shaderFile = shaderFile;
    }

    public void setShaderRes(String res) {
        this.shaderFile = null;
        this.shaderRes = res;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    /**
     * Category 2 maps to "u_", 0 to "c_", -1 to "p_", and any other value to an empty prefix.
     * fromJson goes through this setter, so parsed items get their prefix as well.
     */
    @Override
    public void setCategory(int category) {
        super.setCategory(category);

        switch (category) {
            case 2:
                prefix = "u_";
                break;
            case 0:
                prefix = "c_";
                break;
            case -1:
                prefix = "p_";
                break;
            default:
                prefix = "";
                break;
        }
    }


    /**
     * Opens the file when a shader path is set; otherwise opens the raw resource whose id the
     * cache resolves from the resource name. An open error is logged and leaves the stream null,
     * so the method returns null. An IOException during decoding also gives null.
     */
    public Bitmap loadBitmap(Resources resources, ContentCache cache) {
        InputStream stream = null;

        Bitmap bitmap = null;

        if (shaderFile != null) {
            File file = new File(shaderFile);

            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Logger.log("Jack", "Open File Error : " + e.toString());
                e.printStackTrace();
            }
        } else if (shaderRes != null) {
            try {
                stream = resources.openRawResource(cache.getRawResourceId(shaderRes));
            } catch (Exception e) {
                Logger.log("Jack", "Open Raw Error : " + e.toString());
                e.printStackTrace();
            }
        }

        if (stream != null) {
            try {
                Bitmap loaded = FilterManager.getInstance().loadFilterFromStream(stream);
                // The stream is closed after a successful load, and again in finally so that it is
                // also closed when loading throws.
                stream.close();
                bitmap = loaded;
            } catch (FileNotFoundException e) {
                Logger.log("Jack", "FileNotFoundException : " + e.toString());
            } catch (java.io.IOException e) {
                Logger.log("Jack", "IOException : " + e.toString());
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.log("Jack", "IOException : " + e.toString());
                }
            }
        }

        return bitmap;
    }

    /**
     * Writes exactly one of shaderRes or shader, matching the has("shaderRes") check in fromJson.
     */
    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.getId());
            json.put("name", this.getName());
            json.put("category", this.getCategory());
            json.put("strength", this.getStrength());
            json.put("skipcount", this.getSkipCount());
            json.put("sync", this.isSync());
            if (shaderRes != null) {
                json.put("shaderRes", shaderRes);
            } else {
                json.put("shader", shaderFile);
            }
            json.put("color", this.getColor());
        } catch (JSONException e) {
            Logger.log("HJ", "Exception : " + e.toString());
            e.printStackTrace();
            json = null;
        }

        return json.toString();
    }

    /**
     * Fills this instance in place and returns it, or returns null on a JSONException; fields set
     * before the failing key keep their new values. id, category, strength, sync, color and one
     * shader key are required. name falls back to the id when it is missing or unreadable, and
     * skipcount is optional.
     */
    public FilterVo fromJson(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            this.setId(jsonObject.getString("id"));
            try {
                if (!jsonObject.has("name")) {
                    this.setName(getId());
                } else {
                    this.setName(jsonObject.getString("name"));
                }
            } catch (Exception ex) {
                this.setName(getId());
            }
            this.setCategory(jsonObject.getInt("category"));

            this.setStrength(jsonObject.getInt("strength"));
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // keeps the current skip count.
            if (!jsonObject.isNull("skipcount")) {
                this.setSkipCount(jsonObject.getInt("skipcount"));
            }
            this.setSync(jsonObject.getBoolean("sync"));

            // Mirrors toJson: a shaderRes key selects the resource source; otherwise the shader
            // key must hold a file path.
            if (jsonObject.has("shaderRes")) {
                this.setShaderRes(jsonObject.getString("shaderRes"));
            } else {
                this.setShaderFile(jsonObject.getString("shader"));
            }

            this.setColor(jsonObject.getInt("color"));

            parsed = true;

        } catch (JSONException e) {
            Logger.log("HJ", "Exception : " + e.toString());
            e.printStackTrace();
            return null;
        }

        return this;
    }
}
