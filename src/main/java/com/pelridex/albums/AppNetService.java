/*
 * On each start, registers a ConnectivityManager callback for a default NetworkRequest that fires
 * a PendingIntent opening StartupActivity when a matching network becomes available, rather than
 * using an in-process listener.
 */
package com.pelridex.albums;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.IBinder;

public class AppNetService extends Service {
    public AppNetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // A fixed request code of 5001 with FLAG_UPDATE_CURRENT makes repeated starts reuse one
        // PendingIntent identity; FLAG_IMMUTABLE stops senders from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity
                (this,5001,new Intent(this, StartupActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.registerNetworkCallback(builder.build(),pendingIntent);
        return super.onStartCommand(intent, flags, startId);
    }
}
