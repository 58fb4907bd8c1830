/*
 * Entry screen with a Facebook native-ad card, a button that opens the camera and a button that
 * opens a store page. On create it binds the views, requests the native ad, and starts an AdMob
 * interstitial that shows itself when ready. Tapping the selfie button launches ActivityCamera and
 * then requests a Facebook interstitial. If that request throws, AdMob is tried instead. A
 * native-ad error also falls back to AdMob, with an empty callback, so this screen stays open.
 * Button taps and interstitial events are logged through AppEventsLogger, with the package name
 * appended to each event name.
 */
package solvolix.com.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.appevents.AppEventsLogger;
import com.cysavan.android.gpulumera.camera.ActivityCamera;
import com.squareup.picasso.Picasso;

public class SelfieSplashActivity extends AppCompatActivity {

    /**
     * Holds the native ad that was requested. onAdLoaded compares the delivered ad against it so
     * that it only fills views for this exact request.
     */
    private NativeAd nativeAd;
    /**
     * These view fields are null until initView runs. Both the click listeners and the native-ad
     * callback dereference them.
     */
    private ImageView ad_imgIcon, ad_imgBanner;
    private TextView ad_tvTitle, ad_tvDes, btnButton;
    private LinearLayout btnSelfie, btnGetMorefilter;
    private FrameLayout ad_layout_ads_fb;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView, because findViewById only searches the
        // current content view.
        setContentView(R.layout.activity_selfie_splash);
        initView();
        FacebookSdk.isInitialized();
        showNativeFB(getResources().getString(R.string.fb_banner));
        btnGetMorefilter.setOnClickListener(view -> {
            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            // The event name is the fixed text joined directly to the package name, with no
            // separator.
            logger.logEvent("Get More Filter" + getPackageName());
            String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The store or browser activity is launched in a task of its own.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            startActivity(i);

        });
        btnSelfie.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ActivityCamera.class);
            // The camera starts first. The interstitial then loads while the camera is in front,
            // and it opens whenever its loaded callback fires.
            startActivity(intent);
            try {
                loadInterstitialAd();
            } catch (Exception e1) {
                (new AdmobFUll()).loadAdmob(SelfieSplashActivity.this, new AdmobFUll.LoadListener() {
                    @Override
                    public void loadFail() {

                    }
                });
            }
        });
        // A separate AdMob interstitial is requested on every create. Its empty loadFail leaves
        // this screen unaffected by any outcome.
        try {
            (new AdmobFUll()).loadAdmob(getApplicationContext(),new AdmobFUll.LoadListener() {
                @Override
                public void loadFail() {
                }
            });
        } catch (Exception ex) {
        }

    }

    /**
     * Builds a Facebook interstitial from the fb_full string, shows it once loaded, and logs
     * dismiss, error, load and click events. Any exception while setting it up is passed to the
     * caller.
     */
    private void loadInterstitialAd() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_full));
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                    logger.logEvent("Dissmiss ads " + getPackageName());
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                    logger.logEvent("Load ads error " + getPackageName());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The ad is shown first, and then the successful load is logged.
                    interstitialAd.show();
                    AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                    logger.logEvent("Load ads success " + getPackageName());
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                    logger.logEvent("Click ads " + getPackageName());
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            // The load is asynchronous, and results arrive only through the listener set above.
            interstitialAd.loadAd();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Binds every ad and button view from the inflated layout, and must run before any listener
     * that touches them.
     */
    private void initView() {
        ad_imgIcon = (ImageView) findViewById(R.id.ad_imgIcon);
        ad_tvTitle = (TextView) findViewById(R.id.ad_tvTitle);
        ad_tvDes = (TextView) findViewById(R.id.ad_tvDes);
        btnButton = (TextView) findViewById(R.id.btnButton);
        ad_imgBanner = (ImageView) findViewById(R.id.ad_imgBanner);
        ad_layout_ads_fb = (FrameLayout) findViewById(R.id.ad_layout_ads_fb);
        btnSelfie = (LinearLayout) findViewById(R.id.btnSelfie);
        btnGetMorefilter = (LinearLayout) findViewById(R.id.btnGetMorefilter);
    }

    /**
     * Requests a native ad for the given placement id. When it loads, its title, call to action,
     * social context, cover image and icon fill the card views. On error the request falls back to
     * an AdmobFUll interstitial.
     */
    private void showNativeFB(String idFb) {
        nativeAd = new NativeAd(getApplicationContext(), idFb);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                try {
                    (new AdmobFUll()).loadAdmob(SelfieSplashActivity.this, new AdmobFUll.LoadListener() {
                        @Override
                        public void loadFail() {

                        }
                    });
                } catch (Exception ex) {
                    // The activity closes only if starting the AdMob fallback throws.
                    finish();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The container becomes visible on every loaded callback, before the identity
                // check below.
                ad_layout_ads_fb.setVisibility(View.VISIBLE);
                // Only fill the views for the ad this activity requested
                if (ad == null || ad != nativeAd) {
                    return;
                }
                // Setting the Text
                String titleForAd = nativeAd.getAdTitle();
                NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                NativeAd.Image iconForAd = nativeAd.getAdIcon();
                String titleForAdSd = nativeAd.getAdSocialContext();
                String titleForAdButton = nativeAd.getAdCallToAction();

                LayoutInflater.from(getApplicationContext());
                ad_tvTitle.setText(titleForAd);
                btnButton.setText(titleForAdButton);
                // The social-context text fills the description view.
                ad_tvDes.setText(titleForAdSd);
                // Picasso loads both images asynchronously. If the cover image is null, only the
                // banner load is skipped.
                try {
                    if (getApplicationContext() != null) {
                        if (coverImage != null) {
                            Picasso.with(getApplicationContext())
                                    .load(coverImage.getUrl())
                                    .into(ad_imgBanner);
                        }
                        Picasso.with(getApplicationContext())
                                .load(iconForAd.getUrl())
                                .into(ad_imgIcon);
                    }
                } catch (Exception ex) {
                }
                // Registering the whole container hands its clicks and impressions to the native
                // ad, so the card acts as one clickable ad.
                nativeAd.registerViewForInteraction(ad_layout_ads_fb);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // The native-ad load is asynchronous, so nothing on the card is filled until onAdLoaded
        // runs.
        nativeAd.loadAd();
    }
}
