/*
 * Specializes OtherEditActivity by having its getNavFunction hook return the string filter.
 */
package com.cysavan.android.gpulumera.extern;

public class ActivityExternEditFilter extends OtherEditActivity {

    @Override
    protected String getNavFunction() {
        return "filter";
    }
}
