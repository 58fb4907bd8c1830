/*
 * Keeps filter entries and file references for an ItemManager in a private SharedPreferences store
 * named local_content, with the files themselves under a local_data folder in the app's files
 * directory. The constructor prepares the folder and loads straight away. Entries are rebuilt
 * through the manager's createItem from stored type and data pairs, and file names are kept only
 * when the file exists and is non-empty. save writes both maps back as JSON arrays of one-key
 * objects. Their keys are prefixed with the manager's isSyncable() string, so each manager keeps
 * its own lists.
 */
package com.camera.android.filter.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.camera.android.filter.model.BaseFilterVo;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentCache {

    private ItemManager manager;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private File directory;

    /**
     * Entries by id, in load order; getEntry serves the manager's purchased list from here.
     */
    private LinkedHashMap<String, BaseFilterVo> entries;
    /**
     * Keys mapped to files inside the directory; only the file name is persisted.
     */
    private HashMap<String, File> files;

    public ContentCache(ItemManager manager) {
        Context context = manager.getContext();
        this.manager = manager;
        this.entries = new LinkedHashMap<>();
        this.files = new HashMap<>();
        this.preferences = context.getSharedPreferences("local_content", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
        directory = new File(context.getFilesDir(), "local_data/");
        // If mkdir fails the directory becomes null, and fileFor then returns null for every name,
        // so loadFiles keeps no files.
        if (directory != null && !directory.exists()) {
            if (!directory.mkdir())
                directory = null;
        }
        // Runs in the constructor, so the manager must already answer getContext, isSyncable and
        // createItem here.
        load();
    }

    private void load() {
        loadEntries();
        loadFiles();
    }

    public void save() {
        saveEntries();
        saveFiles();
    }

    private void loadFiles() {
        try {
            // Expects text such as [{"k":"name.png"}] and reads only the first key of each object;
            // a parse error ends the loop but keeps what was already loaded.
            JSONArray array = new JSONArray(preferences.getString(filesKey(), "[]"));
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    String key = String.valueOf(object.keys().next());
                    File file = fileFor(object.getString(key));
                    if (isUsableFile(file))
                        files.put(key, file);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private void loadEntries() {
        try {
            JSONArray array = new JSONArray(preferences.getString(entriesKey(), "[]"));
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    String key = String.valueOf(object.keys().next());
                    // The stored value is read as text and parsed again; objects lacking type or
                    // data are skipped.
                    String json = object.getString(key);
                    JSONObject item = new JSONObject(json);
                    if (item.has("type") && item.has("data")) {
                        BaseFilterVo baseFilter = manager.createItem(item.getString("type"), item.getString("data"));
                        this.entries.put(key, baseFilter);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private void saveFiles() {
        // An empty map writes nothing, so a list already stored under the key stays as it was.
        if (files != null && files.size() > 0) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, File> entry : files.entrySet()) {
                JSONObject object = new JSONObject();
                try {
                    // Only the name is stored; loadFiles resolves it again against the directory.
                    object.put(entry.getKey(), entry.getValue().getName());
                    array.put(object);
                } catch (JSONException ignored) {
                }
            }
            editor.putString(filesKey(), array.toString());
            editor.apply();
        }
    }

    private void saveEntries() {
        if (entries != null && entries.size() > 0) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, BaseFilterVo> entry : entries.entrySet()) {
                // Null values are skipped, so they are not written.
                if (entry == null || entry.getValue() == null)
                    continue;
                JSONObject object = new JSONObject();
                try {
                    JSONObject value = new JSONObject();
                    value.put("type", entry.getValue().getType());
                    value.put("data", entry.getValue().toJson());
                    object.put(entry.getKey(), value);
                    array.put(object);
                } catch (JSONException ignored) {
                }
            }
            editor.putString(entriesKey(), array.toString());
            editor.apply();
        }
    }

    public BaseFilterVo getEntry(String id) {
        return entries != null ? entries.get(id) : null;
    }

    public String getPreference(String key) {
        return preferences != null ? preferences.getString(key, null) : null;
    }

    public void putPreference(String key, String value) {
        // A null or empty key is ignored; a null value is passed on to putString.
        if (key != null && !key.isEmpty()) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    private String entriesKey() {
        // With isSyncable() returning "fx" the key is "fx_content"; with no manager it is null.
        return manager != null ? manager.isSyncable() + "_content" : null;
    }

    private String filesKey() {
        return manager != null ? manager.isSyncable() + "_file" : null;
    }

    public boolean isUsableFile(File file) {
        // A zero-length file counts as unusable, as does a missing one.
        return file != null && file.exists() && file.length() > 0;
    }

    public Integer getRawResourceId(String id) {
        try {
            // getIdentifier returns 0 when no raw resource has that name, and that case is turned
            // into null.
            int res = manager.getContext().getResources().getIdentifier(id, "raw", manager.getContext().getPackageName());
            if (res != 0)
                return res;
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    public File fileFor(String url) {
        if (directory == null || url == null || url.isEmpty())
            return null;
        return new File(directory, url);
    }
}
