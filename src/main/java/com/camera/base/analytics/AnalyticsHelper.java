/*
 * Wraps Firebase Analytics for the app. getInstance builds one shared helper, and the constructor
 * at once tags the user with country and language from the current locale. logEvent turns an event
 * name, three optional standard parameters and loose key/value strings into one Firebase event.
 */
package com.camera.base.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    private FirebaseAnalytics firebaseAnalytics;
    private Context context;

    /**
     * Creates the helper on the first call only; later calls ignore their context argument and
     * return that first instance.
     */
    public static AnalyticsHelper getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsHelper(context);

        return instance;
    }

    public AnalyticsHelper(Context context) {
        this.context = context.getApplicationContext();

        setUserProperties();
    }

    public void setUserProperties() {
        // Assigned before the try, so events can still be logged even if reading the locale
        // throws.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        try {
            firebaseAnalytics.setUserProperty("country", context.getResources().getConfiguration().locale.getCountry());
            firebaseAnalytics.setUserProperty("language", context.getResources().getConfiguration().locale.getLanguage());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logEvent(String eventName, String contentType, String itemCategory, String itemName, String... extraPairs) {
        // Events with no name, or sent before Firebase was obtained, are dropped without logging.
        if (firebaseAnalytics == null
                || eventName == null || eventName.isEmpty()) {
            return;
        }

        Bundle bundle = new Bundle();

        if (contentType != null && !contentType.isEmpty()) {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        }

        if (itemCategory != null && !itemCategory.isEmpty()) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
        }

        if (itemName != null && !itemName.isEmpty()) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        }

        // 나머지 인자는 key, value 쌍으로 추가
        if (extraPairs != null) {
            // Keys sit at even indexes and values at the next odd index. A pair is skipped when
            // its key is null or empty or its value is null, and a trailing key with no value is
            // dropped, so ("source", "menu", "mode") adds only source=menu.
            for (int i = 0; i < extraPairs.length; i += 2) {
                if (extraPairs[i] != null && !extraPairs[i].isEmpty()) {
                    if (extraPairs.length > i + 1 && extraPairs[i + 1] != null) {
                        bundle.putString(extraPairs[i], extraPairs[i + 1]);
                    }
                }
            }
        }

        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }
}
