package com.cysavan.android.gpulumera.filter;

/**
 * Types shared between the filter list and the screens that show it.
 */
public interface FilterContract {

    interface FilterSource {

    }
}
