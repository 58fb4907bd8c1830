/*
 * Specializes OtherEditActivity by having its startStorageWatch hook return the string filter.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternEditFilter extends OtherEditActivity {

    @Override
    protected String startStorageWatch() {
        return "filter";
    }
}
