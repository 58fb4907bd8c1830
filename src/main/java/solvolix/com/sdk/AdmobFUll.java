/*
 * Loads an AdMob interstitial and shows it as soon as the load completes, reporting back through
 * one callback. Failure to load, opening, leaving the app and closing all call loadFail. A
 * caller's loadFail therefore runs at the end of the ad flow, not only on errors. Each call builds
 * a new ad object.
 */
package solvolix.com.sdk;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobFUll {

    private InterstitialAd mInterstitialAd;

    /**
     * The single hook the caller supplies; the listener below calls it for every event except a
     * successful load.
     */
    public interface LoadListener {
        void loadFail();
    }

    public void loadAdmob(Context mContext, final LoadListener loadListener) {
        mInterstitialAd = new InterstitialAd(mContext);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The show call waits for the loaded callback because an interstitial can only be
                // displayed once its content has arrived.
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadListener.loadFail();
            }

            @Override
            public void onAdOpened() {
                loadListener.loadFail();
            }

            @Override
            public void onAdLeftApplication() {
                loadListener.loadFail();
            }

            @Override
            public void onAdClosed() {
                loadListener.loadFail();
            }
        });

    }
}
