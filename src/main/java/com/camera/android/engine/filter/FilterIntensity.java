package com.camera.android.engine.filter;

/**
 * Holds the strength chosen for a filter, from 0 to 100, and hands it to the shader type of the
 * FilterParams it drives.
 */
public class FilterIntensity {
    private FilterParams params;
    private FilterParams.ShaderType shaderType;
    private FilterCallback callback;
    private float intensity = 100.0f;

    public FilterIntensity(FilterParams params, FilterParams.ShaderType shaderType) {
        this.params = params;
        this.shaderType = shaderType;
    }

    public FilterIntensity(LookupFilter lookupFilter) {
        this.callback = lookupFilter;
    }

    public FilterIntensity(FilterCallback callback) {
        this.callback = callback;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        if (params != null) {
            params.setIntensity(shaderType, intensity / 100.0f);
        }
    }

    /**
     * Adds the shader type to the given params with this strength.
     */
    public void apply(FilterParams params, FilterParams.ShaderType shaderType) {
        params.addShader(shaderType);
        params.setIntensity(shaderType, intensity / 100.0f);
    }
}
