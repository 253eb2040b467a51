package com.pelridex.albums.wa;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;

import java.io.File;

/**
 * Checks an unpacked pack against WhatsApp's sticker rules before it is offered to WhatsApp.
 */
public final class StickerPackValidator {
    private static final int MAX_TEXT_LENGTH = 128;
    private static final int MIN_STICKERS = 3;
    private static final int MAX_STICKERS = 30;
    private static final int MAX_EMOJIS = 3;
    private static final int STICKER_SIZE = 512;
    /**
     * 100 * 1024 = 102400 bytes; the message divides by 1024, so it reads "100 KB" (and 51200
     * reads "50 KB").
     */
    private static final long STICKER_MAX_BYTES = 100 * 1024;
    private static final int TRAY_SIZE = 96;
    private static final long TRAY_MAX_BYTES = 50 * 1024;

    /**
     * Throws IllegalStateException naming the first rule the pack breaks.
     */
    public static void verifyStickerPackValidity(Context context, StickerPack pack) throws IllegalStateException {
        checkText("identifier", pack.identifier);
        // Runs after checkText, so a null or empty identifier fails with "cannot be empty" and
        // never reaches matches(). The pattern must cover the whole string.
        if (!pack.identifier.matches("[\\w.\\- ]+")) {
            throw new IllegalStateException("identifier may only hold letters, digits, _ - . and space: " + pack.identifier);
        }
        checkText("name", pack.name);
        checkText("publisher", pack.publisher);
        // A null sticker list counts as 0 and fails the minimum here, before the loop below reads
        // it.
        int count = pack.stickers == null ? 0 : pack.stickers.size();
        if (count < MIN_STICKERS || count > MAX_STICKERS) {
            throw new IllegalStateException("a pack needs " + MIN_STICKERS + " to " + MAX_STICKERS + " stickers, pack " + pack.identifier + " has " + count);
        }
        File dir = new File(new File(context.getFilesDir(), "stickerpacks"), pack.identifier);
        // The tray is checked before any sticker, so a bad tray is the error reported even when
        // stickers are bad too.
        checkImage(new File(dir, pack.trayImageFile), TRAY_SIZE, TRAY_MAX_BYTES);
        for (Sticker sticker : pack.stickers) {
            // A null or empty emoji list passes; only more than three fails.
            if (sticker.emojis != null && sticker.emojis.size() > MAX_EMOJIS) {
                throw new IllegalStateException("at most " + MAX_EMOJIS + " emojis per sticker: " + sticker.imageFileName);
            }
            checkImage(new File(dir, sticker.imageFileName), STICKER_SIZE, STICKER_MAX_BYTES);
        }
    }

    private static void checkText(String field, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException(field + " cannot be empty");
        }
        if (value.length() > MAX_TEXT_LENGTH) {
            throw new IllegalStateException(field + " is longer than " + MAX_TEXT_LENGTH + " characters: " + value);
        }
    }

    /**
     * The image must exist, be side x side pixels and at most maxBytes long.
     */
    private static void checkImage(File file, int side, long maxBytes) {
        // isFile() is also false for a directory. This check runs first because length() would
        // give 0 for a missing file and pass the size check.
        if (!file.isFile()) {
            throw new IllegalStateException("missing image file: " + file.getName());
        }
        // The size check runs before any decode, so an oversized file is never read.
        if (file.length() > maxBytes) {
            throw new IllegalStateException(file.getName() + " is larger than " + maxBytes / 1024 + " KB");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixels are allocated. A file that can't be decoded leaves
        // outWidth and outHeight at -1, so it fails the size check below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth != side || options.outHeight != side) {
            throw new IllegalStateException(file.getName() + " must be " + side + "x" + side + ", it is " + options.outWidth + "x" + options.outHeight);
        }
    }

    private StickerPackValidator() {
    }
}
