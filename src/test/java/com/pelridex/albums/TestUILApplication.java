package com.pelridex.albums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests start it (robolectric.properties). Each test is a new process on a device,
 * but in one JVM the per-process statics (WorkManager, Glide, FirebaseApp, FileProvider's roots)
 * would still hold an earlier test's app, so they start anew here; the Firebase stand-ins' servers
 * start empty. The device has Pictures/ under its external storage and a working network.
 */
public class TestUILApplication extends UILApplication {
    @Override
    public void onCreate() {
        try {
            // The fields are private, so reflection is used; a library that renames one makes this
            // throw, ending in the IllegalStateException below.
            for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
                Field instance = WorkManagerImpl.class.getDeclaredField(name);
                instance.setAccessible(true);
                // Both WorkManager statics go back to null so that the next initialization builds
                // one for this app.
                instance.set(null, null);
            }
            Field glide = Glide.class.getDeclaredField("glide");
            glide.setAccessible(true);
            glide.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseFirestore.clearStore();
        FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
        // Public directories such as Pictures/ then resolve under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Runs last, so the app starts with the statics cleared and the network already in place.
        super.onCreate();
    }
}
