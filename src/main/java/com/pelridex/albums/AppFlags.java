package com.pelridex.albums;

/**
 * Build switches, fixed at compile time. These are the values of a plain release build.
 */
public final class AppFlags {

    /**
     * Turns on the verbose AppLogger output.
     */
    public static final boolean IS_PREMIUM = false;

    /**
     * Debug build: "dev_" FCM topics and per-tab accent colours.
     */
    public static final boolean IS_DEBUG = false;

    /**
     * Shorter background update delay and remote-config developer mode.
     */
    public static final boolean IS_FULL_VERSION = false;

    /**
     * Shows sticker pack validation errors to the user.
     */
    public static final boolean isFullApp = false;

    /**
     * Added to the random start range of an image's USES count.
     */
    public static final int CACHE_LIMIT = 400;

    /**
     * Firestore page size of the top-images and GIF lists (the local lists page by 20 too).
     */
    public static final int MAX_ITEMS_PER_PAGE = 20;

    /**
     * Only holds constants. They are compile-time constants and get inlined where they are used,
     * so changing one means rebuilding every class that reads it.
     */
    private AppFlags() {
    }
}
