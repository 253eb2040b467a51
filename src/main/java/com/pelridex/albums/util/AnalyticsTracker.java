/*
 * Sends screen views and events to Google Analytics through the default tracker of the application
 * object stored by setApplication, using the context stored by setContext. Both statics must be
 * set first. trackEvent and trackEventValue quietly do nothing while either is null and log any
 * exception, while trackScreen has neither the guard nor the catch.
 */
package com.pelridex.albums.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelridex.albums.UILApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AnalyticsTracker {

    private static Context context;

    public static void setContext(Context mContext) {
        context = mContext;
    }

    private static UILApplication application;

    public static void setApplication(UILApplication app) {
        application = app;
    }

    public static void trackScreen(String screen) {

        // Sets the screen name with "&cd" and leaves it on the tracker, so later hits from the
        // same tracker also carry it until something replaces or clears it.
        UILApplication app = application;
        int trackerId = UILApplication.TrackerId.GLOBAL_TRACKER;
        Tracker tracker = app.getDefaultTracker();

        GoogleAnalytics.getInstance(context);
        GoogleAnalytics.getInstance(context);
        tracker.set("&cd", screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(String category, String action, String label) {

        try {

            if (application == null)
                return;

            if (context == null) return;

            GoogleAnalytics.getInstance(context);

            UILApplication app = application;
            int trackerId = UILApplication.TrackerId.GLOBAL_TRACKER;
            app
                    .getDefaultTracker()
                    .send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
                            .build());

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static void trackEventValue(String screen, String category, int value) {

        try {
            if (application == null) {

                return;
            }
            if (context == null) return;
            GoogleAnalytics.getInstance(context);
            UILApplication app = application;
            int trackerId = UILApplication.TrackerId.GLOBAL_TRACKER;
            Tracker tracker =
                    app.getDefaultTracker();

            tracker.set("&cd", screen);

            // Locale.US keeps the date digits ASCII whatever the device locale. The label is
            // today's date and the action is the value as text, so value 7 gives action "7".
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date = sdf.format(new Date());

            HitBuilders.EventBuilder eventBuilder =
                    new HitBuilders.EventBuilder().setCategory(category).setLabel(date)
                            .setAction(Integer.toString(value));
            // "&ev" carries the number as the event value, alongside the text action from setAction.
            eventBuilder.set("&ev", Long.toString(value));

            tracker.send(eventBuilder.build());

            // Clears the screen name after sending, so it does not stick to later hits the way it
            // does after trackScreen.
            tracker.set("&cd", null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
