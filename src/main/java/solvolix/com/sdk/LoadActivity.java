/*
 * Hosts a Facebook interstitial that is requested as soon as the activity is created, and closes
 * itself once the ad flow ends. No layout is set, so the activity only carries the ad. If the
 * Facebook request reports an error, an AdmobFUll interstitial is tried instead. Every loadFail
 * from that fallback closes the activity, together with its task affinity where the platform
 * allows it.
 */
package solvolix.com.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

public class LoadActivity extends Activity {

    private InterstitialAd interstitialAd;
    Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request starts at once and returns; everything after it happens in the listener
        // callbacks below.
        onLoadFBFull(LoadActivity.this);

    }

    public void onLoadFBFull(final Context mContext) {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(mContext, mContext.getResources().getString(R.string.fb_full));
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                // If creating or loading the AdMob fallback throws, the catch below still closes
                // the activity.
                try {
                    (new AdmobFUll()).loadAdmob(getApplicationContext(), new AdmobFUll.LoadListener() {
                        @Override
                        public void loadFail() {
                            // finishAffinity needs API 16, one above ICE_CREAM_SANDWICH_MR1 (15).
                            // On API 15 and below, only this activity is finished.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                finishAffinity();
                            else
                                finish();
                        }
                    });
                } catch (Exception ex) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        finishAffinity();
                    else
                        finish();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                // The ad is shown only after the loaded callback, never straight after loadAd.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                super.onAdClicked(ad);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    finishAffinity();
                else
                    finish();
                finish();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                super.onInterstitialDisplayed(ad);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A dismissed ad ends this activity, and control returns to whatever started it.
                finish();
                super.onInterstitialDismissed(ad);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                super.onLoggingImpression(ad);
            }
        });
        // The load is asynchronous, so the listener must be set before this call.
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
