/*
 * Keeps the user's profile (id, name, logo, font, comment color and comment permission) in
 * AppPrefs under fixed keys, and converts it to and from a map with uppercase keys. toMap fills in
 * defaults for anything never stored and adds the device's Android id. updateFromMap writes a
 * received map back, and getLastUpdate turns the stored name-change time into a Firebase
 * Timestamp.
 */
package com.pelridex.albums.util;

import android.content.Context;

import com.google.firebase.Timestamp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class ProfilePrefs {

    public static void setContext(Context context) {
        ProfilePrefs.context = context;
    }
    /**
     * A profile counts as set only when a non-empty id is stored; the "" default makes a missing
     * id read as unset.
     */
    public static boolean isProfileSet() {
        return !(AppPrefs.getString("profile_id", "").equals(""));
    }

    public static void setProfileId(String userId) {
        AppPrefs.putString("profile_id", userId);
    }

    public static String getProfileId() {
        return AppPrefs.getString("profile_id", "");
    }

    /**
     * A changed name also records the time, which starts the wait before the next name change.
     */
    public static void setProfileName(String name) {
        // The comparison must run before the put below, since it reads the old name; a null name
        // throws here.
        if (!name.equals(getProfileName())) {
            AppPrefs.putLong("last_username_update", System.currentTimeMillis());
        }
        AppPrefs.putString("profile_name", name);
    }

    public static String getProfileName() {
        return AppPrefs.getString("profile_name", "");
    }

    public static void setProfileLogo(String logo) {
        AppPrefs.putString("profile_logo", logo);
    }

    private static Context context;

    public static String getProfileLogo() {
        // The same default logo appears again in toMap, so both copies need changing together.
        return AppPrefs.getString("profile_logo", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/profiles%2Fdef_account.png?alt=media&token=YOUR_STORAGE_TOKEN");
    }


    public static String getProfileFont() {
        return AppPrefs.getString("profile_font", "font2.otf");
    }

    public static String getProfileCommentColor() {
        return AppPrefs.getString("profile_comment_color", "#000000");
    }


    public static Map<String, Object> toMap() {
        Map<String, Object> profileMap = new HashMap<>();
        profileMap.put("USER_NAME", AppPrefs.getString("profile_name", ""));
        profileMap.put("USER_LOGO", AppPrefs.getString("profile_logo", "https://firebasestorage.googleapis.com/v0/b/app-bucket.example/o/profiles%2Fdef_account.png?alt=media&token=YOUR_STORAGE_TOKEN"));
        profileMap.put("USER_ID", AppPrefs.getString("profile_id", ""));

        profileMap.put("FONT", AppPrefs.getString("profile_font", "font2.otf"));
        profileMap.put("COLOR", AppPrefs.getString("profile_comment_color", "#000000"));
        // Comments count as allowed unless a false value has been stored.
        profileMap.put("ALLOW_COMMENT", AppPrefs.getBoolean("allow_comment", true));

        profileMap.put("LAST_UPDATE", getLastUpdate());

        profileMap.put("UID", AppPrefs.getAndroidId());


        return profileMap;
    }

    /**
     * The five string fields are written on every call; a missing key gives null from map.get,
     * which is passed to putString as is.
     */
    public static void updateFromMap(Map<String, Object> map) {
        AppPrefs.putString("profile_id", (String)map.get("USER_ID"));
        AppPrefs.putString("profile_name", (String)map.get("USER_NAME"));
        AppPrefs.putString("profile_logo", (String)map.get("USER_LOGO"));
        AppPrefs.putString("profile_font", (String)map.get("FONT"));
        AppPrefs.putString("profile_comment_color", (String)map.get("COLOR"));
        if(map.containsKey("ALLOW_COMMENT")) {
            // A null ALLOW_COMMENT value throws NullPointerException when unboxed.
            AppPrefs.putBoolean("allow_comment", (boolean)map.get("ALLOW_COMMENT"));
        }

        if(map.containsKey("LAST_UPDATE")) {
            // Converts the Timestamp to milliseconds and stores it as the last name-change time,
            // overwriting the value setProfileName records.
            Timestamp fts = (Timestamp)map.get("LAST_UPDATE");
            Calendar cal = Calendar.getInstance();
            cal.setTime(fts.toDate());
            AppPrefs.putLong("last_username_update", cal.getTimeInMillis());
        }
    }

    /**
     * With nothing stored, returns the moment three days before the call; otherwise returns the
     * stored millisecond time.
     */
    public static Timestamp getLastUpdate() {
        Calendar defCal = Calendar.getInstance();
        defCal.add(Calendar.DAY_OF_MONTH, -3);
        long lastTime = AppPrefs.getLong("last_username_update", defCal.getTimeInMillis());
        Calendar toConv = Calendar.getInstance();
        toConv.setTimeInMillis(lastTime);
        return new Timestamp(toConv.getTime());
    }


    public static boolean isCommentAllowed() {
        return AppPrefs.getBoolean("allow_comment", true);
    }

}
