/*
 * Turns a JSON array of sticker pack descriptions into StickersPackModel objects and marks each
 * pack as not installed, installed, or installed and whitelisted. Installed packs are recognised
 * by folder names under the "stickerpacks" folder in the app's files directory, so setContext must
 * be called before parsePacks.
 */
package com.pelridex.albums.util;

import android.content.Context;

import com.pelridex.albums.data.StickersPackModel;
import com.pelridex.albums.wa.WhitelistCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StickerPackParser {

    private static Context context;
    public static void setContext(Context context) {
        StickerPackParser.context = context;
    }

    /**
     * Static and only ever appended to: each parsePacks call adds the folder names again, so names
     * can repeat, which does not change the result of contains.
     */
    private static List<String> installedPackIds = new ArrayList<>();
    private static JSONArray cachedArray;
    private static void loadInstalledPackIds() {
        File file = new File(context.getFilesDir(), "stickerpacks");
        // mkdirs first makes sure the folder exists, so listFiles runs on a directory; only
        // subdirectories count as installed packs.
        file.mkdirs();
        if(file.exists()){
            File [] dirs = file.listFiles();
            for (File dir : dirs) {
                if(dir.isDirectory()){
                    try {
                        installedPackIds.add(dir.getName());

                    } catch(Exception e) { e.printStackTrace(); }

                }
            }
        }
    }

    public static List<StickersPackModel> parsePacks(String json) {

        StickersPackModel sp = null;
        List<StickersPackModel> packsList = new ArrayList<>();
        try {

            JSONArray packsArray = new JSONArray(json);

            loadInstalledPackIds();

            for(int i = 0; i < packsArray.length(); i++) {

                JSONObject jsonObj = packsArray.getJSONObject(i);


                AppLogger.log("");
                sp = new StickersPackModel();

                // share_url is read only when download_size is absent, so an object with both keys
                // leaves share_url unset.
                if(jsonObj.has("download_size")) {
                    sp.download_size = jsonObj.getLong("download_size");
                } else if(jsonObj.has("share_url")) {
                    sp.share_url = jsonObj.getString("share_url");
                }

                if(jsonObj.has("pack_url")) {
                    sp.pack_url = jsonObj.getString("pack_url");
                }

                if(jsonObj.has("downloads")) {
                    sp.downloads = jsonObj.getLong("downloads");
                }

                if(jsonObj.has("stickers_count")) {
                    sp.stickers_count = jsonObj.getLong("stickers_count");
                }

                // These three keys are required: a missing one throws JSONException, which ends
                // the whole loop, and the packs parsed before it are still returned.
                sp.publisher_name = jsonObj.getString("publisher_name");
                sp.name = jsonObj.getString("name");
                sp.identifier = jsonObj.getString("identifier");



                JSONObject previews = jsonObj.getJSONObject("preview_images");
                // Every value in the preview_images object is added to the pack; the keys
                // themselves are dropped.
                for(int j = 0; j < previews.length(); j++) {
                    String url = previews.getString(previews.names().getString(j));
                    sp.preview_images.add(url);
                }

                sp.cat = "";

                // 1: not installed, 2: installed, 3: installed and whitelisted
                sp.pack_status = (installedPackIds.contains(sp.identifier)? 2 : 1);

                // The whitelist check runs only for installed packs, raising status 2 to 3.
                if(sp.pack_status == 2) {
                    sp.pack_status = (WhitelistCheck.isWhitelisted(context, sp.identifier)? 3 : sp.pack_status);
                }

                packsList.add(sp);
            }

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return packsList;
    }


}
