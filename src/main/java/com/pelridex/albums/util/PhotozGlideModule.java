/*
 * Configures Glide from one check of whether the device is low on RAM. Low-RAM devices decode to
 * RGB_565, which uses 2 bytes per pixel and drops alpha, and get the LOW memory category. Other
 * devices decode to ARGB_8888 and use NORMAL. With manifest parsing off, Glide does not look for
 * modules declared in the manifest.
 */
package com.pelridex.albums.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class PhotozGlideModule extends AppGlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        AppLogger.log("PhotozGlideModule", "applyOptions");
        if (isLowRamDevice(context)) {
            builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
        } else {
            builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
        }
    }

    private static boolean isLowRamDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // isLowRamDevice exists only from KitKat on, so older devices, like a missing
        // ActivityManager, are treated as low on RAM.
        if (activityManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        boolean lowRam = activityManager.isLowRamDevice();
        AppLogger.log("isLowRamDevice", lowRam);
        return lowRam;
    }

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        if (isLowRamDevice(context)) {
            // LOW gives Glide a smaller memory cache and bitmap pool than NORMAL.
            glide.setMemoryCategory(MemoryCategory.LOW);
            AppLogger.log("PhotozGlideModule", "registerComponents LOW");
        } else {
            glide.setMemoryCategory(MemoryCategory.NORMAL);
            AppLogger.log("PhotozGlideModule", "registerComponents NORMAL");
        }
    }

    @Override
    public final boolean isManifestParsingEnabled() {
        return false;
    }
}
