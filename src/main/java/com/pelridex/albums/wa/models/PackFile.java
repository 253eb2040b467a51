/*
 * Gson model for the top-level sticker document, holding the list of sticker packs and two app
 * store link strings.
 */
package com.pelridex.albums.wa.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PackFile
{
    @SerializedName("sticker_packs")
    public ArrayList<StickerPacks> sticker_packs;

    @SerializedName("android_play_store_link")
    public String android_play_store_link;

    @SerializedName("ios_app_store_link")
    public String ios_app_store_link;
}
