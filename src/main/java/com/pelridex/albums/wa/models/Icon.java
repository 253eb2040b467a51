/*
 * Gson model for one sticker: its image file name and an emoji list that starts empty.
 */
package com.pelridex.albums.wa.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Icon
{
    @SerializedName("image_file")
    public String image_file;
    @SerializedName("emojis")
    public ArrayList<String> emojis = new ArrayList<>();


}
