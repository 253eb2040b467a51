/*
 * Checks the file rules under the sticker features against the application's real files and cache
 * directories, driving each part directly with handmade input: zip extraction, contents.json
 * loading, the server list parser and the content provider. The helpers work together: pack builds
 * a one-pack JSON string, write puts it in stickerpacks/<dir>/contents.json, and rejected loads
 * that folder and expects an IllegalStateException whose message names the broken rule. Each case
 * uses its own folder name.
 */
package com.pelridex.albums;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelridex.albums.data.StickerPack;
import com.pelridex.albums.data.StickersPackModel;
import com.pelridex.albums.fragment.StickersFragment;
import com.pelridex.albums.util.StickerPackParser;
import com.pelridex.albums.util.Unzipper;
import com.pelridex.albums.wa.ContentFileParser;
import com.pelridex.albums.wa.StickerContentProvider;
import com.pelridex.albums.wa.StickerPackLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the sticker jobs rest on: unpacking a zip, contents.json, the server list, the provider. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackRulesTest {
    /**
     * The folders that all the tested code reads and writes live under this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void zipEntriesOutsideThePackFolderAreNotWritten() throws Exception {
        // An id that climbs out of the packs folder yields null, while a plain id creates and
        // returns its folder.
        assertNull(StickersFragment.getPackDirectory(context, "../escape"));
        File dir = StickersFragment.getPackDirectory(context, "zip1");
        assertTrue(dir.isDirectory());
        File zip = new File(context.getCacheDir(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries try to escape the pack folder: a directory one level up, a file one
            // level up, and a path that goes down once and then climbs twice. Only contents.json
            // stays inside.
            for (String name : new String[]{"../outside/", "../outside.txt", "inner/../../outside2.txt", "contents.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        new Unzipper(zip.getAbsolutePath(), dir.getAbsolutePath()).extract();
        assertEquals(List.of("contents.json"), List.of(dir.list()));
        // Listing the parent shows that nothing was written beside zip1, and the zip itself is
        // expected to be removed once it has been extracted.
        assertEquals(List.of("zip1"), List.of(dir.getParentFile().list()));
        assertFalse(zip.exists());
    }

    @Test
    public void contentsJsonChecks() throws Exception {
        write("good", "{\"sticker_packs\":[" + pack("good", "a.webp") + "]}");
        // The sticker named in contents.json must exist in the folder, and 123 zero bytes are
        // expected to pass.
        Files.write(new File(context.getFilesDir(), "stickerpacks/good/a.webp").toPath(), new byte[123]);
        StickerPack good = StickerPackLoader.fetchStickerPack(context, "good");
        assertEquals("Good", good.name);
        assertEquals("a.webp", good.stickers.get(0).imageFileName);
        assertEquals(List.of("\u263A"), good.stickers.get(0).emojis);
        // A folder that was never written gives null rather than an exception.
        assertNull(StickerPackLoader.fetchStickerPack(context, "absent"));

        // The cases are a .png sticker, a file name starting with two dots, an identifier with a
        // path separator, a missing publisher, an empty pack list and an unknown top-level field.
        rejected("png", "{\"sticker_packs\":[" + pack("png", "a.png") + "]}", "webp");
        rejected("climb", "{\"sticker_packs\":[" + pack("climb", "..a.webp") + "]}", "directory traversal");
        rejected("id", "{\"sticker_packs\":[" + pack("../id", "a.webp") + "]}", "directory traversal");
        rejected("nopub", "{\"sticker_packs\":[" + pack("nopub", "a.webp").replace("\"publisher\":\"Studio\",", "") + "]}", "publisher");
        rejected("empty", "{\"sticker_packs\":[]}", "cannot be empty");
        rejected("extra", "{\"sticker_packs\":[" + pack("extra", "a.webp") + "],\"more\":1}", "unknown field");
    }

    @Test
    public void serverListMarksDownloadedPacksAndStopsAtABrokenEntry() throws Exception {
        // Creating list2's folder makes it count as downloaded, which is status 2 against list1's
        // status 1.
        StickersFragment.getPackDirectory(context, "list2");
        // list3 has no name, so parsing stops there and the well-formed list4 is dropped, which
        // leaves 2 packs.
        List<StickersPackModel> packs = StickerPackParser.parsePacks("["
                + "{\"identifier\":\"list1\",\"name\":\"One\",\"publisher_name\":\"P\",\"pack_url\":\"http://cdn.stickers.example/stickers/list1.zip\","
                + "\"download_size\":2048,\"stickers_count\":5,\"preview_images\":{\"0\":\"http://cdn.stickers.example/p0.webp\"}},"
                + "{\"identifier\":\"list2\",\"name\":\"Two\",\"publisher_name\":\"P\",\"preview_images\":{}},"
                + "{\"identifier\":\"list3\",\"publisher_name\":\"P\",\"preview_images\":{}},"
                + "{\"identifier\":\"list4\",\"name\":\"Four\",\"publisher_name\":\"P\",\"preview_images\":{}}]");
        assertEquals(2, packs.size());
        assertEquals(1, packs.get(0).pack_status);
        assertEquals(2048, packs.get(0).download_size);
        // The preview_images object is turned into a list of its values.
        assertEquals(List.of("http://cdn.stickers.example/p0.webp"), packs.get(0).preview_images);
        assertEquals(2, packs.get(1).pack_status);
    }

    @Test
    public void providerListsThePacksAndOpensOnlyTheirFiles() throws Exception {
        write("p_1", "{\"sticker_packs\":[" + pack("p_1", "a.webp") + "]}");
        write("srv", "{\"sticker_packs\":[" + pack("srv", "b.webp") + "]}");
        // This file is on disk in srv's folder but is not named in its contents.json.
        Files.write(new File(context.getFilesDir(), "stickerpacks/srv/secret.txt").toPath(), new byte[1]);
        assertEquals("p_1", ContentFileParser.readAllPacks(context, ContentFileParser.PACK_TYPE.PERSONAL).get(0).identifier);
        String authority = "com.pelridex.albums.stickercontentprovider";
        // Registering the provider under this authority lets the resolver send content URIs to it.
        Robolectric.setupContentProvider(StickerContentProvider.class, authority);
        try (Cursor all = context.getContentResolver().query(Uri.parse("content://" + authority + "/metadata"), null, null, null, null)) {
            assertEquals(2, all.getCount());
        }
        // The second name is an encoded path into p_1's real sticker. Both must fail with
        // FileNotFoundException.
        for (String file : new String[]{"secret.txt", "..%2Fp_1%2Fa.webp"}) {
            try {
                context.getContentResolver().openInputStream(Uri.parse("content://" + authority + "/stickers_asset/srv/" + file));
                fail(file);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    /**
     * The name Good, publisher Studio and tray t.png are fixed. Callers edit the returned string
     * to break one rule at a time.
     */
    private static String pack(String id, String sticker) {
        return "{\"identifier\":\"" + id + "\",\"name\":\"Good\",\"publisher\":\"Studio\",\"tray_image_file\":\"t.png\","
                + "\"stickers\":[{\"image_file\":\"" + sticker + "\",\"emojis\":[\"\u263A\"]}]}";
    }

    private void write(String dir, String contents) throws Exception {
        File folder = new File(context.getFilesDir(), "stickerpacks/" + dir);
        folder.mkdirs();
        Files.write(new File(folder, "contents.json").toPath(), contents.getBytes("UTF-8"));
    }

    /**
     * A different exception type propagates and fails the test, as does a message without reason.
     */
    private void rejected(String dir, String contents, String reason) throws Exception {
        write(dir, contents);
        try {
            StickerPackLoader.fetchStickerPack(context, dir);
            fail(dir);
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
