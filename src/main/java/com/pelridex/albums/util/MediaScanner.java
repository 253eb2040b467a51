/*
 * Runs one media-scanner pass for one file and then tells the user. The constructor connects, the
 * connected callback starts the scan, and the completion callback shows the notification and toast
 * and then disconnects.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelridex.albums.R;

import java.io.File;

public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    public static String flyPrefix = "fly.";
    Context context;

    private final File file;
    private final MediaScannerConnection connection;
    private int attempts = 1;


    public MediaScanner(Context context, File imagefile) {
        this.file = imagefile;
        this.context = context;

        connection = new MediaScannerConnection(context, this);
        connection.connect();

    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        try {
            AppLogger.log("setSaveUri", path);
            if (AppPrefs.getBoolean("notify_image_save_not", true)) {
                // Both branches make the same call. Only the non-GIF branch catches
                // NumberFormatException itself; other failures go to the outer catch.
                if (file.getAbsolutePath().endsWith(".gif")) {
                    NotificationHelper.showImageSavedNotification(context, context
                            .getString(R.string.image_saved), uri, new File(path));
                } else {
                    try {
                        NotificationHelper.showImageSavedNotification(context,
                                context.getString(R.string.image_saved), uri, new File(path));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Posted through a main-looper Handler so the toast runs on the UI thread whichever
            // thread delivers this callback; "$" in the text becomes the directory_name
            // preference.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ToastUtil.showToast(context.getString(R.string.image_saved)
                                        .replace("$",
                                                AppPrefs.getString("directory_name",
                                                        context.getString(R.string.app_name))
                                        ), ToastUtil.ToastStyle.defaultStyle
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is outside the try, so the connection is released even if the notification or toast
        // throws.
        connection.disconnect();
    }
}
