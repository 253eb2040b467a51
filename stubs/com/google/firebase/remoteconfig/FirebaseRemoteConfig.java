// Stand-in for Firebase Remote Config (firebase-config), which no registry serves here. The
// "server" is a process-wide map that a run or test fills with setServerValues. fetch() copies it
// (unless the last fetch is younger than the cache expiration), activateFetched() makes the fetched
// values the active ones, and the getters read active values over the defaults from the XML.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static final Map<String, String> SERVER = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Publishes the values the next fetch() gets (not in the real API). The fetch cache is
     * dropped, so the next fetch sees them whatever its cache expiration.
     */
    public static synchronized void setServerValues(Map<String, String> values) {
        SERVER.clear();
        SERVER.putAll(values);
        getInstance().lastFetchMillis = -1;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    /** Reads <defaultsMap><entry><key/><value/></entry></defaultsMap> from an XML resource. */
    public void setDefaults(int resourceId) {
        try {
            XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML", e);
        }
    }

    /**
     * Fetches are never throttled here, unlike Remote Config, which throttles frequent fetches
     * outside developer mode; the developer mode setting is stored but changes nothing.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.call(() -> {
            long now = System.currentTimeMillis();
            if (lastFetchMillis < 0 || now - lastFetchMillis >= cacheExpirationSeconds * 1000) {
                synchronized (FirebaseRemoteConfig.class) {
                    fetched = new HashMap<>(SERVER);
                }
                lastFetchMillis = now;
            }
            return null;
        });
    }

    /** Makes the last fetched values active; false when there was nothing new to activate. */
    public boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = active.get(key);
        if (value != null && TRUE.matcher(value).matches()) return true;
        if (value != null && FALSE.matcher(value).matches()) return false;
        value = defaults.get(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public long getLong(String key) {
        for (String value : new String[]{active.get(key), defaults.get(key)}) {
            try {
                if (value != null) return Long.parseLong(value.trim());
            } catch (NumberFormatException notALong) {
                // falls back to the default, then to 0
            }
        }
        return 0L;
    }
}
