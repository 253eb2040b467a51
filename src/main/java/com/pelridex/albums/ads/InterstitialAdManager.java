/*
 * Singleton that owns one interstitial ad and decides when to show it by counting clicks against a
 * threshold stored in preferences. init keeps the application context, and unless fullStatus is
 * false, createAd builds the ad, attaches a listener and starts the first load. The listener
 * retries failed loads up to three times while the network is up. Once registerClick reaches the
 * threshold, it shows the loaded interstitial, or else the native ad screen if NativeAdsLoader
 * holds ads. Before createAd has run, the ad is null; the resulting exception is caught and
 * nothing is shown.
 */
package com.pelridex.albums.ads;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants.PrefKeys;

public final class InterstitialAdManager {

    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    public static String cfSeparator = ".cf.";
    private Context appContext;
    public InterstitialAd interstitialAd = null;
    /**
     * createAd resets this to the threshold minus one, so the first click after creation already
     * reaches the threshold.
     */
    public int clickCount = 4;

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public final void init(Context context) {
        this.appContext = context.getApplicationContext();
        // With fullStatus false, the context is still stored but no ad is created or loaded.
        if (!AppPrefs.getBoolean(PrefKeys.fullStatus, true)) return;
        createAd();
    }

    /**
     * A request is only made when the ad is neither loaded nor loading, so repeated calls never
     * stack requests.
     */
    public final void loadFullAd() {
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
        // For example, a threshold of 5 gives 4, and the next registerClick raises it to 5, which
        // triggers a show.
        this.clickCount = AppPrefs.getInt(PrefKeys.clicksToShowFullAds, 5) - 1;
        AppPrefs.putInt(PrefKeys.fullTries, 0);
        interstitialAd = new InterstitialAd(this.appContext);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public final void onAdLoaded() {
                // A successful load resets the counter, so a later failure gets three fresh
                // retries.
                AppPrefs.putInt(PrefKeys.fullTries, 0);
                try {
                    FirebaseAnalytics.getInstance(appContext).logEvent("load_full_ad", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppLogger.log("full_interstitial", "onAdLoaded");
            }

            @Override
            public final void onAdClosed() {
                AppLogger.log("full_interstitial", "onAdClosed");
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {
                try {
                    AppLogger.log("full_interstitial onAdFailedToLoad", errorCode);
                    // Offline failures are not retried and leave the counter unchanged.
                    if (!AppPrefs.isNetworkAvailable()) {
                        return;
                    }
                    int tries = AppPrefs.getInt(PrefKeys.fullTries, 0);
                    // Tries go from 0 to 1, 2 and 3, with a reload after each; at 3 the retries
                    // stop until a load succeeds or a reset happens.
                    if (tries < 3) {
                        AppPrefs.putInt(PrefKeys.fullTries, ++tries);
                        loadFullAd();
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
        loadFullAd();
    }

    /**
     * Returns true only when an ad screen was started, so callers can tell whether this click was
     * taken up by an ad.
     */
    public final boolean registerClick() {
        try {
            clickCount++;
            AppLogger.log("Clicks", clickCount);
            if (clickCount >= AppPrefs.getInt(PrefKeys.clicksToShowFullAds, 5)) {
                // Reset to -1 whether or not anything is shown. With a threshold of 5, the counter
                // then runs 0 to 5, so the next attempt comes six clicks later.
                clickCount = -1;
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    return true;
                }
                if (NativeAdsLoader.getInstance().hasAds()) {
                    Intent intent = new Intent(appContext, NativeAdActivity.class);
                    // started from the application context, so it needs its own task
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    return true;
                }
                return false;
            } else if (clickCount == AppPrefs.getInt(PrefKeys.clicksToShowFullAds, 5) - 2) {
                AppPrefs.putInt(PrefKeys.fullTries, 0);
                loadFullAd();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
