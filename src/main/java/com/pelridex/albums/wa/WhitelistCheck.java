package com.pelridex.albums.wa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks WhatsApp (and WhatsApp Business) whether it already holds a sticker pack of this app.
 */
public final class WhitelistCheck {
    /**
     * The second entry is WhatsApp Business.
     */
    private static final String[] WHATSAPP_PACKAGES = {"com.whatsapp", "com.whatsapp.w4b"};

    /**
     * True when at least one WhatsApp is installed and every installed one has the pack; false
     * when none is installed or a query fails.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        boolean found = false;
        try {
            for (String whatsapp : WHATSAPP_PACKAGES) {
                // A package that is installed but disabled counts as not installed.
                if (!isInstalled(context.getPackageManager(), whatsapp)) {
                    continue;
                }
                found = true;
                // One installed app without the pack makes the whole answer false, even if the
                // other has it.
                if (!hasPack(context, whatsapp, identifier)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception from a query makes the answer false, the same as a missing pack.
            e.printStackTrace();
            return false;
        }
        return found;
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * WhatsApp's whitelist provider answers with one row whose "result" column is 1 when the pack
     * served by this app's sticker provider has been added.
     */
    private static boolean hasPack(Context context, String whatsapp, String identifier) {
        // The "authority" parameter must match the authority this app's sticker provider declares.
        // Otherwise WhatsApp looks in the wrong place.
        Uri uri = new Uri.Builder().scheme("content")
                .authority(whatsapp + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", context.getPackageName() + ".stickercontentprovider")
                .appendQueryParameter("identifier", identifier)
                .build();
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // A null cursor, as for a provider that doesn't exist, counts as not added.
        if (cursor == null) {
            return false;
        }
        try {
            // An empty cursor gives false. A missing "result" column throws, and isWhitelisted
            // turns that into false.
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        } finally {
            cursor.close();
        }
    }

    private WhitelistCheck() {
    }
}
