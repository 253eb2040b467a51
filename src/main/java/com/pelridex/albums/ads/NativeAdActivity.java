/*
 * Full-screen activity that shows one native ad taken from NativeAdsLoader. onCreate takes the
 * next ad in rotation and inflates the ad layout, and populateUnifiedNativeAdView binds headline,
 * body, call to action, rating, icon and media into it. A skip button counts down five seconds and
 * then hides itself. Pressing it or Back cancels the timer and finishes with result code 123.
 * Errors during setup are printed and the activity finishes.
 */
package com.pelridex.albums.ads;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.pelridex.albums.R;
import com.pelridex.albums.util.AppLogger;

public class NativeAdActivity extends AppCompatActivity {
    private LinearLayout adContainer;
    UnifiedNativeAd nativeAd;
    Button skipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // nextAd gives null when the loader holds no ads; the populate step then throws, and the
        // outer catch finishes the activity.
        nativeAd = NativeAdsLoader.getInstance().nextAd();
        try {
            setContentView(R.layout.activity_native_ad);
            adContainer = findViewById(R.id.ad_container);
            LayoutInflater inflater = LayoutInflater.from(this);
            try {
                // The container is passed only for layout params; the view is attached later,
                // after it has been populated.
                adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_app_install_full, adContainer, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (adView == null) {
                finish();
            }
            populateUnifiedNativeAdView(nativeAd, adView);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private UnifiedNativeAdView adView = null;

    /**
     * Each asset view is registered with the UnifiedNativeAdView before setNativeAd, which lets
     * the SDK tie clicks and impressions to the right views.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController videoController = nativeAd.getVideoController();
        if (videoController.hasVideoContent()) {
            AppLogger.log("getAspectRatio", videoController.getAspectRatio());
        }
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public final void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));
        adView.setMediaView(adView.findViewById(R.id.appinstall_media));
        adView.setAdChoicesView(adView.findViewById(R.id.ad_choices_item));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Missing ratings or icons are made INVISIBLE rather than GONE, so the layout keeps its
        // shape.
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
        AppLogger.log("Images ads", nativeAd.getImages().size());
        // Called after all asset views are registered and filled, which is the order the native ad
        // view expects.
        adView.setNativeAd(nativeAd);
        // The container is emptied before the ad view is added, so only one ad view is ever in it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);

        skipButton = adView.findViewById(R.id.skip_ad);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Cancelling first stops onTick and onFinish from touching the button after the
                // activity has finished.
                if (skipTimer != null) {
                    skipTimer.cancel();
                }
                finishWithResult();
            }
        });

        // Counts down 5000 ms in 1000 ms ticks.
        skipTimer = new CountDownTimer(5000, 1000) {

            @Override
            public final void onTick(long millisUntilFinished) {
                // Ticks arrive just under whole seconds, so adding one rounds up. For example,
                // 4999 ms left gives 4, which shows as "5".
                long seconds = millisUntilFinished / 1000;
                skipButton.setText(String.valueOf(seconds + 1));
            }

            @Override
            public final void onFinish() {
                skipButton.setText(getString(R.string.skip) + " 0");
                skipButton.setVisibility(View.GONE);
            }
        };
        skipTimer.start();
    }

    CountDownTimer skipTimer;

    /**
     * Sets result code 123 for a caller that started this screen for a result, then closes it.
     */
    final void finishWithResult() {
        setResult(123);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (skipTimer != null) {
            skipTimer.cancel();
        }
        finishWithResult();
    }

    /**
     * Closes the activity without setting a result; the View parameter matches the signature
     * Android needs for a method named in a layout's android:onClick.
     */
    public void end(View v) {
        finish();
    }
}
