// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    /** The Play services client version this app is built against. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
