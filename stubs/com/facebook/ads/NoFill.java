// Part of the Facebook Audience Network stand-in: fetches nothing and answers a load with onError
// on the main thread, as the network's asynchronous callbacks would arrive.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class NoFill {
    private NoFill() {
    }

    static void answer(final Ad ad, final String placementId, final AdListener listener) {
        Log.i("FacebookAds", "load " + ad.getClass().getSimpleName() + " " + placementId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }
}
