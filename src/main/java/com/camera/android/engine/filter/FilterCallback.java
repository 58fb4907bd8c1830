package com.camera.android.engine.filter;

/**
 * A filter that a FilterRenderer2 drives instead of a shader type of FilterParams.
 */
public interface FilterCallback {
}
