/*
 * Runs startup work each time the service is started: it signs in to Firebase anonymously, then
 * loads the profile whose UID matches the device id into ProfilePrefs and tags analytics with the
 * user and device. Without waiting for sign-in, it also fetches Remote Config and copies it into
 * AppPrefs. Once the app is marked ready, it refreshes the Cats and Extra_Cats collections from
 * Firestore whenever a remote version number exceeds the one stored locally. Every network result
 * arrives through task listeners, so onStartCommand returns before any of them run. Each refresh
 * saves the parsed models through AlbumStore, records the new version and broadcasts
 * ACTION_ITEMS_UPDATED locally.
 */
package com.pelridex.albums;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.db.ImageUsesTransaction;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;
import com.pelridex.albums.util.ProfilePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AppStartupService extends IntentService {

    /**
     * Kept as a field because the fetch completion listener uses it to activate and read values
     * after onStartCommand has returned.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    private static boolean started;

    /**
     * Assigned in onStartCommand and read later from the sign-in completion listener.
     */
    FirebaseAnalytics analytics;
    FirebaseAuth auth;

    public AppStartupService() {
        // IntentService uses this name for its worker thread.
        super("AppStartupService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        if(AppFlags.IS_FULL_VERSION){
        } else {
        }
        // Any exception during setup is printed and the method still reaches super.onStartCommand,
        // so the intent is still queued for onHandleIntent.
        try{
            analytics = FirebaseAnalytics.getInstance(getApplicationContext());
            auth = FirebaseAuth.getInstance();
            // The sign-in call has its own try so that a failure here does not skip the Remote
            // Config fetch further down.
            try{
                // The failure listener only logs; the completion listener attached next runs for
                // failed tasks too and records the FAILED event.
                auth.signInAnonymously().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public final void onFailure(@NonNull Exception e) {
                        AppLogger.log("signInAnonymously onFailure");
                    }
                })
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public final void onComplete(@NonNull Task<AuthResult> task) {
                                AppLogger.log("signInAnonymously:onComplete:" + task.isSuccessful());
                                // Guards the use of auth below; if it were null, neither the
                                // profile lookup nor the analytics properties would be set.
                                if (auth != null){
                                    // A separate try lets errors in the profile lookup or user id
                                    // step still fall through to setting dev_id.
                                    try{
                                        if (task.isSuccessful()) {
                                            AnalyticsTracker.trackEvent("LOGIN","SUCCEED","SUCCEED");
                                            // Looks up profiles whose UID equals the Android id;
                                            // the query is not awaited, so the analytics user id
                                            // below is normally set before its result arrives.
                                            Query profiles = ImageUsesTransaction.profilesCollection();
                                            profiles
                                                    .whereEqualTo("UID", AppPrefs.getAndroidId())
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public final void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful() && task.getResult() != null) {
                                                                // No matching profile leaves ProfilePrefs untouched.
                                                                if (task.getResult().isEmpty()) {
                                                                    return;
                                                                }
                                                                // Each matching document is passed to updateFromMap
                                                                // in turn; the code does not require a single match.
                                                                for (QueryDocumentSnapshot doc : task.getResult()) {
                                                                    ProfilePrefs.updateFromMap(doc.getData());
                                                                }
                                                            }
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public final void onFailure(@NonNull Exception e) {
                                                            // Only logged; the completion listener sees the same
                                                            // unsuccessful task and skips the update.
                                                            AppLogger.log("error",e);
                                                        }
                                                    });
                                        }

                                        else {
                                            // A failed sign-in still goes on to read the current
                                            // user, and the null check below covers the case where
                                            // there is none.
                                            AnalyticsTracker.trackEvent("LOGIN","FAILED","FAILED");
                                        }
                                        FirebaseUser user = auth.getCurrentUser();

                                        if (user != null) {
                                            analytics.setUserId(user.getUid());
                                        }

                                    }
                                    catch (Exception e){e.printStackTrace();}

                                    try{
                                        // dev_id is set whatever the sign-in outcome, in its own
                                        // try so that an error here stays local.
                                        analytics.setUserProperty("dev_id", AppPrefs.getAndroidId());
                                    }
                                    catch (Exception e){e.printStackTrace();}

                                }
                            }
                        });
            }
            catch (Exception e){e.printStackTrace();}
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings remoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(AppFlags.IS_FULL_VERSION)
                            .build();
            mFirebaseRemoteConfig.setConfigSettings(remoteConfigSettings);

            // The XML defaults supply values that getLong returns until fetched values have been
            // activated.
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

            // 3600 * 20 = 72000 seconds, computed as an int and widened to long.
            long cacheExpiration = 3600 * 20; //20 hours in seconds.
            // If developer mode is enabled reduce cacheExpiration to 0 so that
            // each fetch goes to the server.
            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }
            // A failed fetch only logs, and the completion listener ignores unsuccessful tasks, so
            // AppPrefs keeps its earlier values.
            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public final void onFailure(@NonNull Exception e) {
                            AppLogger.log("mFirebaseRemoteConfig onFailure");
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public final void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // Activation must come before applyRemoteConfig; done the
                                    // other way round, AppPrefs would copy the previously active
                                    // values.
                                    mFirebaseRemoteConfig.activateFetched();
                                    AppPrefs.applyRemoteConfig(mFirebaseRemoteConfig);
                                    // Until appReady is true, Remote Config is still applied but
                                    // both catalog refreshes are skipped.
                                    if(AppPrefs.getBoolean(Constants.PrefKeys.appReady,false)){

                                        long cats_version = mFirebaseRemoteConfig.getLong("new_cats_version");

                                        AppLogger.log("local cats_version", AppPrefs.getLong("cats_version",1));
                                        AppLogger.log("cats_version", cats_version);

                                        // A refresh runs only when the remote version is greater
                                        // than the stored one, which defaults to 1; e.g. remote 3
                                        // against stored 2 refreshes, while remote 1 with nothing
                                        // stored does not.
                                        if(cats_version > AppPrefs.getLong("cats_version",1)){

                                            AppLogger.log("Updating Cats");
                                            // Reads the whole Cats collection rather than only the
                                            // changed documents.
                                            FirebaseFirestore.getInstance().collection("Cats")
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public final void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                // Rebuilds the full list from the snapshot: NAME
                                                                // becomes title, TAGS becomes index_path and LINK
                                                                // becomes link.
                                                                List<CatModel> catModels = new ArrayList<CatModel>();
                                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                                    Map<String, Object> map = document.getData();
                                                                    String name = (String) map.get("NAME");
                                                                    CatModel catModel = new CatModel();
                                                                    catModel.index_path = (String) map.get("TAGS");
                                                                    // String.valueOf accepts any ID type, so a numeric
                                                                    // ID becomes its digits and a missing one becomes
                                                                    // the text "null".
                                                                    catModel.id = String.valueOf(map.get("ID"));
                                                                    catModel.link = (String) map.get("LINK");
                                                                    // POS is copied only when present, otherwise the
                                                                    // model keeps its default pos.
                                                                    if(map.containsKey("POS")) catModel.pos = (Long) map.get("POS");
                                                                    catModel.title = name;
                                                                    catModels.add(catModel);
                                                                }

                                                                // The version is stored only after saveCats returns,
                                                                // so if the save throws, the old version stays and
                                                                // the next start retries.
                                                                AlbumStore.saveCats(catModels);
                                                                AppPrefs.putLong("cats_version",cats_version);

                                                                // Tells in-process receivers to reload; a broadcast
                                                                // error is printed and does not undo the save or the
                                                                // version update.
                                                                Intent localIntent = new Intent();
                                                                localIntent.setAction("ACTION_ITEMS_UPDATED");
                                                                try {
                                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                                                                }
                                                                catch (Exception e){
                                                                    e.printStackTrace();
                                                                }

                                                            } else {
                                                                // The stored version is left unchanged, so the
                                                                // refresh is tried again on a later start.
                                                                AppLogger.log("Error getting documents: ", task.getException());
                                                            }
                                                        }
                                                    });

                                        }

                                        // Checked independently of the Cats version, so both
                                        // collection queries may be in flight at once and each
                                        // sends its own broadcast.
                                        long extra_cats_version = mFirebaseRemoteConfig.getLong("extra_cats_version");

                                        AppLogger.log("extra_cats_version", extra_cats_version);

                                        // Uses the same rule as Cats, with a stored default of 1.
                                        if(extra_cats_version > AppPrefs.getLong("extra_cats_version",1)){
                                            FirebaseFirestore.getInstance().collection("Extra_Cats")
                                                    .get()
                                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public final void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            if (task.isSuccessful()) {
                                                                // Extra_Cats documents use lowercase keys, and id is
                                                                // cast straight to String rather than converted with
                                                                // String.valueOf.
                                                                List<ExtraCatModel> catModels = new ArrayList<>();
                                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                                    Map<String, Object> map = document.getData();
                                                                    String name = (String) map.get("name");
                                                                    ExtraCatModel extraCatModel = new ExtraCatModel();
                                                                    extraCatModel.ps = (String) map.get("ps");
                                                                    extraCatModel.id = (String) map.get("id");
                                                                    extraCatModel.link = (String) map.get("link");
                                                                    extraCatModel.title = name;
                                                                    catModels.add(extraCatModel);
                                                                }

                                                                // The version is advanced only after saveExtraCats
                                                                // returns, mirroring the Cats refresh.
                                                                AlbumStore.saveExtraCats(catModels,getApplicationContext());
                                                                AppPrefs.putLong("extra_cats_version",extra_cats_version);

                                                                Intent localIntent = new Intent();
                                                                localIntent.setAction("ACTION_ITEMS_UPDATED");
                                                                try {
                                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
                                                                }
                                                                catch (Exception e){
                                                                    e.printStackTrace();
                                                                }

                                                            } else {
                                                                AppLogger.log("Error getting documents: ", task.getException());
                                                            }
                                                        }
                                                    });

                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
        catch (Exception e){e.printStackTrace();}
        // The IntentService superclass queues the intent for onHandleIntent on the worker thread
        // and returns its start mode.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.photos.images.action.FOO".equals(action)) {
                final String param1 = intent.getStringExtra("com.photos.images.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.photos.images.extra.PARAM2");
                handleActionFoo(param1, param2);
            } else if ("com.photos.images.action.BAZ".equals(action)) {
                final String param1 = intent.getStringExtra("com.photos.images.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.photos.images.extra.PARAM2");
                handleActionBaz(param1, param2);
            }
        }
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
