/*
 * Loads remote images as bitmaps through Glide and writes them out as PNG files, either to pass to
 * another app in a share intent or to keep for the gallery. shareImage and saveImage read the
 * directory_name preference first and then start an asynchronous load, so each returns before any
 * file exists; all file work happens later in onResourceReady. Saving then hands the written file
 * to MediaScanner, which shows the notification and toast. getCleanUrl only picks and trims a URL.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelridex.albums.R;
import com.pelridex.albums.data.ImageModel;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public final class ImageHelper {
    /**
     * Shared by both loaders: each written file takes a new int from it, which can be negative, as
     * the first argument to buildImagePath.
     */
    public static final SecureRandom random = new SecureRandom();
    static Context appContext;

    /**
     * Picks which URL to load for an image; for GIF or MP4 entries the gifQuality preference
     * (1, the url itself, unless chosen otherwise) chooses between url, extra3 and extra2, and any
     * other entry keeps url.
     */
    public static String getCleanUrl(ImageModel imageModel) {
        String url = imageModel.url;

        // The format test reads imageModel.url even when the preference then returns extra3 or
        // extra2, so only the main URL decides whether an entry counts as GIF or MP4.
        if (imageModel.url.contains(".gif") || imageModel.url.contains(".mp4")) {
            switch (AppPrefs.getInt(Constants.PrefKeys.gifQuality, 1)) {
                case 0:
                    url = imageModel.extra3;
                    // Only case 0 falls back to url, when extra3 holds "0". Case 2 returns extra2
                    // unchecked, and any value other than 0, 1 or 2 keeps url.
                    if (url.equals("0")) url = imageModel.url;
                    break;
                case 1:
                    url = imageModel.url;
                    break;
                case 2:
                    url = imageModel.extra2;
                    break;
            }
        }

        // strip the query string
        String[] split = url.split("\\?");
        // For example "a/b.gif?w=300" gives "a/b.gif" and a URL without "?" comes back whole,
        // while "?x" gives an empty string.
        return split[0];
    }

    /**
     * An empty name returns false without a lookup; otherwise a NameNotFoundException from the
     * PackageManager means not installed.
     */
    private static boolean isPackageInstalled(String packagename, Context context) {
        if (packagename.isEmpty()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * @param imageUrl url of the image to load
     * @param packageName    package name for the sharing app or empty showing the options
     * @param context        the context
     */
    public static void shareImage(final String imageUrl, final String packageName, final Context context) {
        // Read before the load and captured by the callback, so the folder is fixed when
        // shareImage is called.
        String directory_name = AppPrefs.getString("directory_name",
                context.getString(R.string.app_name));

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH);
        // No failure callback is overridden, so a failed load ends without a file, a share or any
        // message.
        Glide.with(context).asBitmap().load(imageUrl).apply(options).into(new SimpleTarget<Bitmap>() {

            @Override
            public void onLoadStarted(Drawable placeholder) {
                AppLogger.log("onLoadStarted 1");
            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                try {
                    AppLogger.log("Ready 1");
                    try {
                        final File imageFile = new File(AppPrefs.buildImagePath(random.nextInt(),
                                directory_name, ".png"));
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        // PNG is lossless and ignores the quality argument, so the 0 here still
                        // gives a full-quality copy.
                        resource.compress(Bitmap.CompressFormat.PNG, 0, fos);
                        fos.close();
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // NEW_TASK lets the share start from a context that is not an
                            // activity.
                            share.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The authority must match the FileProvider in the manifest, and the
                            // file must lie under one of its paths; otherwise getUriForFile throws
                            // and the catch below drops the share.
                            Uri uri = FileProvider.getUriForFile(context, "com.pelridex.albums.provider", imageFile);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.setType("image/png");
                            // An empty name and a package that is not installed both end at the
                            // system chooser; only an installed package gets the intent directly.
                            if (packageName.isEmpty()) {
                                try {
                                    context.startActivity(Intent.createChooser(share, "مشاركة بواسطة"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                if (isPackageInstalled(packageName, context)) {
                                    share.setPackage(packageName);
                                    // This start has no catch of its own, so if it throws, the
                                    // catch around the intent setup handles it.
                                    context.startActivity(share);
                                } else {
                                    try {
                                        context.startActivity(Intent.createChooser(share, "مشاركة بواسطة"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same load-and-write path as shareImage, but it loads imageModel.url as is rather than
     * through getCleanUrl.
     */
    public static void saveImage(final ImageModel imageModel, final Context thisContext) {
        // The application context is kept in a static field, so no activity outlives its screen.
        appContext = thisContext.getApplicationContext();
        final String loadUrl = imageModel.url;
        final String directory_name =
                AppPrefs.getString("directory_name",
                        thisContext.getString(R.string.app_name));
        try {

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            Glide.with(thisContext).asBitmap().load(loadUrl).apply(options).into(new SimpleTarget<Bitmap>() {

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    AppLogger.log("onLoadStarted 1");
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    try {
                        AppLogger.log("Ready 1");
                        try {
                            // The file is scanned twice, by this broadcast and by the MediaScanner
                            // created below; only the MediaScanner's completion shows the
                            // notification and toast.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            File imageFile = new File(AppPrefs.buildImagePath(random.nextInt(),
                                    directory_name, ".png"));
                            FileOutputStream fos = new FileOutputStream(imageFile);
                            resource.compress(Bitmap.CompressFormat.PNG, 0, fos);
                            fos.close();
                            Uri contentUri = Uri.fromFile(imageFile);

                            // The media scanner reads a file Uri.
                            mediaScanIntent.setData(contentUri);

                            thisContext.sendBroadcast(mediaScanIntent);
                            new MediaScanner(thisContext, imageFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
