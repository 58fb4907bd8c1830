/*
 * Groups filter items into buckets keyed by category objects, tracks one selected bucket and item,
 * and steps the selection forward or backward inside a bucket or across buckets. init makes the
 * special buckets: -2 for favorites when hasFavorites is true, and -1 for purchases. It then
 * creates a ContentCache, which calls back getContext, isSyncable and createItem, and loads
 * purchased ids from it. Visibility flags, favorite order and purchases go into the cache's
 * preferences, and loadOptions restores them and rebuilds each bucket's visible list. Selection
 * changes go to SelectionListeners; favorite additions and removals go to ChangeListeners.
 */
package com.camera.android.filter.cache;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.androidquery.AQuery;
import com.camera.android.filter.model.AbstractFilterItem;
import com.camera.android.filter.model.BaseFilterVo;
import com.camera.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemManager<T extends AbstractFilterItem> {

    private Context context;
    private Resources resources;
    private com.camera.android.server.query.QueryHolder queryService;
    private ContentCache cache;

    /**
     * These two flags, set by setFlags, decide what moveNext and movePrevious do at the end of a
     * bucket: crossCategory is checked first, then wrapAround.
     */
    private boolean wrapAround;
    private boolean crossCategory;

    /**
     * Changed only by selectKey; until then most selection getters return null or -1.
     */
    private ItemManager<T>.Bucket selectedBucket = null;

    /**
     * Given to selection listeners and used by nextBucket and previousBucket to find the current
     * position in the key order.
     */
    private Object currentKey;
    /**
     * setCurrentAt overwrites this even when it then returns false, so it can differ from the
     * bucket's selected item.
     */
    private T current;

    public final String optionsKey = "new_options";
    /**
     * Insertion order is the cycling order for nextBucket and previousBucket; -2 and -1 follow any
     * buckets made in onCreating.
     */
    private LinkedHashMap<Object, ItemManager<T>.Bucket> buckets;
    private LinkedList<ItemManager.SelectionListener> listeners;
    public ArrayList<ItemManager.ChangeListener> changeListeners;

    private ArrayList<Object> keys;

    /**
     * Wraps the context in AQuery for the query service, then runs init.
     */
    public ItemManager(Context context) {
        init(context, new com.camera.android.server.query.QueryHolder(new AQuery(context)));
    }

    /**
     * MoveContent means the selection stayed in its bucket or wrapped within it; MoveCategory
     * means it landed in another bucket.
     */
    public enum MoveResult {
        Failed, MoveContent, MoveCategory
    }


    /**
     * Holds an item's category, id and, when true, its visible flag as JSON, plus a number used to
     * restore favorite order.
     */
    protected class SortedItem implements Comparable {

        private T item;
        private int order;
        private JSONObject json;

        public SortedItem(T item) {
            this.json = new JSONObject();
            this.item = item;
            if (item != null) {
                try {
                    this.json.put("category", item.getCategory());
                    this.json.put("id", item.getId());
                    // The visible key is written only when the flag is true; loadOptions leaves
                    // the item unchanged when the key is missing.
                    if (item.isSyncable())
                        this.json.put("visible", this.item.isSyncable());
                } catch (JSONException e) {
                    Logger.log("Dana", "Exception : " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        public T getItem() {
            return item;
        }

        public void setOrder(int value) {
            order = value;
        }

        public int getOrder() {
            return order;
        }

        /**
         * assignOrder uses the bucket key as text, for example "-2", which loadOptions then reads
         * back.
         */
        public void putOrder(String index, int value) {
            try {
                json.put(index, value);
            } catch (JSONException e) {
                Logger.log("Dana", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        public JSONObject toJson() {
            return json;
        }

        /**
         * Sorts in descending order: orders 5, 3 and 4 sort as 5, 4, 3.
         */
        public int compareOrder(ItemManager<T>.SortedItem oneDate) {
            int orderValue = this.getOrder();
            if (orderValue < oneDate.getOrder()) {
                return 1;
            } else if (orderValue > oneDate.getOrder()) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compareTo(Object another) {
            return compareOrder((SortedItem) another);
        }
    }

    private void init(Context context, com.camera.android.server.query.QueryHolder queryService) {
        this.context = context.getApplicationContext();
        this.queryService = queryService;
        this.resources = this.context.getResources();

        this.buckets = new LinkedHashMap<>();
        this.listeners = new LinkedList<>();
        this.keys = new ArrayList<>();
        this.changeListeners = new ArrayList<>();

        selectedBucket = null;
        crossCategory = false;
        wrapAround = false;
        // Runs before the special buckets and the cache exist, so getCache() is still null inside
        // it.
        onCreating();
        // -2 holds the favorites, -1 the purchased items
        if (hasFavorites())
            getOrCreateBucket(-2, false);
        getOrCreateBucket(-1, true);
        // Created after the buckets and before loadBought, which reads from it; its constructor
        // already needs isSyncable and createItem.
        cache = new ContentCache(this);
        loadBought();
        onInitialized();
    }

    public Resources getResources() {
        return resources;
    }

    public Context getContext() {
        return context;
    }

    public com.camera.android.server.query.QueryHolder getQueryService() {
        return queryService;
    }

    /**
     * An existing bucket is returned as is, and addOnly then has no effect. A bucket made with
     * true gets an id map; without one, getByKey returns null and rebuildItems does nothing.
     */
    public ItemManager<T>.Bucket getOrCreateBucket(Object key, boolean addOnly) {
        if (!hasKey(key))
            buckets.put(key, new Bucket(addOnly));
        return buckets.get(key);
    }

    public void addItem(Object key, T item) {
        getOrCreateBucket(key, true).addItem(item);
    }

    /**
     * Returns null for an index out of range, which moveNext and movePrevious use to detect the
     * end of a bucket.
     */
    public T getItemAt(int index) {
        return selectedBucket != null && selectedBucket.getItems() != null &&
                selectedBucket.getItems().size() > 0 &&
                index >= 0 && index < selectedBucket.getItems().size()
                ? selectedBucket.getItems().get(index) : null;
    }

    public T getItem(Object category, String id) {
        ItemManager<T>.Bucket bucket = getBucket(category);
        return bucket != null ? bucket.getByKey(id) : null;
    }

    /**
     * Looks only in the selected bucket's id map, not in its visible list.
     */
    public T findFilter(String id) {
        return selectedBucket != null ? selectedBucket.getByKey(id) : null;
    }

    public boolean isSpecialKey(Object key) {
        return key != null && (key.equals(-2) || key.equals(-1) || key.equals(-3));
    }

    /**
     * Returns the first match in bucket order; the special buckets -2, -1 and -3 are searched only
     * when adding is true.
     */
    public T findItemInAll(String id, boolean adding) {
        T item = null;
        for (Map.Entry<Object, ItemManager<T>.Bucket> entry : buckets.entrySet()) {
            if (isSpecialKey(entry.getKey()) && !adding)
                continue;
            ItemManager<T>.Bucket bucket = entry.getValue();
            if (bucket != null && (item = bucket.getByKey(id)) != null)
                break;
        }
        return item;
    }

    /**
     * An item missing from the selected bucket is still selected, with index -1.
     */
    public final boolean selectItem(T item) {
        return setCurrentAt(indexOfItem(item), item);
    }

    protected final int indexOfItem(T item) {
        return selectedBucket != null && selectedBucket.getItems() != null ?
                selectedBucket.getItems().indexOf(item) : -1;
    }

    protected final int indexInBucket(ItemManager<T>.Bucket bucket, T item) {
        return bucket != null && bucket.getItems() != null ?
                bucket.getItems().indexOf(item) : -1;
    }

    /**
     * Listeners are told before the bucket records the selection, so inside the callback
     * getSelectedIndex still gives the old index.
     */
    public boolean setCurrentAt(int index, T item) {
        current = item;
        if (item != null && selectedBucket != null) {
            notifyListeners(currentKey, item, index);
            selectedBucket.setSelection(index, item);
            return true;
        }
        return false;
    }

    public T getCurrent() {
        return current;
    }

    public T getSelectedItem() {
        return selectedBucket != null && selectedBucket.getSelected() != null ?
                selectedBucket.getSelected() : null;
    }

    public int getSelectedIndex() {
        return selectedBucket != null ? selectedBucket.getSelectedIndex() : -1;
    }

    public int getPreviousIndex() {
        return selectedBucket != null ? selectedBucket.getPreviousIndex() : -1;
    }

    public boolean isSelectedKey(Object key) {
        return selectedBucket != null && selectedBucket == getBucket(key);
    }

    /**
     * A key with no bucket leaves selectedBucket null but still sets currentKey.
     */
    public ItemManager<T>.Bucket selectKey(Object key) {
        currentKey = key;
        selectedBucket = getBucket(key);
        return selectedBucket;
    }

    protected boolean hasKey(Object key) {
        return buckets != null && buckets.containsKey(key);
    }

    public final ItemManager<T>.Bucket getBucket(Object category) {
        return buckets != null && category != null ? buckets.get(category) : null;
    }

    public final ArrayList<T> getItems(Object category) {
        ItemManager<T>.Bucket bucket = getBucket(category);
        return bucket != null ? bucket.getItems() : null;
    }

    public final ArrayList<T> getSelectedItems() {
        return selectedBucket != null ? selectedBucket.getItems() : null;
    }

    public Object getCurrentKey() {
        return currentKey;
    }

    public int getSelectedCount() {
        return selectedBucket != null && selectedBucket.getItems() != null ?
                selectedBucket.getItems().size() : -1;
    }

    /**
     * Returning true makes init create the -2 bucket, which favorite, unfavorite and loadOptions
     * need.
     */
    public boolean hasFavorites() {
        return false;
    }

    /**
     * Listeners get the last index of the favorites list, where the item was just appended; adding
     * it twice appends it twice.
     */
    public void favorite(T item) {
        ItemManager<T>.Bucket fav = getBucket(-2);
        if (fav != null && item != null) {
            fav.addItem(item);
            item.setSelected(true);
            ArrayList<T> favItems = fav.getItems();
            notifyAdded(item, favItems != null ? favItems.size() - 1 : -1);
        }
    }

    public void unfavorite(T item) {
        ItemManager<T>.Bucket fav = getBucket(-2);
        if (fav != null && item != null) {
            ArrayList<T> favItems = fav.getItems();
            // The position is taken before removal, so listeners get the old index, or -1 if the
            // item was absent.
            int index = favItems != null ? favItems.indexOf(item) : -1;
            fav.removeItem(item);
            item.setSelected(false);
            notifyRemoved(item, index);
        }
    }

    protected void notifyAdded(T item, int index) {
        if (changeListeners != null && changeListeners.size() > 0) {
            for (ChangeListener listener : changeListeners) {
                if (listener != null)
                    listener.onAdded(item, index);
            }
        }
    }

    protected void notifyRemoved(T item, int index) {
        if (changeListeners != null && changeListeners.size() > 0) {
            for (ChangeListener listener : changeListeners) {
                if (listener != null)
                    listener.onRemoved(item, index);
            }
        }
    }

    /**
     * Options are saved first, then the purchased list; since saveBought returns true, the cache's
     * entries and files follow whenever the cache exists.
     */
    public void save() {
        saveOptions();
        if (saveBought() && getCache() != null)
            getCache().save();
    }

    /**
     * Stores the ids of unlocked items in the -1 bucket's map under isSyncable() + "_buy". With
     * "fx", unlocked a and locked b, it stores "fx_buy" = ["a"].
     */
    public boolean saveBought() {
        JSONArray ary = new JSONArray();
        ItemManager<T>.Bucket bucket = getBucket(-1);
        if (bucket != null) {
            LinkedHashMap<String, T> map = bucket.getMap();
            if (map != null) {
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    T item = entry.getValue();
                    if (!item.isLocked())
                        ary.put(item.getId());
                }
            }
        }
        getCache().putPreference(isSyncable() + "_buy", ary.toString());
        return true;
    }

    public void loadBought() {
        try {
            String data = getCache().getPreference(isSyncable() + "_buy");
            if (data != null) {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    // An id with no cached entry gives null, which Bucket.addItem ignores.
                    T item = (T) getCache().getEntry(array.getString(i));
                    addItem(-1, item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The -1 bucket uses the stricter purchased rule in rebuildItems; every other bucket filters
     * on isSyncable only.
     */
    public void updateBucketVisibility() {
        if (buckets != null && buckets.size() > 0) {
            for (Map.Entry<Object, ItemManager<T>.Bucket> entry : buckets.entrySet()) {
                if (entry != null && entry.getValue() != null)
                    entry.getValue().rebuildItems(entry.getKey().equals(-1));
            }
        }
    }

    protected void refresh() {
        saveOptions();
        updateBucketVisibility();
    }

    /**
     * With nothing saved, refresh writes the current state and rebuilds the lists. Otherwise each
     * saved object restores its item's visible flag and favorite order. Categories are read with
     * getInt, so only integer-keyed buckets match, and a JSON error stops the rest of the loop.
     */
    public void loadOptions() {
        String data = cache.getPreference(optionsKey);
        if (data == null) {
            refresh();
            return;
        }
        try {
            JSONArray array = new JSONArray(data);
            if (array.length() > 0) {
                ArrayList<ItemManager<T>.SortedItem> favItems = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    T item = getItem(object.getInt("category"), object.getString("id"));
                    if (item != null) {
                        if (object.has("visible"))
                            item.setSyncable(object.getBoolean("visible"));
                        if (object.has("-2")) {
                            ItemManager<T>.SortedItem sortedItem = new SortedItem(item);
                            sortedItem.setOrder(object.getInt("-2"));
                            favItems.add(sortedItem);
                        }
                    }
                }

                ItemManager<T>.Bucket fav = getBucket(-2);
                if (favItems.size() > 0 && fav != null) {
                    // Descending sort, so the highest stored order comes first and the saved
                    // favorite order comes back.
                    Collections.sort(favItems);
                    for (int i = 0; i < favItems.size(); i++) {
                        T item = favItems.get(i).getItem();
                        item.setSelected(true);
                        // Appended to the list directly, so the favorites map is not updated and
                        // no ChangeListener is told.
                        fav.getItems().add(item);
                    }
                }
                updateBucketVisibility();
            }
        } catch (JSONException e) {
            Logger.log("Dana", "Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Collects every item that is syncable or selected from each bucket with a map, except -2
     * itself. Items are keyed by id, so an item found in several buckets appears only once. If
     * nothing qualifies, an empty array is stored.
     */
    public void saveOptions() {
        LinkedHashMap<String, ItemManager<T>.SortedItem> map = new LinkedHashMap<>();
        for (Map.Entry<Object, ItemManager<T>.Bucket> entry : buckets.entrySet()) {
            if (entry.getKey().equals(-2))
                continue;

            try {
                LinkedHashMap<String, T> entryMap = entry.getValue().getMap();
                if (entryMap != null) {
                    for (Map.Entry<String, T> item : entryMap.entrySet()) {
                        T value = item.getValue();
                        if (value == null || (!value.isSyncable() && !value.isSelected()))
                            continue;
                        map.put(value.getId(), new SortedItem(value));
                    }
                }
            } catch (Exception e) {
                Logger.log("Dana", "Exception e : " + e.toString());
                e.printStackTrace();
            }
        }

        if (map.size() > 0) {
            assignOrder(map, -2);
            JSONArray array = new JSONArray();
            for (Map.Entry<String, ItemManager<T>.SortedItem> item : map.entrySet()) {
                array.put(item.getValue().toJson());
            }
            if (array.length() > 0)
                cache.putPreference(optionsKey, array.toString());
        } else
            cache.putPreference(optionsKey, "[]");
    }

    /**
     * The number starts at the map size and drops by one for each favorite found in the map. With
     * 10 items and favorites [x, y], x gets 10 and y gets 9. Favorites missing from the map get no
     * number.
     */
    private void assignOrder(LinkedHashMap<String, ItemManager<T>.SortedItem> map, Object key) {
        int order = map.size();
        ArrayList<T> items = getItems(key);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ItemManager<T>.SortedItem item = map.get(items.get(i).getId());
                if (item != null) {
                    item.putOrder(key + "", order);
                    order--;
                }
            }
        }
    }

    /**
     * items is the visible, ordered list used for selection; map holds every item by id, and
     * exists only when storeAll is true.
     */
    public class Bucket {
        private LinkedHashMap<String, T> map;
        private ArrayList<T> items;
        private int index;
        private int previousIndex;
        private T selected;

        public Bucket(boolean storeAll) {
            // Runs before initStorage, which then sets previousIndex back to -1.
            setSelection(-1, null);
            initStorage(storeAll);
        }

        private void initStorage(boolean storeAll) {
            this.previousIndex = -1;
            this.items = new ArrayList<>();
            if (storeAll)
                this.map = new LinkedHashMap<>();
        }

        /**
         * The old index moves into previousIndex before the new one is stored.
         */
        public void setSelection(int index, T selected) {
            this.previousIndex = this.index;
            this.index = index;
            this.selected = selected;
        }

        public int getSelectedIndex() {
            return this.index;
        }

        public int getPreviousIndex() {
            return this.previousIndex;
        }

        public T getSelected() {
            return this.selected;
        }

        public ArrayList<T> getItems() {
            return this.items;
        }

        public T getByKey(String key) {
            return this.map != null ? this.map.get(key) : null;
        }

        /**
         * Scans only the visible list, not the map.
         */
        public T findByName(String name) {
            for (T item : this.items) {
                if (item.getName() != null && item.getName().equals(name))
                    return item;
            }
            return null;
        }

        /**
         * Refills the visible list from the map in insertion order. Purchased items must also be
         * unlocked, then the selected item's position is looked up again.
         */
        public void rebuildItems(boolean isPurchased) {
            if (map != null && items != null) {
                items.clear();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    if (isPurchased) {
                        if (!entry.getValue().isLocked() && entry.getValue().isSyncable())
                            items.add(entry.getValue());
                    } else if (entry.getValue().isSyncable())
                        items.add(entry.getValue());
                }
                updateSelectedIndex();
            }
        }

        /**
         * The list accepts duplicates, while the map replaces any item with the same id.
         */
        public void addItem(T item) {
            if (item != null) {
                if (this.items != null) {
                    this.items.add(item);
                }
                if (this.map != null) {
                    this.map.put(item.getId(), item);
                }
            }
        }

        public void removeItem(T item) {
            if (item != null) {
                if (this.items != null) {
                    this.items.remove(item);
                }
                if (this.map != null) {
                    this.map.remove(item.getId());
                }
            }
        }

        public LinkedHashMap<String, T> getMap() {
            return this.map;
        }

        private void updateSelectedIndex() {
            if (this.selected != null && this.items != null) {
                // Becomes -1 if the selected item is now hidden; with nothing selected the index
                // is left alone.
                this.index = this.items.indexOf(this.selected);
            }
        }
    }

    protected final void setFlags(boolean crossCategory, boolean wrapAround) {
        this.crossCategory = crossCategory;
        this.wrapAround = wrapAround;
    }

    /**
     * Example: with 3 items and index 2, getItemAt(3) is null. crossCategory then takes item 0 of
     * the next non-empty bucket, and wrapAround takes item 0 of this bucket. An index of -1 moves
     * to item 0.
     */
    @NonNull
    public MoveResult moveNext() {
        if (selectedBucket == null || selectedBucket.getItems() == null)
            return MoveResult.Failed;

        int index = selectedBucket.getSelectedIndex();
        T item = getItemAt(++index);
        if (item != null) {
            setCurrentAt(index, item);
            return MoveResult.MoveContent;
        }

        if (crossCategory) {
            ArrayList<T> originalItems = selectedBucket.getItems(); // can not be null
            nextBucket();
            // Buckets are compared by their item lists, so a lone bucket or an immediate wrap
            // lands back on the same list and restarts at item 0.
            if (originalItems == selectedBucket.getItems()) {
                setCurrentAt(0, getItemAt(0));
                return MoveResult.MoveCategory;
            }
            while (originalItems != selectedBucket.getItems()) {
                if (selectedBucket.getItems() != null && selectedBucket.getItems().size() > 0) {
                    item = getItemAt(0);
                    if (item != null) {
                        setCurrentAt(0, item);
                        return MoveResult.MoveCategory;
                    }
                }
                nextBucket();
            }
            // Every other bucket was empty, so the selection restarts in the original bucket.
            if (originalItems == selectedBucket.getItems()) {
                item = getItemAt(0);
                if (item != null) {
                    setCurrentAt(0, item);
                    return MoveResult.MoveContent;
                }
            }
        } else if (wrapAround) {
            setCurrentAt(0, getItemAt(0));
            return MoveResult.MoveContent;
        } else
            return MoveResult.Failed;

        return MoveResult.Failed;
    }

    @NonNull
    public MoveResult movePrevious() {
        if (selectedBucket == null || selectedBucket.getItems() == null)
            return MoveResult.Failed;

        // Mirrors moveNext: stepping back from index 0 gives -1, and the end case selects the last
        // item of the target bucket.
        int index = selectedBucket.getSelectedIndex() - 1;
        T item = getItemAt(index);
        if (item != null) {
            setCurrentAt(index, item);
            return MoveResult.MoveContent;
        }

        if (crossCategory) {
            ArrayList<T> originalItems = selectedBucket.getItems(); // can not be null
            previousBucket();
            if (originalItems == selectedBucket.getItems()) {
                // getSelectedCount is -1 with no bucket and 0 when empty, so index is negative and
                // nothing is selected.
                index = getSelectedCount() - 1;
                if (index >= 0) {
                    setCurrentAt(index, getItemAt(index));
                    return MoveResult.MoveCategory;
                }
            }
            while (originalItems != selectedBucket.getItems()) {
                if (selectedBucket.getItems() != null && selectedBucket.getItems().size() > 0) {
                    index = getSelectedCount() - 1;
                    if (index >= 0) {
                        setCurrentAt(index, getItemAt(index));
                        return MoveResult.MoveCategory;
                    }
                }
                previousBucket();
            }
            if (originalItems == selectedBucket.getItems()) {
                index = getSelectedCount() - 1;
                if (index >= 0) {
                    setCurrentAt(index, getItemAt(index));
                    return MoveResult.MoveContent;
                }
            }
        } else if (wrapAround) {
            index = getSelectedCount() - 1;
            if (index >= 0) {
                setCurrentAt(index, getItemAt(index));
                return MoveResult.MoveContent;
            }
            return MoveResult.Failed;
        } else
            return MoveResult.Failed;

        return MoveResult.Failed;
    }

    /**
     * Takes the key after currentKey in insertion order, wrapping to the first. With keys [-2, -1,
     * 5] and current 5 the result is -2. If currentKey is not a key, nothing changes and Failed is
     * returned.
     */
    @NonNull
    public MoveResult nextBucket() {
        Object key = null;
        Object[] values = buckets.keySet().toArray();
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(currentKey)) {
                    if (i + 1 < values.length)
                        key = values[i + 1];
                    else
                        key = values[0];
                    break;
                }
            }

            if (key != null) {
                if (key.equals(-2))
                    selectKey(-2);
                selectKey(key);
                return MoveResult.MoveCategory;
            }
        }
        return MoveResult.Failed;
    }

    /**
     * Same as nextBucket in reverse: with keys [-2, -1, 5] and current -2 the result is 5.
     */
    @NonNull
    public MoveResult previousBucket() {
        Object key = null;
        Object[] values = buckets.keySet().toArray();
        if (values != null && values.length > 0) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i].equals(currentKey)) {
                    if (i - 1 < 0)
                        key = values[values.length - 1];
                    else
                        key = values[i - 1];
                    break;
                }
            }

            if (key != null) {
                if (key.equals(-2))
                    selectKey(-2);
                selectKey(key);
                return MoveResult.MoveCategory;
            }
        }
        return MoveResult.Failed;
    }

    public ContentCache getCache() {
        return cache;
    }

    protected void notifyListeners(Object category, T item, int index) {
        if (listeners != null && listeners.size() > 0) {
            for (SelectionListener listener : listeners) {
                if (listener != null)
                    listener.onSelected(category, item, index);
            }
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        if (listeners != null)
            listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    public interface SelectionListener<T> {
        void onSelected(Object category, T item, int index);
    }

    public interface ChangeListener<T> {
        void onAdded(T item, int index);

        void onRemoved(T item, int index);
    }

    /**
     * Called by ContentCache while it loads, to rebuild each entry from its type and data text.
     */
    public abstract BaseFilterVo createItem(String type, String data);

    protected abstract void reload();

    /**
     * The returned text prefixes the preference keys for entries, files and purchases.
     */
    public abstract String isSyncable();

    protected abstract void onCreating();

    protected abstract void onInitialized();
}
