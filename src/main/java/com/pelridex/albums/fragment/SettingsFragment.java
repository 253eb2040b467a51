package com.pelridex.albums.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.pelridex.albums.R;

/**
 * The settings screen of SettingsActivity: the preferences the rest of the app reads (save
 * folder, push notifications, sound, vibration, saved-image notice, random order).
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Path piece of the image server's addresses that AppPrefs.resolveUrl puts in place of ".cf."
     * (before "fly."): "mq.cf.12" becomes "http://img.example/images/fly.12.jpg".
     */
    public static String urlPrefix = "/images/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference screen saves each change to the default shared preferences by itself;
        // nothing here handles the values.
        addPreferencesFromResource(R.xml.preferences);
    }
}
