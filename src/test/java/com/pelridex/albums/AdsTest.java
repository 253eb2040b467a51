/*
 * Runs the app under Robolectric and checks ad behaviour from start to finish: native ads in the
 * feed and on a full screen every fifth click, the banner chosen by banner_type, and the on/off
 * switches. The ad managers are singletons that outlive a test, so freshAdState resets them
 * through their fields and reflection before and after each test. Server values are set through
 * FirebaseRemoteConfig.setServerValues, and the tests see their effect on a start after the
 * start-up sync has stored them. The main looper is driven by hand, and waitOnClock moves its
 * clock on for SDK callbacks that come after a delay.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MuteThisAdListener;
import com.google.android.gms.ads.MuteThisAdReason;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelridex.albums.ads.InterstitialAdManager;
import com.pelridex.albums.ads.NativeAdActivity;
import com.pelridex.albums.ads.NativeAdsLoader;
import com.pelridex.albums.holders.NativeAdViewHolder;
import com.pelridex.albums.util.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads with the real AdMob and Facebook SDKs, which get no ad here. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** A native ad as AdMob's loader hands it over (the SDK's ad class is abstract; test only). */
    static final class TestNativeAd extends UnifiedNativeAd {
        private final String headline;

        TestNativeAd(String headline) {
            this.headline = headline;
        }

        /**
         * Headline and body are what the tests look for on screen; the body is "About " plus the
         * headline.
         */
        @Override public String getHeadline() { return headline; }
        @Override public List<NativeAd.Image> getImages() { return Collections.emptyList(); }
        @Override public String getBody() { return "About " + headline; }
        @Override public NativeAd.Image getIcon() { return null; }
        @Override public String getCallToAction() { return "Install"; }
        @Override public String getAdvertiser() { return null; }
        @Override public Double getStarRating() { return 4.5; }
        @Override public String getStore() { return null; }
        @Override public String getPrice() { return null; }
        @Override public VideoController getVideoController() { return new VideoController(); }
        @Override public NativeAd.AdChoicesInfo getAdChoicesInfo() { return null; }
        @Override public String getMediationAdapterClassName() { return null; }
        @Override public boolean isCustomMuteThisAdEnabled() { return false; }
        @Override public List<MuteThisAdReason> getMuteThisAdReasons() { return Collections.emptyList(); }
        @Override public void muteThisAd(MuteThisAdReason reason) { }
        @Override public void setMuteThisAdListener(MuteThisAdListener listener) { }
        @Override public Bundle getExtras() { return new Bundle(); }
        @Override public void destroy() { }
        @Override public void setUnconfirmedClickListener(UnconfirmedClickListener listener) { }
        @Override public void cancelUnconfirmedClick() { }
        @Override public void enableCustomClickGesture() { }
        @Override public boolean isCustomClickGestureEnabled() { return false; }
        @Override public void recordCustomClickGesture() { }
        @Override public void performClick(Bundle bundle) { }
        @Override public boolean recordImpression(Bundle bundle) { return false; }
        @Override public void reportTouchEvent(Bundle bundle) { }
        @Override public MediaContent getMediaContent() { return null; }
        @Override protected Object zzjo() { return ObjectWrapper.wrap(this); }
        @Override public Object zzjt() { return null; }
        @Override public ResponseInfo getResponseInfo() { return null; }
        @Override public void setOnPaidEventListener(OnPaidEventListener listener) { }
    }

    @SuppressWarnings("unchecked")
    private static List<UnifiedNativeAd> nativeAds() throws Exception {
        // nativeAds is private in NativeAdsLoader, so the singleton's list is reached by
        // reflection; the tests add to and clear that list in place.
        Field field = NativeAdsLoader.class.getDeclaredField("nativeAds");
        field.setAccessible(true);
        return (List<UnifiedNativeAd>) field.get(NativeAdsLoader.getInstance());
    }

    /** The ad managers as a new process has them: no interstitial and no cached native ad. */
    static void freshAdState() throws Exception {
        InterstitialAdManager.getInstance().interstitialAd = null;
        // Set to 4 so that, as the tests below show, the very next click reaches the count and
        // asks for an ad.
        InterstitialAdManager.getInstance().clickCount = 4;
        nativeAds().clear();
        // nextIndex chooses which cached native ad is handed out next, and 0 starts at the first
        // one added. In the first test "Ad one" fills the feed row and "Ad two" the ad screen.
        Field next = NativeAdsLoader.class.getDeclaredField("nextIndex");
        next.setAccessible(true);
        next.setInt(NativeAdsLoader.getInstance(), 0);
    }

    @Before
    public void freshProcess() throws Exception {
        freshAdState();
    }

    /** Later tests in this JVM get no test ad and no switch of these. */
    @After
    public void noTestAdsLeft() throws Exception {
        freshAdState();
        // Empty server values, so later tests start without this test's switches.
        FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
    }

    private static void serverConfig(String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseRemoteConfig.setServerValues(values);
    }

    /** The class of the next activity the app started, from the application or the screen. */
    private static String nextStarted(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call gives a
        // later start or null. Starts made through the application context land on the
        // application's queue, and starts made through the activity land on the activity's own
        // queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The random feed, the tab the main screen opens on. */
    private static RecyclerView feed(Activity main) throws Exception {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page at position 4.
        RecyclerView feed = ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView().findViewById(R.id.items_list);
        // More than five items, so that positions 1 and 4 used by the tests exist.
        Launcher.waitFor(() -> feed.getAdapter().getItemCount() > 5);
        // Measuring and then laying out at 1000x8000 px makes the RecyclerView bind view holders;
        // without that, findViewHolderForAdapterPosition returns null.
        feed.measure(0, 0);
        feed.layout(0, 0, 1000, 8000);
        return feed;
    }

    /** Like Launcher.waitFor, but lets the main looper's clock run on (the SDKs answer after a delay). */
    private static void waitOnClock(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each moving the looper clock 100 ms (30 s of simulated time in all)
        // and sleeping 20 ms of real time for work on other threads. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void everyFifthClickShowsANativeAdScreenAndThenTheClickGoesOn() throws Exception {
        serverConfig("native_status", "1");
        Launcher.firstRun();
        // Runs the services the first start queued, the start-up sync among them.
        NetServicesTest.runStartedServices();
        // the two ads AdMob's loader would hand over (the SDK gets none here)
        nativeAds().add(new TestNativeAd("Ad one"));
        nativeAds().add(new TestNativeAd("Ad two"));
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity main = controller.get();

        RecyclerView feed = feed(main);
        // Position 4 holds the native ad row, showing the first cached ad's body.
        RecyclerView.ViewHolder adRow = feed.findViewHolderForAdapterPosition(4);
        assertTrue(adRow instanceof NativeAdViewHolder);
        assertTrue(Launcher.texts(adRow.itemView).contains("About Ad one"));

        View comments = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_comment);
        // With clickCount at 4 this click reaches the count: the ad screen opens and the comments
        // screen is held back, so only one start is queued.
        comments.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(NativeAdActivity.class.getName(), nextStarted(main));
        assertNull(nextStarted(main));
        // Robolectric records started activities without launching them, so the ad screen is built
        // by hand from the same intent.
        NativeAdActivity adScreen = Robolectric.buildActivity(NativeAdActivity.class, new Intent(main, NativeAdActivity.class)).setup().get();
        assertTrue(Launcher.texts(adScreen.getWindow().getDecorView()).contains("About Ad two"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        adScreen.findViewById(R.id.skip_ad).performClick();
        // Skip, pressed after two seconds of looper clock, finishes the ad screen with result code
        // 123.
        assertEquals(123, shadowOf(adScreen).getResultCode());
        assertTrue(adScreen.isFinishing());

        // back on the list, the held click goes on; five clicks later the next ad shows
        controller.pause().resume();
        assertEquals(CommentsActivity.class.getName(), nextStarted(main));
        for (int click = 1; click <= 5; click++) {
            comments.performClick();
            ShadowLooper.idleMainLooper();
            // Clicks 1 to 4 open comments directly; click 5 reaches the count again and opens the
            // ad screen.
            assertEquals(click < 5 ? CommentsActivity.class.getName() : NativeAdActivity.class.getName(), nextStarted(main));
        }
        adScreen = Robolectric.buildActivity(NativeAdActivity.class, new Intent(main, NativeAdActivity.class)).setup().get();
        Button skip = adScreen.findViewById(R.id.skip_ad);
        // After six seconds of clock the skip button is gone, yet back still closes the screen
        // with result 123.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.GONE, skip.getVisibility());
        adScreen.onBackPressed();
        assertEquals(123, shadowOf(adScreen).getResultCode());
    }

    @Test
    public void theBannerFollowsAdsTypeAndRetriesWhenTheConnectionOpens() throws Exception {
        // banner_type 2 is stored only by the start-up sync, so the first run still shows the
        // AdMob banner.
        serverConfig("banner_type", "2");
        Activity main = Launcher.firstRun();
        View banner = main.findViewById(R.id.ads_fragment);
        AdListener adMob = ((AdView) banner.findViewById(R.id.adView)).getAdListener();
        // The SDK listener is called by hand: a failed load hides the whole banner fragment, and a
        // later load shows it and hides its progress bar.
        adMob.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(View.GONE, banner.getVisibility());
        adMob.onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.progressBar2).getVisibility());

        // the start-up sync stores banner_type 2; the next start shows Facebook's banner
        NetServicesTest.runStartedServices();
        // This start reads the stored banner_type and puts Facebook's AdView first in adPanel.
        Activity next = Launcher.start();
        ViewGroup panel = next.findViewById(R.id.adPanel);
        View first = panel.getChildAt(0);
        assertTrue(first instanceof com.facebook.ads.AdView);
        // banner_tries rises with each load attempt; the first one is counted only after a delay,
        // hence waitOnClock.
        waitOnClock(() -> AppPrefs.getInt("banner_tries", 0) == 1);
        // CONNECTION_OPEN makes the screen try again: a new banner view replaces the old one,
        // leaving one child, and the count goes to 2.
        LocalBroadcastManager.getInstance(next).sendBroadcast(new Intent("CONNECTION_OPEN"));
        ShadowLooper.idleMainLooper();
        // the new banner takes the old one's place
        assertEquals(1, panel.getChildCount());
        assertNotSame(first, panel.getChildAt(0));
        waitOnClock(() -> AppPrefs.getInt("banner_tries", 0) == 2);
        assertFalse(next.isFinishing());
    }

    @Test
    public void withNoAdReadyTheClickGoesOnAndTheSwitchesTurnTheAdsOff() throws Exception {
        // Both switches are off on the server but are stored only by the sync, so the first run
        // still sets up an interstitial.
        serverConfig("banner_status", "0", "full_status", "0");
        Activity main = Launcher.firstRun();
        // the first click reaches the count, but no interstitial or native ad is ready
        feed(main).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_comment).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CommentsActivity.class.getName(), nextStarted(main));
        // a failed interstitial is asked again at most three times; a loaded one clears the count
        AdListener interstitial = InterstitialAdManager.getInstance().interstitialAd.getAdListener();
        // Five failures are reported, yet full_tries stops at 3.
        for (int i = 0; i < 5; i++) {
            interstitial.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
        assertEquals(3, AppPrefs.getInt("full_tries", 0));
        interstitial.onAdLoaded();
        // The default -1 proves the key was written as 0 rather than left absent.
        assertEquals(0, AppPrefs.getInt("full_tries", -1));

        // the start-up sync stores the switches; the next process starts with them off
        NetServicesTest.runStartedServices();
        // freshAdState clears the interstitial, so a null afterwards shows that the new start made
        // none.
        freshAdState();
        Activity next = Launcher.start();
        // With both switches off the banner views are absent from the layout.
        assertNull(next.findViewById(R.id.adView));
        assertNull(next.findViewById(R.id.adPanel));
        assertNull(InterstitialAdManager.getInstance().interstitialAd);
    }
}
