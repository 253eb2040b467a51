/*
 * Each time the service is started, logs whether the active network is connected over Wi-Fi; it
 * changes no state and returns the default start result from Service.
 */
package com.pelridex.albums;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.pelridex.albums.util.AppLogger;

public class AppUpdateService extends Service {
    public AppUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // netInfo is null when no network is active, so the null check comes first; a connected
        // mobile network still gives false because the type must be TYPE_WIFI.
        boolean isConnected = netInfo != null
                && netInfo.isConnected() && netInfo.getType()==ConnectivityManager.TYPE_WIFI;
        AppLogger.log("AppUpdateService",isConnected);
        return super.onStartCommand(intent, flags, startId);
    }
}
