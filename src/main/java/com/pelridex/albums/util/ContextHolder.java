/*
 * Holds one Context in a static field that each setContext call replaces.
 */
package com.pelridex.albums.util;

import android.content.Context;

public final class ContextHolder {
    private static Context context;
    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

}
