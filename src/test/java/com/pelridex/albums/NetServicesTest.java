package com.pelridex.albums;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network watcher services. */
@RunWith(RobolectricTestRunner.class)
public class NetServicesTest {

    /**
     * Robolectric only records startService: this runs each started service of the app, found
     * through the manifest, as the system would.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the queue is empty, so services that a run service starts are run as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // resolveService gives null for an intent the manifest doesn't match; services of
            // libraries are left unrun.
            if (info != null && info.serviceInfo.name.startsWith("com.pelridex.albums.")) {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                // Flags 0 and start id 1, as for a first start.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void aNetworkThatAppearsOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        Launcher.firstRun();
        runStartedServices();

        Set<PendingIntent> watchers = connectivity.getNetworkCallbackPendingIntents();
        // Exactly one network callback is registered, and nothing opens before a network appears.
        assertEquals(1, watchers.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Android 12 refuses a pending intent that doesn't say whether it may be changed
        assertTrue(shadowOf(watchers.iterator().next()).isImmutable());
        // a network appears: the system sends the registered intent
        watchers.iterator().next().send();
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
