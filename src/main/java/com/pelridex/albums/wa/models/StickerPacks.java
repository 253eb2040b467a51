/*
 * Gson model for one sticker pack: identifier, name, tray image file and its list of Icon
 * stickers. Publisher defaults to "Pegatina", and the email, website, privacy and license fields
 * default to empty strings, so Gson writes them as "" instead of leaving them out as it does with
 * null.
 */
package com.pelridex.albums.wa.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StickerPacks
{
    @SerializedName("identifier")
    public String identifier;
    @SerializedName("name")
    public String name;
    @SerializedName("publisher")
    public String publisher = "Pegatina";
    @SerializedName("tray_image_file")
    public String tray_image_file;
    @SerializedName("publisher_email")
    public String publisher_email = "";
    @SerializedName("publisher_website")
    public String publisher_website = "";
    @SerializedName("privacy_policy_website")
    public String privacy_policy_website = "";
    @SerializedName("license_agreement_website")
    public String license_agreement_website = "";

    @SerializedName("stickers")
    public ArrayList<Icon> stickers;

}
