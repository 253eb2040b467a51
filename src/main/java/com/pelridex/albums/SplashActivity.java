package com.pelridex.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

/**
 * Launcher and target of every notification: routes to the first-run setup, the settings or the
 * main screen, and finishes at once.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        Intent next;
        if ("ACTION_SHOW_SETTINGS".equals(action)) {
            next = new Intent(this, SettingsActivity.class);
            // stype 1 matches what the main screen's settings action passes.
            next.putExtra("stype", 1);
        } else if (!AppPrefs.getBoolean(Constants.PrefKeys.appReady, false)) {
            // First run: the local image database is built while the categories are chosen.
            next = new Intent(this, SetupActivity.class);
            next.putExtra(Constants.PrefKeys.setupMode, 1);
        } else {
            next = new Intent(this, StartupActivity.class);
            // Notification actions (ACTION_VIEW_MESSAGE, ACTION_SHOW_NEW, ACTION_SHOW_CATEGORY)
            // go on to the main screen with their extras.
            if (action != null && !Intent.ACTION_MAIN.equals(action)) {
                // Only actions other than MAIN are forwarded, so a plain launcher start reaches
                // handleAction with nothing to do.
                next.setAction(action);
                next.putExtras(getIntent());
                // Removes any screens stacked above a running StartupActivity.
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        startActivity(next);
        // Finished so that Back from the next screen never returns here.
        finish();
    }
}
