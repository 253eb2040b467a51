/*
 * Second interstitial singleton with the same load and retry flow as InterstitialAdManager, but
 * with its own stickersFullTries counter and no click counting or fullStatus gate. init always
 * creates the ad and starts a load. Showing is left to callers that read the public interstitialAd
 * field. Failed loads retry up to three times while the network is available, and a successful
 * load resets the counter.
 */
package com.pelridex.albums.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants.PrefKeys;

public final class StickersInterstitialAdManager {

    private static final StickersInterstitialAdManager INSTANCE = new StickersInterstitialAdManager();

    public static String cfSeparator = ".cf.";
    private Context appContext;
    public InterstitialAd interstitialAd = null;

    public static StickersInterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public final void init(Context context) {
        this.appContext = context.getApplicationContext();
        createAd();
    }

    /**
     * Requests only when the ad is neither loaded nor loading. Before init the ad is null, and the
     * exception is caught and printed.
     */
    public final void loadAd() {
        try {
            AdRequest adRequest = AppPrefs.buildTestDeviceConfig();
            if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                interstitialAd.loadAd(adRequest);
            } else {
                AppLogger.log("Full ads loading");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createAd() {
        if (this.appContext == null) {
            return;
        }
        // The retry counter starts at zero each time the ad is created.
        AppPrefs.putInt(PrefKeys.stickersFullTries, 0);
        interstitialAd = new InterstitialAd(this.appContext);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public final void onAdLoaded() {
                AppPrefs.putInt(PrefKeys.stickersFullTries, 0);
                try {
                    // Logs the same event name as InterstitialAdManager, so the two loads share
                    // one analytics event.
                    FirebaseAnalytics.getInstance(appContext).logEvent("load_full_ad", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLogger.log("Stickers full_interstitial", "onAdLoaded");
            }

            @Override
            public final void onAdClosed() {
                AppLogger.log("Stickers full_interstitial", "onAdClosed");
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {
                try {
                    AppLogger.log("Stickers full_interstitial onAdFailedToLoad", errorCode);
                    // Offline failures return early, so the counter is not consumed while there is
                    // no network.
                    if (!AppPrefs.isNetworkAvailable()) {
                        return;
                    }
                    int tries = AppPrefs.getInt(PrefKeys.stickersFullTries, 0);
                    // Tries run 0, 1, 2, each followed by a reload; once the stored count reaches
                    // 3, failures only log.
                    if (tries < 3) {
                        AppPrefs.putInt(PrefKeys.stickersFullTries, ++tries);
                        loadAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onAdOpened() {
                AppLogger.log("full_interstitial", "onAdOpened");
            }
        });
        loadAd();
    }
}
