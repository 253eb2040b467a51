/*
 * Reads sticker pack definitions from contents.json documents with JsonReader, either from a given
 * stream or from per-pack folders under stickerpacks in the app's files directory. Folder scanning
 * filters on whether a folder name starts with p_, and for non-personal packs it orders folders
 * newest first. Each document is parsed top-down: the root object yields the pack list and shared
 * store fields, each pack object is validated, and each sticker's file name is checked. Malformed
 * content raises IllegalStateException, which the folder readers don't catch; IOExceptions there
 * are printed and the folder is skipped.
 */
package com.pelridex.albums.wa;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ContentFileParser {

    /**
     * Serves only as the initial capacity of each sticker's emoji list; more emojis are still
     * added.
     */
    private static final int LIMIT_EMOJI_COUNT = 2;


    /**
     * Closing the JsonReader also closes the wrapped reader and the given stream.
     */
    static List<StickerPack> parseStickerPacks(InputStream contentsInputStream) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(contentsInputStream))) {
            return readStickerPacks(reader);
        }
    }

    /**
     * Chooses which pack folders the readers scan: all folders, those whose names start with p_,
     * or the rest.
     */
    public enum PACK_TYPE{
        ALL,
        PERSONAL,
        NONPERSONAL
    }

    public static List<StickerPack> readAllPacks(Context context, PACK_TYPE packType){
        List<StickerPack> packs = new ArrayList<>();
        // mkdirs creates the folder on first use, so a fresh install yields an empty list.
        File dir = new File(context.getFilesDir(), "stickerpacks");
        dir.mkdirs();
        if(dir.exists()) {
            File[] packdirs = dir.listFiles();
            try{
                // If sorting fails, the error is printed and the folders keep their listing order.
                if(packType == PACK_TYPE.NONPERSONAL) {
                    // newest first
                    Arrays.sort(packdirs, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // Comparing rhs to lhs reverses the order, so a folder modified at
                            // 2000 sorts before one modified at 1000.
                            return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                        }
                    });
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            for(File packdir: packdirs){
                // ALL requires a directory, while PERSONAL and NONPERSONAL filter on the name
                // only. A plain file that passes the name filter can't open contents.json and is
                // skipped by the IOException catch.
                if((packdir.isDirectory() && packType == PACK_TYPE.ALL) ||
                        (packType==PACK_TYPE.PERSONAL && packdir.getName().startsWith("p_")) ||
                        (packType==PACK_TYPE.NONPERSONAL && !packdir.getName().startsWith("p_"))) {

                    try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(new File(packdir, "contents.json"))))) {
                        // A document may hold several packs, and all of them are added in file
                        // order.
                        packs.addAll(readStickerPacks(reader));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return packs;
    }

    /**
     * Returns the first pack from the folder named packname, provided that folder passes the type
     * filter, or null when no folder matches.
     */
    static StickerPack readSinglePack(Context context, PACK_TYPE packType, String packname){
        File dir = new File(context.getFilesDir(), "stickerpacks");
        dir.mkdirs();
        if(dir.exists()) {
            File[] packdirs = dir.listFiles();
            for(File packdir: packdirs){
                if((packdir.isDirectory() && packType == PACK_TYPE.ALL) ||
                        (packType==PACK_TYPE.PERSONAL && packdir.getName().startsWith("p_")) ||
                        (packType==PACK_TYPE.NONPERSONAL && !packdir.getName().startsWith("p_"))) {

                    try {

                        if(packdir.getName().equals(packname)) {
                            try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(new File(packdir, "contents.json"))))) {
                                // Only the first pack in the document is returned.
                                return readStickerPacks(reader).get(0);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return null;
    }

    private static List<StickerPack> readStickerPacks(JsonReader reader) throws IOException {
        List<StickerPack> stickerPackList = new ArrayList<>();
        String androidPlayStoreLink = null;
        String iosAppStoreLink = null;
        // Top-level keys may come in any order; the store fields are applied only after the whole
        // object is read.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("android_play_store_link".equals(name)) {
                androidPlayStoreLink = reader.nextString();
            } else if ("ios_app_store_link".equals(name)) {
                iosAppStoreLink = reader.nextString();
            } else if ("sticker_packs".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    stickerPackList.add(readStickerPack(reader));
                }
                reader.endArray();
            } else {
                // The root object is strict: an unknown key aborts parsing, whereas pack objects
                // skip unknown keys.
                throw new IllegalStateException("unknown field in json: " + name);
            }
        }
        reader.endObject();
        // A document with no packs, or with no sticker_packs key, is rejected.
        if (stickerPackList.size() == 0) {
            throw new IllegalStateException("sticker pack list cannot be empty");
        }
            for (StickerPack stickerPack : stickerPackList) {
                // Every pack gets the root's store values, which are null when the key is absent.
                stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
                stickerPack.setIosAppStoreLink(iosAppStoreLink);
            }

        return stickerPackList;
    }

    private static StickerPack readStickerPack(JsonReader reader) throws IOException {
        String identifier = null;
        String name = null;
        String publisher = null;
        String trayImageFile = null;
        String publisherEmail = null;
        String publisherWebsite = null;
        String privacyPolicyWebsite = null;
        String licenseAgreementWebsite = null;
        // Stays null unless a stickers key appears; the check below rejects null.
        List<Sticker> stickers = null;

        reader.beginObject();

        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "identifier":
                    identifier = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "publisher":
                    publisher = reader.nextString();
                    break;
                case "tray_image_file":
                    trayImageFile = reader.nextString();
                    break;
                case "publisher_email":
                    publisherEmail = reader.nextString();
                    break;
                case "publisher_website":
                    publisherWebsite = reader.nextString();
                    break;
                case "privacy_policy_website":
                    privacyPolicyWebsite = reader.nextString();
                    break;
                case "license_agreement_website":
                    licenseAgreementWebsite = reader.nextString();
                    break;
                case "stickers":
                    stickers = readStickers(reader);
                    break;
                default:
                    // An unknown pack key is skipped together with its whole value, including
                    // nested arrays or objects.
                    reader.skipValue();
            }
        }
        // Identifier, name, publisher and tray image must be non-empty; the email and website
        // fields may stay null.
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalStateException("identifier cannot be empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalStateException("name cannot be empty");
        }
        if (TextUtils.isEmpty(publisher)) {
            throw new IllegalStateException("publisher cannot be empty");
        }
        if (TextUtils.isEmpty(trayImageFile)) {
            throw new IllegalStateException("tray_image_file cannot be empty");
        }

            if (stickers == null || stickers.size() == 0) {
                throw new IllegalStateException("sticker list is empty");
            }
            // An identifier such as a/b or ..x is rejected.
            if (identifier.contains("..") || identifier.contains("/")) {
                throw new IllegalStateException("identifier should not contain .. or / to prevent directory traversal");
            }

        // Validation runs before endObject, so an invalid pack throws while the reader is still
        // inside its object.
        reader.endObject();

        StickerPack stickerPack = new StickerPack(identifier, name, publisher, trayImageFile, publisherEmail, publisherWebsite, privacyPolicyWebsite, licenseAgreementWebsite);
        stickerPack.setStickers(stickers);
        return stickerPack;
    }

    private static List<Sticker> readStickers(JsonReader reader) throws IOException {
        reader.beginArray();
        List<Sticker> stickerList = new ArrayList<>();
        while (reader.hasNext()) {
            String imageFileName = null;
            reader.beginObject();
            // A fresh list for each sticker; the emojis keep their JSON order.
            List<String> emojis = new ArrayList<>(LIMIT_EMOJI_COUNT);
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("image_file".equals(name)) {
                    imageFileName = reader.nextString();
                }
                else if ("emojis".equals(name)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            emojis.add(reader.nextString());
                        }
                        reader.endArray();
                }
                else {
                    // Sticker objects are strict too: only image_file and emojis are accepted.
                    throw new IllegalStateException("unknown field in json: " + name);
                }
            }
            reader.endObject();
            // Each sticker needs a non-empty file name ending in .webp with no .. or /; e.g.
            // cat.webp passes, while art/cat.webp and cat.png fail.
            if (TextUtils.isEmpty(imageFileName)) {
                throw new IllegalStateException("sticker image_file cannot be empty");
            }

                if (!imageFileName.endsWith(".webp")) {
                    throw new IllegalStateException("image file for stickers should be webp files, image file is: " + imageFileName);
                }
                if (imageFileName.contains("..") || imageFileName.contains("/")) {
                    throw new IllegalStateException("the file name should not contain .. or / to prevent directory traversal, image file is:" + imageFileName);
                }

            stickerList.add(new Sticker(imageFileName, emojis));
        }
        reader.endArray();
        return stickerList;
    }
}
