/*
 * Appends ".jpg" to the given path unconditionally, so "a" becomes "a.jpg".
 */
package com.pelridex.albums.util;

public final class ImageNames {

    public static String withJpgExtension(String path) { return path + ".jpg"; }
}
