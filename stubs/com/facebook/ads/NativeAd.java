// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd: never fills, so it has no content.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.answer(this, placementId, listener);
    }

    public String getAdTitle() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /**
     * Unlike the real SDK, this registers no click or impression tracking, so taps on the view do
     * nothing.
     */
    public void registerViewForInteraction(View view) {
    }

    public void destroy() {
    }

    public static class Image {

        public String getUrl() {
            return null;
        }
    }
}
