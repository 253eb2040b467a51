package com.pelridex.albums.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.pelridex.albums.R;
import com.pelridex.albums.ads.NativeAdsLoader;

/**
 * List row that shows the next cached AdMob native ad, filled the way NativeAdActivity fills its
 * screen. With no ad cached the row stays collapsed.
 */
public final class NativeAdViewHolder extends BaseViewHolder {

    private final UnifiedNativeAdView adView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        adView = itemView.findViewById(R.id.native_ad_view);
        // The asset views are mapped once per holder; loadAd only fills them, so every bind reuses
        // this mapping.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setMediaView((MediaView) adView.findViewById(R.id.appinstall_media));
        // Hidden until loadAd finds an ad, so a new holder never shows empty asset views.
        adView.setVisibility(View.GONE);
    }

    public void loadAd() {
        // Each call asks the loader again, so a rebind can bring a different ad or none.
        UnifiedNativeAd nativeAd = NativeAdsLoader.getInstance().nextAd();
        if (nativeAd == null) {
            // GONE rather than INVISIBLE, so a row without an ad takes no space.
            adView.setVisibility(View.GONE);
            return;
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Optional assets are hidden when absent; INVISIBLE keeps the row's size.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // Registered only after all asset views are set so the SDK can track them.
        adView.setNativeAd(nativeAd);
        adView.setVisibility(View.VISIBLE);
    }
}
