package com.pelridex.albums;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.db.ExtraCatRepository;
import com.pelridex.albums.db.ImageUsesTransaction;
import com.pelridex.albums.db.ImagesDatabase;
import com.pelridex.albums.db.ImpressionCounter;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.ContextHolder;
import com.pelridex.albums.util.ProfilePrefs;
import com.pelridex.albums.util.StickerPackParser;
import com.pelridex.albums.util.ToastUtil;

/**
 * The application: hands its context to the static helpers before any screen, service or worker
 * runs, and owns the Google Analytics tracker.
 */
public class UILApplication extends Application implements Configuration.Provider {

    public static final class TrackerId {
        /**
         * The only tracker id; getDefaultTracker serves it.
         */
        public static final int GLOBAL_TRACKER = 0;
    }

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // All of these static hooks must be set before any activity, service or worker touches
        // them, which Application.onCreate guarantees.
        AppPrefs.setContext(this);
        ToastUtil.setContext(this);
        AppLogger.setContext(this);
        ProfilePrefs.setContext(this);
        StickerPackParser.setContext(this);
        AnalyticsTracker.setContext(this);
        AnalyticsTracker.setApplication(this);
        ContextHolder.setContext(this);
        AlbumStore.appContext = this;
        ImageUsesTransaction.appContext = this;
        ImpressionCounter.appContext = this;
        ExtraCatRepository.instance = new ExtraCatRepository();
        // The DAO is set right after the instance is created, so code reading instance finds it
        // ready.
        ExtraCatRepository.instance.dao = ImagesDatabase.getInstance(this).getDao();
        // On a device the libraries' content providers do these two before onCreate; both calls
        // leave an existing instance as it is.
        FirebaseApp.initializeApp(this);
        WorkManager.getInstance(this);
    }

    /**
     * Lets WorkManager initialise itself on first use with the default settings.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * The one tracker every hit goes to (TrackerId.GLOBAL_TRACKER), created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        // synchronized so that two threads asking at the same time cannot create two trackers.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
