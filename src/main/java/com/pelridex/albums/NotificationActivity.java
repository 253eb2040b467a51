package com.pelridex.albums;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Target of the "skip" action of a pushed message: removes the notification whose id is the
 * "rowid" extra, and shows nothing.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Without a "rowid" extra, the notification with id 1 is cancelled.
            manager.cancel(getIntent().getIntExtra("rowid", 1));
        }
        // No layout is ever set, so the activity finishes without drawing anything.
        finish();
    }
}
