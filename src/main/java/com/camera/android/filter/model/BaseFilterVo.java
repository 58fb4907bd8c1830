/*
 * Subclasses supply a type tag and turn themselves into a JSON string.
 */
package com.camera.android.filter.model;

public abstract class BaseFilterVo {
    public abstract String getType();

    public abstract String toJson();

    private String typeLabel = null;

}
