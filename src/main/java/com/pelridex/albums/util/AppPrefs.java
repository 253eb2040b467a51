/*
 * Static helpers over the app's default SharedPreferences plus a few device queries, all working
 * through one context that setContext must store before anything else is called. The plain put
 * methods commit each value synchronously. The two config importers write one key at a time, so a
 * failure part way leaves the keys already written in place. Time helpers store epoch milliseconds
 * and measure whole units back from now: isExpired and putDaysFromNow share that format for
 * deadlines, and getRelativeTime builds display text from elapsedUnits.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelridex.albums.ads.InterstitialAdManager;
import com.pelridex.albums.fcm.TopicSubscriber;
import com.pelridex.albums.fragment.SettingsFragment;
import com.pelridex.albums.network.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class AppPrefs {

    private static Context context;

    public static void setContext(Context mContext) {
        context = mContext;
    }

    /**
     * A missing "last_update_time" defaults to one day ago, so the result is then 24. Hours are
     * truncated by integer division, so 90 minutes gives 1. The last log line counts minutes down
     * from 180.
     */
    public static long hoursSinceLastUpdate() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, -1);
        long pastDate = getLong("last_update_time", now.getTimeInMillis());

        Calendar currentDate = Calendar.getInstance();
        long diff = currentDate.getTimeInMillis() - pastDate;
        long days = diff / DateUtils.DAY_IN_MILLIS;
        long hours = diff / DateUtils.HOUR_IN_MILLIS;
        long minutes = diff / 1000 / 60;

        AppLogger.log("Last update before: " + Long.toString(days));
        AppLogger.log("Last update before hh: " + Long.toString(hours));
        AppLogger.log("Last update before mm: " + Long.toString(minutes));
        AppLogger.log("Last update mm remain: " + Long.toString(180 - minutes));

        return hours;
    }

    /**
     * commit writes to disk before returning, so it blocks the calling thread. Each put opens its
     * own editor and does its own write.
     */
    public static void putLong(String key, long value) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getLong(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static String getString(String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    public static String buildImagePath(int aid, String albumName, String ext) {
        // Removing '-' turns a negative id into a positive one in the file name, so -42 and 42
        // share a file. For example, aid -42, album "Cats" and ext ".jpg" give
        // .../Pictures/Cats/42.jpg. ext must include its dot.
        String fileNumber = String.valueOf(aid).replace("-", "");
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File albumDir = new File(picturesDir.getAbsolutePath() + "/" + albumName + "/");
        albumDir.mkdirs();
        return picturesDir.getAbsolutePath() + "/" + albumName + "/" + fileNumber + ext;
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A missing key is set to three days ahead on its first check, so an unset key expires three
     * days later. A key is expired once its stored time is at or before now.
     */
    public static boolean isExpired(String key) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 3);
        long pastDate = getLong(key, now.getTimeInMillis());
        // Writing the value back fixes the three-day default on the first check, so later checks
        // count toward that same moment rather than a fresh one.
        putLong(key, pastDate);
        Calendar currentDate = Calendar.getInstance();
        long diff = pastDate - currentDate.getTimeInMillis();
        // diff / 1000 / 60 is integer division, so seconds are dropped before the float steps. A
        // deadline 30 seconds away gives 0 minutes and already counts as expired.
        float days = diff / 1000 / 60 / 60.0F / 24.0F;
        return (days <= 0);
    }

    /**
     * Stores now plus the given calendar days as epoch milliseconds. isExpired then reports the
     * key as expired once that moment is reached, and a negative count marks it expired at once.
     */
    public static void putDaysFromNow(String key, int days) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, days);
        putLong(key, now.getTimeInMillis());
    }

    /**
     * Copies Firebase Remote Config values into preferences. Numeric flags become true only for
     * exactly 1, longs are cast to int, and a few longs are stored as text, so 2 becomes "2". Each
     * inner try lets a failure in its group, the ads or the lookup keys, end only that group. A
     * failure anywhere else ends the import silently.
     */
    public static void applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        try {
            // Matches the stored text against the config's true/false patterns, first set then second
            boolean show_comments = remoteConfig.getBoolean("show_comments");
            putBoolean("show_comments", show_comments);

            try {
                String max_ads = "" + remoteConfig.getLong("max_full_ads_count");
                putString("max_full_ads_count", max_ads);

                // The cast keeps only the low 32 bits, so values outside int range wrap.
                int admob_banner_size = (int) remoteConfig.getLong("admob_banner_size");
                putInt("admob_banner_size", admob_banner_size);

                String show_ad_at_start_up = "" + remoteConfig.getLong("show_ad_at_start_up");
                putString("show_ad_at_start_up", show_ad_at_start_up);

                String show_ad_during_manual_update = "" + remoteConfig.getLong("show_ad_during_manual_update");
                putString("show_ad_during_manual_update", show_ad_during_manual_update);

                int banner_type = (int) remoteConfig.getLong("banner_type");
                putInt("banner_type", banner_type);

                int nativeType = (int) remoteConfig.getLong(Constants.PrefKeys.nativeType);
                putInt(Constants.PrefKeys.nativeType, nativeType);

                int nativeStartAt = (int) remoteConfig.getLong("NATIVE_START_AT");
                putInt("NATIVE_START_AT", nativeStartAt);

                int adsIncrement = (int) remoteConfig.getLong("ADS_INCREAMENT");
                putInt("ADS_INCREAMENT", adsIncrement);

                int numberOfAdvancedAds = (int) remoteConfig.getLong("NUMBER_OF_ADVANCED_ADS");
                putInt("NUMBER_OF_ADVANCED_ADS", numberOfAdvancedAds);


                boolean bannerStatus = remoteConfig.getLong(Constants.PrefKeys.bannerStatus) == 1 ? true : false;
                putBoolean(Constants.PrefKeys.bannerStatus, bannerStatus);

                boolean fullStatus = remoteConfig.getLong(Constants.PrefKeys.fullStatus) == 1 ? true : false;
                putBoolean(Constants.PrefKeys.fullStatus, fullStatus);

                boolean nativeStatus = remoteConfig.getLong(Constants.PrefKeys.nativeStatus) == 1 ? true : false;
                putBoolean(Constants.PrefKeys.nativeStatus, nativeStatus);

            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean showGif = remoteConfig.getLong(Constants.PrefKeys.showGif) == 1 ? true : false;
            putBoolean(Constants.PrefKeys.showGif, showGif);


            int more_apps_version = (int) remoteConfig.getLong("more_apps_version");
            putInt("more_apps_version", more_apps_version);

            String more_apps_url = remoteConfig.getString("more_apps_url");
            putString("more_apps_url", more_apps_url);

            String show_welcome = remoteConfig.getString("show_welcome");
            putString("show_welcome", show_welcome);

            try {
                String giphy_api_key = remoteConfig.getString("giphy_api_key");
                putString("giphy_api_key", giphy_api_key);
                String flickr_api_key = remoteConfig.getString("flickr_api_key");
                putString("flickr_api_key", flickr_api_key);
                String contact_us_email = remoteConfig.getString("contact_us_email");
                putString("contact_us_email", contact_us_email);
                String help_url = remoteConfig.getString("help_url");
                putString("help_url", help_url);
                // get_started_url is given the same value as help_url.
                putString("get_started_url", remoteConfig.getString("help_url"));
                boolean SHOW_IMAGES_RANDOMLY = remoteConfig.getLong("SHOW_IMAGES_RANDOMLY") == 1 ? true : false;
                putBoolean("SHOW_IMAGES_RANDOMLY", SHOW_IMAGES_RANDOMLY);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
        }
    }

    /**
     * Copies server JSON fields into preferences. getString throws for a missing key and parseInt
     * for a non-number, and where that happens decides how much is kept. dbv, cats_version,
     * more_apps_version and more_apps_url are required, and a failure in any of them ends the
     * import silently. The ad group logs and continues. The text group logs and returns, skipping
     * help_version, show_thum and startup_img, which otherwise each fail on their own.
     */
    public static void applyServerConfig(JSONObject json) {
        try {
            String dbv = json.getString("dbv");
            int iDbv = Integer.parseInt(dbv);
            // remote_dbv is written here and again, with the same value, in the text group.
            putInt("remote_dbv", iDbv);

            String cats_version = json.getString("cats_version");
            long iCatsVersion = Long.parseLong(cats_version);
            putLong("cats_version", iCatsVersion);

            try {
                String admob_banner_size = json.getString("admob_banner_size");
                int iAdmob_banner_size = Integer.parseInt(admob_banner_size);
                putInt("admob_banner_size", iAdmob_banner_size);

                String show_ad_at_start_up = json.getString("show_ad_at_start_up");
                putString("show_ad_at_start_up", show_ad_at_start_up);

                String show_ad_during_manual_update = json.getString("show_ad_during_manual_update");
                putString("show_ad_during_manual_update", show_ad_during_manual_update);

                String ad_move = json.getString("ad_move");
                // ad_move and ad_click arrive as text and are stored as ints, so a non-numeric
                // value ends the ad group at that key, leaving the keys before it written.
                putInt("ad_move", Integer.parseInt(ad_move));

                String ad_click = json.getString("ad_click");
                putInt("ad_click", Integer.parseInt(ad_click));

                String banner_type = json.getString("banner_type");
                putInt("banner_type", Integer.parseInt(banner_type));

            } catch (Exception e) {
                e.printStackTrace();
            }

            String more_apps_version = json.getString("more_apps_version");
            putInt("more_apps_version", Integer.parseInt(more_apps_version));

            String more_apps_url = json.getString("more_apps_url");
            putString("more_apps_url", more_apps_url);

            try {

                String allow_manual_update = json.getString("allow_manual_update");
                putString("allow_manual_update", allow_manual_update);
                String facebook_page = json.getString("facebook_page");
                putString("facebook_page", facebook_page);
                String wait_between_update = json.getString("wait_between_update");
                putString("wait_between_update", wait_between_update);
                String fliker_api_key = json.getString("fliker_api_key");
                putString("fliker_api_key", fliker_api_key);
                dbv = json.getString("dbv");
                iDbv = Integer.parseInt(dbv);
                putInt("remote_dbv", iDbv);

                String contact_us_email = json.getString("contact_us_email");
                putString("contact_us_email", contact_us_email);
                String help_url = json.getString("help_url");
                putString("help_url", help_url);
                putString("get_started_url", json.getString("help_url"));

                String update_title = json.getString("update_title");
                putString("update_title", update_title);
                String update_message = json.getString("update_message");
                putString("update_message", update_message);

                String feeling = json.getString("feeling");
                putString("feeling", feeling);

                String share_app_with_friend_msg = json.getString("share_app_with_friend_msg");
                putString("share_app_with_friend_msg", share_app_with_friend_msg);

                String help_you_to_use_the_app_title =
                        json.getString("help_you_to_use_the_app_title");
                putString("help_you_to_use_the_app_title", help_you_to_use_the_app_title);

                String help_you_to_use_the_app_msg = json.getString("help_you_to_use_the_app_msg");
                putString("help_you_to_use_the_app_msg", help_you_to_use_the_app_msg);

                String feedback_title = json.getString("feedback_title");
                putString("feedback_title", feedback_title);

                String feedback_msg = json.getString("feedback_msg");
                putString("feedback_msg", feedback_msg);

                String feedback2_title = json.getString("feedback2_title");
                putString("feedback2_title", feedback2_title);

                String feedback2_msg = json.getString("feedback2_msg");
                putString("feedback2_msg", feedback2_msg);

                String images_msg = json.getString("images_msg");
                putString("images_msg", images_msg);

                String curr_app_ver_url = json.getString("curr_app_ver_url");
                putString("curr_app_ver_url", curr_app_ver_url);

                String curr_app_msg = json.getString("curr_app_msg");
                putString("curr_app_msg", curr_app_msg);

                String curr_app_ver = json.getString("curr_app_ver");
                // curr_app_ver and memory_lru are stored as ints, while images_limit, feed_limit
                // and more_limit are kept as text.
                putInt("curr_app_ver", Integer.parseInt(curr_app_ver));

                String memory_lru = json.getString("memory_lru");
                putInt("memory_lru", Integer.parseInt(memory_lru));

                String images_limit = json.getString("images_limit");
                putString("images_limit", images_limit);

                String feed_limit = json.getString("feed_limit");
                putString("feed_limit", feed_limit);

                String more_limit = json.getString("more_limit");
                putString("more_limit", more_limit);

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            // help_updated is true when the server's help_version differs from the stored one,
            // which defaults to 0. Stored 3 and received 4 sets true and stores 4; receiving 4
            // again next time sets false.
            int help_version_current = getInt("help_version", 0);
            String help_version = json.getString("help_version");
            int ihelp_version = Integer.parseInt(help_version);
            boolean updated = (help_version_current != ihelp_version);
            putBoolean("help_updated", updated);
            putInt("help_version", ihelp_version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int show_thum = json.getInt("show_thum");
            // Only 1 turns the thumbnail flag on; any other number turns it off.
            putBoolean("show_thum", show_thum == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String startup_img = json.getString("startup_img");
            putString("startup_img", startup_img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static List<String> listAssets(String folder) {
        List<String> files = new ArrayList<>();
        try {
            // An IOException leaves the list empty. The names are those AssetManager lists
            // directly inside the folder, without the folder prefix.
            for (String s : context.getAssets().list(folder))
                files.add(s);
        } catch (IOException ignored) {
        }
        return files;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns true at the first line of /etc/hosts containing "admob" or "facebook", matched
     * case-sensitively anywhere in the line, including comment lines. A missing or unreadable file
     * gives false.
     */
    public static boolean isAdsBlockedByHosts() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            while ((line = reader.readLine()) != null) {
                if ((line.contains("admob") || line.contains("facebook"))) {
                    reader.close();
                    return true;
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;

    }

    public static String resolveUrl(String url) {
        // URLs containing ".sf." get that text replaced with Constants.flickrDomainSuffix and then
        // pass through AppLogger.toImageUrl. All other URLs go through the replacements below. A
        // null url throws.
        if (url.contains(".sf.")) {
            url = url.replace(".sf.", Constants.flickrDomainSuffix);
            url = AppLogger.toImageUrl(url);
        } else {
            url = url.replace(InterstitialAdManager.cfSeparator,
                    SettingsFragment.urlPrefix + MediaScanner.flyPrefix);
            // Only the part of HttpClient.credentials before its first '@' is used; with no '@',
            // the whole string is used.
            url = url.replace(TopicSubscriber.topicGroup, "http://" + HttpClient.credentials.split("@")[0]);
            url = ImageNames.withJpgExtension(url);
        }
        return url;
    }

    public static AdRequest buildTestDeviceConfig() {
        // Builds a new request with a fixed list of device ids registered as ad test devices.
        return new AdRequest.Builder().addTestDevice("A06C937F192C0519F7118979C0B0CC7A")
                .addTestDevice("0619C958CBC1ED816F32CDE869A7ABE6").addTestDevice("BC371E5BD3ECDCF0A613E1BA3BC53143")
                .addTestDevice("F7837C3C2834E2A4E6D1666FFCF668B4").addTestDevice("BC371E5BD3ECDCF0A613E1BA3BC53143")
                .addTestDevice("6D362709F36DEBDAACDBF7A3957E32A1").addTestDevice("779516AAAE37919F804E92E022D11D40")
                .addTestDevice("779516AAAE37919F804E92E022D11D40").addTestDevice("314555203AF7BBF8A3F6EF2FFF4CE80E")
                .addTestDevice("08BB40619B35B408BD462C3BB1783479").addTestDevice("A5E4FF636888EAF01191F926A1219E88")
                .addTestDevice("02F3938A03FA5E9C328ADF2C76ED2AF8").addTestDevice("314555203AF7BBF8A3F6EF2FFF4CE80E")
                .addTestDevice("7E1F9E5F4366FB63CB48918D2AF89292").addTestDevice("08BB40619B35B408BD462C3BB1783479")
                .addTestDevice("8853FD704D86A045809E2904EF401007").addTestDevice("71281F17709D01143DDB8D8AEE18845E")
                .addTestDevice("124D6185174E309CFAD052BD00D23FEC").addTestDevice("496DFE4C67CA12FEBCB475A1CE7182D8")
                .addTestDevice("71281F17709D01143DDB8D8AEE18845E").addTestDevice("656872E3B8A46B0B580B4441BEEF345F")
                .addTestDevice("8A4DFCAB45CF5444C401CAC0F3CFC4AA").addTestDevice("6D362709F36DEBDAACDBF7A3957E32A1")
                .addTestDevice("68F094436005FA2888297D656CB3125E").addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
    }

    /**
     * Returns false while no context is stored or on any exception. Returning true needs an active
     * network that is both available and connected.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager con = null;

            if (context == null) {
                AppLogger.log("con is NULL");
                return false;
            }

            con = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            return ((con.getActiveNetworkInfo() != null) && con.getActiveNetworkInfo().isAvailable()
                    && con.getActiveNetworkInfo().isConnected());
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Counts from 1 up to max, then wraps to 1. A missing key reads as 1, so the first call
     * returns 2, and with max 100 a stored 100 becomes 1. Only an exact match wraps, so a stored
     * value above max keeps growing. apply writes asynchronously, and the returned value is the
     * one queued.
     */
    public static int incrementCounter(String key, int max) {
        int counter = getInt(key, 1);
        if (counter == max) {
            counter = 1;
        } else {
            counter++;
        }
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, counter);
        editor.apply();
        return counter;
    }

    public static String nextFragmentTag() {
        // Tags cycle through frg_1 to frg_100, so a tag repeats after 100 calls. On fresh
        // preferences the first tag is frg_2.
        return "frg_" + Integer.toString(incrementCounter("tag", 100));
    }

    /**
     * Builds a newline-separated summary: app name, fixed version text, manufacturer and model, OS
     * release and SDK level, and the Google Play services versionCode, ending with a blank line.
     * Without Play services that value is left out but its line break stays. Any other exception,
     * such as an unset context, returns empty text.
     */
    public static String buildDeviceInfo() {
        StringBuilder all = new StringBuilder();
        try {
            final String appName = "com.pelridex.albums";
            final String appVer = "3.0.1";

            String sep = "\n";

            all.append("App: " + appName);
            all.append(sep);
            all.append("App Version: " + appVer);
            all.append(sep);

            all.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            all.append(sep);
            all.append("OS: " + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
            all.append(sep);

            try {
                PackageInfo gmsInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                all.append("Play Ver: " + Integer.toString(gmsInfo.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            all.append(sep);
            all.append(sep);
            return all.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Measures the time from timeInMillis to now, truncated to whole units by integer division.
     * Calendar.MINUTE, Calendar.HOUR and Calendar.DATE pick the unit, and any other value,
     * including Calendar.HOUR_OF_DAY, falls back to days. Future times give zero or negative
     * counts, so 90 seconds ahead gives -1 minute.
     */
    private static long elapsedUnits(long timeInMillis, int unit) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        long lastUpdateTime = cal.getTimeInMillis();
        Calendar currentDate = Calendar.getInstance();
        long diff = currentDate.getTimeInMillis() - lastUpdateTime;
        long days = diff / DateUtils.DAY_IN_MILLIS;
        long hours = diff / DateUtils.HOUR_IN_MILLIS;
        long minutes = diff / 1000 / 60;

        switch (unit) {
            case Calendar.MINUTE:
                return minutes;
            case Calendar.HOUR:
                return hours;
            case Calendar.DATE:
                return days;
        }

        return days;
    }

    /**
     * Starts from Android's relative span, accurate to the minute, and then overrides it. Under a
     * minute (mins 0), languages whose code contains "ar" or "en" get fixed text, and exactly one
     * minute in "ar" gets fixed text too. Two or more whole days ago, with a context stored, gives
     * a date-time string, so 36 hours keeps the span while 50 hours shows the date.
     */
    public static String getRelativeTime(long timeInMillis) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        CharSequence relTime =
                DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis(),
                        Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_TIME);

        try {
            long mins = elapsedUnits(cal.getTimeInMillis(), Calendar.MINUTE);
            long hours = elapsedUnits(cal.getTimeInMillis(), Calendar.HOUR);
            long days = elapsedUnits(cal.getTimeInMillis(), Calendar.DATE);

            // getLanguage returns only the language code, so the region plays no part; an English
            // device in any region gets "Now".
            if (
                    (mins == 0) &&
                            (
                                    Locale.getDefault().getLanguage().toLowerCase()
                                            .contains("ar")
                            )
            ) {
                relTime = "الأن";
            }
            if (
                    (mins == 0) &&
                            (
                                    Locale.getDefault().getLanguage().toLowerCase()
                                            .contains("en")
                            )
            ) {
                relTime = "Now";
            }
            if (mins == 1 &&
                    Locale.getDefault().getLanguage().toLowerCase()
                            .contains("ar")) {
                relTime = "قبل دقيقة";
            }
            if (days > 1) {
                if (context != null) {
                    relTime = DateUtils.getRelativeDateTimeString(
                            context,
                            cal.getTimeInMillis(),
                            Calendar.getInstance().getTimeInMillis(),
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_SHOW_DATE
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return relTime.toString();
    }

    public static long getElapsedMillis(String key) {
        // A missing key defaults to now, so the result is about 0 rather than a large gap. A
        // stored future time gives a negative value.
        long lastTime = getLong(key, Calendar.getInstance().getTimeInMillis());
        return Calendar.getInstance().getTimeInMillis() - lastTime;
    }

}
