/*
 * Process-wide singleton that only holds a shared application context and an interstitial ad,
 * which other code sets and reads.
 */
package com.pelridex.albums.ads;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public final class AdStateHolder {

    private static final AdStateHolder INSTANCE = new AdStateHolder();

    public static AdStateHolder getInstance() {
        return INSTANCE;
    }

    public Context appContext;

    public InterstitialAd interstitialAd = null;
}
