package com.camera.android.engine.filter;

/**
 * A filter that a FilterIntensity drives instead of a shader type of FilterParams.
 */
public interface FilterCallback {
}
