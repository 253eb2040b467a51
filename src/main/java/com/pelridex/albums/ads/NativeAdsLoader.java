/*
 * Singleton that fetches a batch of native ads and hands them out in rotation. start is gated by
 * fullStatus; it stores the application context, resets the stopped flag and calls loadAds.
 * loadAds also needs nativeStatus, builds the video and ad options, and requests a batch only when
 * no ads are held. nextAd cycles through the held ads with a wrapping index. hasAds lets
 * InterstitialAdManager decide whether the native ad screen has anything to show.
 */
package com.pelridex.albums.ads;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.pelridex.albums.R;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants.PrefKeys;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdsLoader {

    private static final NativeAdsLoader INSTANCE = new NativeAdsLoader();

    private Context appContext;
    /**
     * Filled by the loader callback, and this class never removes from it. Because loadAds
     * requests only while it is empty, a later start while ads are held fetches nothing new.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * the first getInstance call must come from a thread that has one.
     */
    private final Handler handler = new Handler();
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public final void run() {
            if (stopped) {
                handler.removeCallbacks(stopRunnable);
                return;
            }
        }
    };
    private boolean stopped = false;
    /**
     * Index of the ad that nextAd hands out next.
     */
    private int nextIndex = 0;

    public static NativeAdsLoader getInstance() {
        return INSTANCE;
    }

    public final void start(Context context) {
        // Returns before storing the context, so with fullStatus false, loadAds does nothing
        // afterwards either.
        if (!AppPrefs.getBoolean(PrefKeys.fullStatus, true)) return;
        this.appContext = context.getApplicationContext();
        AppPrefs.putInt("native_ads_tries", 0);
        resetState();
        loadAds();
    }

    private void loadAds() {
        if (appContext == null) {
            return;
        }
        if (stopped) {
            AppLogger.log("Stop Ads");
            return;
        }
        // The default is false, so no ads are requested unless nativeStatus has been stored as
        // true.
        if(!AppPrefs.getBoolean(PrefKeys.nativeStatus, false))
            return;
        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
        // Video ads start muted, may expand on click, and ask for custom controls.
        videoOptionsBuilder.setStartMuted(true);
        videoOptionsBuilder.setClickToExpandRequested(true);
        videoOptionsBuilder.setCustomControlsRequested(true);
        VideoOptions videoOptions = videoOptionsBuilder.build();
        NativeAdOptions.Builder nativeOptionsBuilder = new NativeAdOptions.Builder();
        nativeOptionsBuilder.setVideoOptions(videoOptions);
        // Asks for all of an ad's images instead of just one.
        nativeOptionsBuilder.setRequestMultipleImages(true);
        // Ad choices placement follows layout direction: a lang_dir of "r" gives the top left
        // corner, anything else the top right.
        nativeOptionsBuilder.setAdChoicesPlacement(appContext.getString(R.string.lang_dir).equals("r") ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT);
        NativeAdOptions nativeAdOptions = nativeOptionsBuilder.build();

        AdLoader adLoader = new AdLoader.Builder(appContext, "YOUR_NATIVE_AD_UNIT_ID")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public final void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // Called once for each ad in the batch, so the list grows one ad at a time
                        // as they arrive.
                        nativeAds.add(ad);
                        try {
                            AppLogger.log("UnifiedNativeAd size", nativeAds.size());
                            AppLogger.log("UnifiedNativeAd Created", ad.getHeadline());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public final void onAdLoaded() {
                        try {
                            AppLogger.log("Native ads Loaded");
                            handler.removeCallbacks(stopRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        // A failure is only logged; nothing here retries the load.
                        AppLogger.log("Unified Native Adv Error Code " + errorCode, "The previous native ad failed to load. Attempting to load another.");
                    }
                })
                .withNativeAdOptions(nativeAdOptions).build();
        // The batch size comes from preferences; zero or negative values fall back to 2. For
        // example, a stored 0 gives 2, and a stored 3 gives 3.
        int fetchLimit = AppPrefs.getInt("NUMBER_OF_ADVANCED_ADS", 2);
        if (fetchLimit <= 0) {
            fetchLimit = 2;
        }
        if (nativeAds.size() == 0) {
            adLoader.loadAds(AppPrefs.buildTestDeviceConfig(), fetchLimit);
        }
    }

    public final boolean hasAds() {
        return nativeAds.size() > 0;
    }

    /**
     * The index wraps before it is read. With two ads, successive calls return ads 0, 1, 0, 1, and
     * with none held it returns null.
     */
    public final UnifiedNativeAd nextAd() {
        if (nextIndex >= nativeAds.size()) {
            nextIndex = 0;
        }
        if (nativeAds.size() > 0) {
            return nativeAds.get(nextIndex++);
        }
        return null;
    }

    /**
     * Clears the stopped flag, which loadAds checks before making any request.
     */
    private void resetState() {
        AppLogger.log("Start Ads");
        stopped = false;
    }
}
