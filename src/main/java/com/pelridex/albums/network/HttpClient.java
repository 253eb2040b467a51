package com.pelridex.albums.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helper for the JSON lists (Flickr photosets, sticker packs).
 */
public final class HttpClient {

    /**
     * "host@account" of the image server; AppPrefs.resolveUrl takes the host part.
     */
    public static String credentials = "img.example@albums";

    /**
     * Returns the response body as UTF-8 text; throws on a network error or a non-2xx status.
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s of waiting for each read, not for the whole body.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any status outside 200-299, including a redirect that was not followed, becomes an
            // IOException naming the code and URL.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, and also when the status check throws.
            connection.disconnect();
        }
    }

    private HttpClient() {
    }
}
