package com.camera.android.engine.filter;

/**
 * A filter driven by its own lookup table.
 */
public class LookupFilter implements FilterCallback {
}
