/*
 * Writes verbose Android log lines under one fixed tag, but only while AppFlags.IS_PREMIUM is
 * true; with the flag off, every call returns without output. The overloads differ only in how
 * they build the message, and each wraps its work in a try so a logging failure never reaches the
 * caller. A separate helper turns a label into an image address.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.util.Log;

import com.pelridex.albums.AppFlags;

public final class AppLogger {

    private static Context context;

    public static void setContext(Context context) {
        AppLogger.context = context;
    }

    /**
     * Logs the string exactly as given; any exception is caught and dropped without output.
     */
    public static void log(String string)  {

        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", string);
            }
        } catch(Exception e) {

        }
    }

    /**
     * The int, long, float and boolean overloads join label and value with a single space, so
     * log("count", 5) writes "count 5".
     */
    public static void log(String label, int item) {


        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label + " " + Integer.toString(item));
            }
        } catch(Exception e) {

        }

    }

    public static void log(String label, long item) {

        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label + " " + Long.toString(item));
            }
        } catch(Exception e) {

        }
    }

    public static void log(String label, float item) {


        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label + " " + Float.toString(item));
            }
        } catch(Exception e) {

        }
    }

    public static void log(String label, boolean item) {


        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label + " " + Boolean.toString(item));
            }
        } catch(Exception e) {

        }
    }

    /**
     * Unlike the number overloads, joins with ": " and prints a caught exception's stack trace
     * instead of dropping it.
     */
    public static void log(String label, String item) {


        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label + ": " + item);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the exception as Log.v's throwable argument, so its stack trace is written under the
     * label.
     */
    public static void log(String label, Exception item) {
        try {
            if (AppFlags.IS_PREMIUM) {
                Log.v("com.pelridex.albums", label, item);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces every "sc" in the label, not only a leading one, with an http prefix, then appends
     * .jpg through ImageNames; a null label throws.
     */
    public static String toImageUrl(String label) {
        return ImageNames.withJpgExtension(label.replace("sc", "http://farm"));
    }


}
