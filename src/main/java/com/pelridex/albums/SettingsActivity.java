/*
 * Shows the settings screen. onCreate inflates the layout, records the screen with the analytics
 * tracker and installs the toolbar as the action bar with an up arrow. It places a
 * SettingsFragment in the container only when the launching intent's "stype" extra is 1. The up
 * arrow closes the activity.
 */
package com.pelridex.albums;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelridex.albums.fragment.SettingsFragment;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.AnalyticsTracker;

public class SettingsActivity extends AppCompatActivity {


    Toolbar toolbar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, not only home, so each selection counts as handled.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sett);
        AnalyticsTracker.trackScreen("SETTINGS");
        // Get the widgets reference from XML layout
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, so a missing "stype" leaves the container
        // empty.
        int stype = extras.getInt("stype");
        SettingsFragment fragment = null;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (stype==1) {
            fragment = new SettingsFragment();
            // This goes through the framework android.app FragmentManager, not the AndroidX one.
            // Each replacement gets a tag from AppPrefs.nextFragmentTag().
            transaction.replace(R.id.container, fragment, AppPrefs.nextFragmentTag());
            transaction.commit();
        }
    }

}
