package com.pelridex.albums.ads;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.formats.i;
import com.google.android.gms.ads.k;
import com.pelridex.albums.R;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants.PrefKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton cache of preloaded native ads, used as a fallback when no interstitial is ready.
 */
public final class NativeAdsLoader {

    private static final NativeAdsLoader INSTANCE = new NativeAdsLoader();

    private Context appContext;
    private List<i> nativeAds = new ArrayList<>();
    private final Handler handler = new Handler();
    /**
     * Only removes its own callbacks when stopped; it is never posted here.
     */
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
    private int nextIndex = 0;

    public static NativeAdsLoader getInstance() {
        return INSTANCE;
    }

    public final void start(Context context) {
        // Native ads are only started when full ads are enabled, which defaults to on.
        if (!AppPrefs.getBoolean2(PrefKeys.fullStatus, true)) return;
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
        if(!AppPrefs.getBoolean2(PrefKeys.nativeStatus, false))
            return;
        k.a_2 videoOptions = new k.a_2();
        videoOptions.a = true;
        videoOptions.c = true;
        videoOptions.b = true;
        k adOptions = videoOptions.a();
        com.google.android.gms.ads.formats.b_2.a_2 nativeOptions = new com.google.android.gms.ads.formats.b_2.a_2();
        nativeOptions.d = adOptions;
        nativeOptions.c = true;
        // Ad choices placement follows layout direction: a lang_dir of "r" gives 0, anything else
        // gives 1.
        nativeOptions.e = appContext.getString(R.string.lang_dir).equals("r") ? 0 : 1;
        com.google.android.gms.ads.formats.b_2 adOptionsBuilder = nativeOptions.a();

        com.google.android.gms.ads.c_2 adLoader = new com.google.android.gms.ads.c_2.a_2(appContext, "YOUR_NATIVE_AD_UNIT_ID")
                .a(new i.a_2() {
                    @Override
                    public final void a(i ad) {
                        nativeAds.add(ad);
                        try {
                            AppLogger.log("UnifiedNativeAd size", nativeAds.size());
                            AppLogger.log("UnifiedNativeAd Created", ad.a());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .a(new com.google.android.gms.ads.b_2() {
                    @Override
                    public final void a() {
                        try {
                            AppLogger.log("Native ads Loaded");
                            handler.removeCallbacks(stopRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public final void a(int errorCode) {
                        AppLogger.log("Unified Native Adv Error Code " + errorCode, "The previous native ad failed to load. Attempting to load another.");
                    }
                })
                .a(adOptionsBuilder).a();
        // A missing or non-positive stored limit falls back to 2 ads per request.
        int fetchLimit = AppPrefs.getInt2("NUMBER_OF_ADVANCED_ADS", 2);
        if (fetchLimit <= 0) {
            fetchLimit = 2;
        }
        // A new request is sent only when the cache is empty, so restarting does not duplicate
        // ads.
        if (nativeAds.size() == 0) {
            adLoader.a(AppPrefs.buildTestDeviceConfig(), fetchLimit);
        }
    }

    public final boolean hasAds() {
        return nativeAds.size() > 0;
    }

    /**
     * Round-robin over cached ads; the index wraps to 0 at the end and null is returned when the
     * cache is empty.
     */
    public final i nextAd() {
        if (nextIndex >= nativeAds.size()) {
            nextIndex = 0;
        }
        if (nativeAds.size() > 0) {
            return nativeAds.get(nextIndex++);
        }
        return null;
    }

    private void resetState() {
        AppLogger.log("Start Ads");
        stopped = false;
    }
}
