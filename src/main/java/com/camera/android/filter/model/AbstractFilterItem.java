/*
 * Models one item in a filter list: id, name, category and flags, on top of the typed JSON base.
 * Items sort by ascending order value because compareTo hands the comparison to compareByOrder.
 */
package com.camera.android.filter.model;

public abstract class AbstractFilterItem extends BaseFilterVo implements Comparable {
    private int category;
    private String id;
    private String name;
    private boolean selected = false;
    private boolean syncable = true;
    private boolean locked = false;
    private int order = 0;

    /**
     * Throws ClassCastException for anything that is not an AbstractFilterItem, because the raw
     * Comparable type accepts any Object.
     */
    @Override
    public int compareTo(Object o) {
        return compareByOrder((AbstractFilterItem) o);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSyncable() {
        return syncable;
    }

    public void setSyncable(boolean syncable) {
        this.syncable = syncable;
    }

    public boolean isLocked() {
        return locked;
    }


    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Compares the two values rather than subtracting them, so very large order values cannot
     * overflow. For example, orders 3 and 7 give -1, 7 and 3 give 1, and equal orders give 0.
     */
    public int compareByOrder(AbstractFilterItem other) {
        return getOrder() > other.getOrder() ? 1 : getOrder() < other.getOrder() ? -1 : 0;
    }
}
