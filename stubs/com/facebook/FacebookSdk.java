// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: nothing to set up.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }
}
