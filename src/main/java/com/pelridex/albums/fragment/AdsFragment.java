/*
 * Shows a banner ad whose provider comes from the adsType preference: 1 uses the Google Mobile Ads
 * AdView from the layout, 2 builds a com.facebook.ads banner into adPanel, and any other value
 * loads no ad. With bannerStatus false only an empty layout is inflated, and inside
 * CommentsActivity the Facebook banner is used regardless of adsType. A local CONNECTION_OPEN
 * broadcast, received between onStart and onStop, reloads the banner for the current adsType. Both
 * providers record outcomes in the last_banner_type and banner_tries preferences, resetting tries
 * to 0 on a load and adding 1 on each failure.
 */
package com.pelridex.albums.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelridex.albums.CommentsActivity;
import com.pelridex.albums.R;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

public class AdsFragment extends Fragment {

    /**
     * Created in onCreate and registered only while the fragment is started.
     */
    BroadcastReceiver connectionReceiver;

    /**
     * Current Facebook banner, replaced by each loadFacebookBanner call and destroyed in onDetach.
     */
    com.facebook.ads.AdView bannerAd;

    /**
     * Last inflated view, reused by the receiver so a reload goes into the same layout; null until
     * onCreateView runs.
     */
    View rootView;

    /**
     * Set only by loadAdMobBanner, so pause, resume and destroy skip it when the Facebook banner
     * or no ad is in use.
     */
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so the receiver exists before onStart registers it.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive once the fragment is no longer attached to its activity
                // are ignored.
                if (!isAdded() || isDetached()) return;
                // Read on each broadcast, so a preference change made after onCreateView decides
                // which provider the reload uses.
                int adsType = AppPrefs.getInt(Constants.PrefKeys.adsType, 1);

                if (rootView == null) {
                    return;
                }

                if (intent.getAction() != null && intent.getAction().equals("CONNECTION_OPEN")) {
                    switch (adsType) {
                        case 1:
                            // Each load is wrapped so a failure, for example a layout lacking the
                            // view that provider needs, is printed instead of crashing the
                            // receiver.
                            try {
                                loadAdMobBanner(rootView);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                loadFacebookBanner(rootView);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both preferences default to showing a Google Mobile Ads banner: adsType 1 and
        // bannerStatus true.
        int adsType = AppPrefs.getInt(Constants.PrefKeys.adsType, 1);

        boolean bannerStatus =
                AppPrefs.getBoolean(Constants.PrefKeys.bannerStatus, true);


        if (!bannerStatus) {
            rootView = inflater.inflate(R.layout.no_ad, container, false);
            return rootView;
        } else if (getActivity() instanceof CommentsActivity) {
            // CommentsActivity always gets the fragment_ad2 layout with the Facebook banner,
            // whatever adsType holds.
            rootView = inflater.inflate(R.layout.fragment_ad2, container, false);
            loadFacebookBanner(rootView);

            return rootView;
        } else {
            // fragment_ad2 holds adPanel for the Facebook banner and fragment_ads holds adView; an
            // adsType such as 3 inflates fragment_ads and then loads nothing.
            rootView = inflater.inflate(
                    adsType == 2 ? R.layout.fragment_ad2 : R.layout.fragment_ads,
                    container, false);

        switch (adsType) {
            case 1:
                loadAdMobBanner(rootView);
                break;
            case 2:
                loadFacebookBanner(rootView);
                break;
            default:
                break;
            }
        }

        return rootView;
    }

    /**
     * Every call replaces the banner in adPanel with a new one, destroying the one before.
     */
    void loadFacebookBanner(final View rootView) {
        // Registers these device hashes with the Facebook ads SDK so those devices receive test
        // ads.
        AdSettings.addTestDevice("5d49cbf3caa0329548e48523ae777b6b");
        AdSettings.addTestDevice("61885f09ee907778960a04d328f2a1be");
        AdSettings.addTestDevice("c566a8025de4fba2b3708a209390a984");
        AdSettings.addTestDevice("8e4d024f-b325-4a2a-b998-270e4552dad8");
        AdSettings.addTestDevice("cefc9ccd-7ea2-4157-b3b4-aa078c77108b");


        // Instantiate the banner and load an ad.
        try {
            // The old banner is removed from adPanel before being destroyed, so a destroyed view
            // is not left in the panel.
            if (bannerAd != null) {
                ((ViewGroup) rootView.findViewById(R.id.adPanel)).removeView(bannerAd);
                bannerAd.destroy();
            }
            bannerAd = new com.facebook.ads.AdView(rootView.getContext(),
                    "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

            // The listener is attached before loadAd is called further down, so the load's
            // callbacks reach it.
            bannerAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public final void onAdLoaded(com.facebook.ads.Ad ad)
                {
                    // The cast treats the fragment's context as its Activity; the spinner is
                    // hidden only while that activity is not finishing.
                    if (getContext() != null && !((Activity) getContext()).isFinishing())
                        rootView.findViewById(R.id.progressBar2).setVisibility(View.GONE);

                    AppPrefs.putInt("last_banner_type", 2);
                    AppPrefs.putInt("banner_tries", 0);
                }

                @Override
                public final void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError)
                {
                    try {
                        AppLogger.log("FB BANNER AD ERROR", adError.getErrorMessage());

                        AppPrefs.putInt("last_banner_type", 2);
                        // Example: after two earlier failures banner_tries becomes 3 here, and a
                        // later successful load sets it back to 0.
                        AppPrefs.putInt("banner_tries", AppPrefs.getInt("banner_tries", 0) + 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public final void onAdClicked(com.facebook.ads.Ad ad) {
                }

                @Override
                public final void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Find the Ad Container
        ViewGroup adContainer = rootView.findViewById(R.id.adPanel);

        // Add the ad view to your activity layout
        adContainer.addView(bannerAd);

        // Request an ad
        bannerAd.loadAd();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CONNECTION_OPEN");

            // Uses the app-local LocalBroadcastManager, so only broadcasts sent through that
            // manager inside this app arrive.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so no reload is attempted while stopped; the matching
        // registration happens in onStart.
        try {
            if (getContext() != null) {
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getContext());

                if (connectionReceiver != null) {
                    localBroadcastManager.unregisterReceiver(connectionReceiver);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    void loadAdMobBanner(final View rootView) {
        // adView comes from the fragment_ads layout; assigning the field is what lets the pause,
        // resume and destroy callbacks reach it.
        adView = rootView.findViewById(R.id.adView);

        //Test device
        AdRequest adRequest =
                AppPrefs.buildTestDeviceConfig();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public final void onAdFailedToLoad(int errorCode) {
                // A failure counts a try, records provider 1 and hides the whole fragment view,
                // spinner included.
                AppPrefs.putInt("banner_tries", AppPrefs.getInt("banner_tries", 0) + 1);
                AppLogger.log("mAdView onAdFailedToLoad", errorCode);

                AppPrefs.putInt("last_banner_type", 1);

                rootView.setVisibility(View.GONE);
            }

            @Override
            public final void onAdLoaded() {
                try {
                    // A successful load hides the spinner and makes the view visible again,
                    // undoing the GONE set by an earlier failure.
                    rootView.findViewById(R.id.progressBar2).setVisibility(View.GONE);

                    AppPrefs.putInt("last_banner_type", 1);
                    AppPrefs.putInt("banner_tries", 0);

                    rootView.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onAdClosed() {
            }


            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Only the Google Mobile Ads view is paused and resumed; it is null when no such banner
        // was loaded.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Only the Google Mobile Ads view is destroyed here, since the Facebook banner is
        // destroyed in onDetach.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
