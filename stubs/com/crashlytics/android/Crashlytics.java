// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics); there is no crash
// report service, so crashes go only to the platform's own log.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
