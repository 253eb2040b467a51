package com.pelridex.albums.wa;

import android.content.Context;

import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;

import java.io.File;

/**
 * Loads one unpacked sticker pack from files/stickerpacks/&lt;identifier&gt;/contents.json.
 */
public final class StickerPackLoader {

    /**
     * Returns null when no pack directory has that name or its contents.json can't be read;
     * throws IllegalStateException when the file breaks the contents.json format.
     */
    public static StickerPack fetchStickerPack(Context context, String identifier) {
        // No sizes are set when the pack can't be read; the caller gets the same null.
        StickerPack pack = ContentFileParser.readSinglePack(context, ContentFileParser.PACK_TYPE.ALL, identifier);
        if (pack == null) {
            return null;
        }
        // The same folder StickerPackValidator and StickersMakerActivity build:
        // files/stickerpacks/<identifier>.
        File dir = new File(new File(context.getFilesDir(), "stickerpacks"), identifier);
        for (Sticker sticker : pack.stickers) {
            // File.length() gives 0 for a missing image, so a sticker whose file is gone gets size
            // 0 instead of an error.
            sticker.setSize(new File(dir, sticker.imageFileName).length());
        }
        return pack;
    }

    private StickerPackLoader() {
    }
}
