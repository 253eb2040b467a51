package com.pelridex.albums.wa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

/**
 * The packs under files/stickerpacks, as WhatsApp reads them after an ENABLE_STICKER_PACK request:
 * metadata[/&lt;identifier&gt;], stickers/&lt;identifier&gt; and the image files as
 * stickers_asset/&lt;identifier&gt;/&lt;file&gt;.
 */
public class StickerContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; each call fetches the packs when it is asked.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // stickers/<identifier>: an unknown identifier gives an empty cursor rather than an error.
        if (segments.size() == 2 && "stickers".equals(segments.get(0))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            StickerPack pack = StickerPackLoader.fetchStickerPack(getContext(), segments.get(1));
            if (pack != null) {
                for (Sticker sticker : pack.stickers) {
                    // The emojis become one comma-joined string, e.g. two emojis give "a,b".
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
            return cursor;
        }
        // Anything other than metadata or metadata/<identifier> is rejected, e.g. metadata/x/y or
        // an empty path.
        if (segments.isEmpty() || !"metadata".equals(segments.get(0)) || segments.size() > 2) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
                "sticker_pack_publisher_email", "sticker_pack_publisher_website",
                "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website"});
        // metadata lists every pack; metadata/<identifier> gives one row, or none when the
        // identifier is unknown, because null packs are skipped below.
        List<StickerPack> packs = segments.size() == 1
                ? ContentFileParser.readAllPacks(getContext(), ContentFileParser.PACK_TYPE.ALL)
                : Collections.singletonList(StickerPackLoader.fetchStickerPack(getContext(), segments.get(1)));
        for (StickerPack pack : packs) {
            if (pack != null) {
                // Values follow the column order above; sticker_pack_icon carries the tray file
                // name.
                cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                        pack.androidPlayStoreLink, pack.iosAppStoreLink, pack.publisherEmail, pack.publisherWebsite,
                        pack.privacyPolicyWebsite, pack.licenseAgreementWebsite});
            }
        }
        return cursor;
    }

    /**
     * Only the tray icon and the stickers that a pack's contents.json names can be opened.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        StickerPack pack = segments.size() == 3 && "stickers_asset".equals(segments.get(0))
                ? StickerPackLoader.fetchStickerPack(getContext(), segments.get(1)) : null;
        String fileName = segments.size() == 3 ? segments.get(2) : null;
        // fileName is read only when pack is non-null, and pack is non-null only for three
        // segments, so fileName is set here.
        boolean named = pack != null && fileName.equals(pack.trayImageFile);
        for (int i = 0; pack != null && i < pack.stickers.size(); i++) {
            named |= fileName.equals(pack.stickers.get(i).imageFileName);
        }
        // Only the tray file and the sticker files named in the pack get past this point.
        if (!named) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(new File(new File(getContext().getFilesDir(), "stickerpacks"), segments.get(1)), fileName);
        // The descriptor covers the whole file, from offset 0 to its length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String vendor = "/vnd." + uri.getAuthority() + ".";
        // Any three-segment URI is an asset: a .png name gives image/png and every other name
        // gives image/webp.
        if (segments.size() == 3) {
            return segments.get(2).endsWith(".png") ? "image/png" : "image/webp";
        }
        if ("stickers".equals(segments.get(0))) {
            return "vnd.android.cursor.dir" + vendor + "stickers";
        }
        // metadata alone is a dir type; metadata/<identifier> is an item type, e.g.
        // vnd.android.cursor.item/vnd.<authority>.metadata.
        return (segments.size() == 1 ? "vnd.android.cursor.dir" : "vnd.android.cursor.item") + vendor + "metadata";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read only, so every write throws.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
