// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd: never fills.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the real SDK, no request is made, so only onError ever follows.
     */
    public void loadAd() {
        NoFill.answer(this, placementId, listener);
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
