/*
 * Lazily created singleton that keeps the application context and sets app-wide flags when it is
 * built: AppConfig.isKorea from the locale's country and AppConfig.isDebuggable from the package's
 * debuggable flag. Construction also starts Universal Image Loader with a weak memory cache.
 * Firebase Remote Config is set up separately by initRemoteConfig, so getRemoteConfig returns null
 * until that call succeeds. releaseImageCache clears and shuts down the image loader.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.camera.base.util.log.Logger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppConfigManager {

    private Context appContext;
    private static AppConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    public static AppConfigManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton does not keep the caller's
            // Activity; later calls ignore their argument.
            instance = new AppConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public AppConfigManager(Context applicationContext){
        this.appContext = applicationContext;
        // Case-insensitive match on the locale's country code, so a locale such as en_KR sets
        // isKorea.
        if(appContext.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("KR")){
            AppConfig.isKorea = true;
        } else {
            AppConfig.isKorea = false;
        }

        try {
            // Tests the FLAG_DEBUGGABLE bit of the installed package; if the package lookup fails,
            // isDebuggable is false.
            if( 0 != ( appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).applicationInfo.flags
                    & ApplicationInfo.FLAG_DEBUGGABLE ) )
                AppConfig.isDebuggable = true;
            else
                AppConfig.isDebuggable = false;
        } catch (PackageManager.NameNotFoundException e) {
            AppConfig.isDebuggable = false;
        }
        initImageLoader();
    }

    public void initImageLoader() {
        setupImageLoader(appContext);
    }

    public void setupImageLoader(Context context) {
        try {
            // Create global configuration and initialize ImageLoader with this configuration
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(3)
                    .memoryCache(new WeakMemoryCache())
                    .build();

            ImageLoader.getInstance().init(config);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void initRemoteConfig() {
        Logger.e("serverdata init "+AppConfig.isDebuggable);
        // Setup runs only while remoteConfig is null; exceptions are swallowed, and developer mode
        // follows isDebuggable.
        if (null == remoteConfig) {
            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(AppConfig.isDebuggable)
                    .build();
                remoteConfig.setDefaults(R.xml.remote_config_default);
                remoteConfig.setConfigSettings(configSettings);
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void releaseImageCache(){
        // Clears the memory cache before destroy, and skips a loader that is not initialized;
        // initImageLoader must run again before the loader is used.
        if(ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().destroy();
        }
    }
}
