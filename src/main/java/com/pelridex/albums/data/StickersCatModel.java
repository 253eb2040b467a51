/*
 * Sticker category row holding a title, link, search term and a list of packs. getData maps only
 * title and search_term, and the parcel carries title, search_term and items, so link and genreIds
 * come back null after unparceling.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickersCatModel implements Parcelable, RecyclerItem {
    public static final Creator<StickersCatModel> CREATOR = new Creator<StickersCatModel>() {
        public StickersCatModel createFromParcel(Parcel in) {
            return new StickersCatModel(in);
        }

        public StickersCatModel[] newArray(int size) {
            return new StickersCatModel[size];
        }
    };
    public String title;
    public String link;
    public String search_term;
    public List<StickersPackHomeModel> items;
    private List<Integer> genreIds;

    public StickersCatModel() {
        this.title = "";
        this.link = null;
        this.search_term = null;
    }

    private StickersCatModel(Parcel in) {
        this.title = in.readString();
        this.search_term = in.readString();
        // readArrayList uses the pack class's loader to rebuild the items written by writeList, in
        // the order they were written.
        this.items = in.readArrayList(StickersPackHomeModel.class.getClassLoader());
    }

    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("title", this.title);
        map.put("search_term", this.search_term);
        return map;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order title, search_term, items must match the private Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.search_term);
        dest.writeList(this.items);
    }

    public List<Integer> getGenreIds() {
        return this.genreIds;
    }

    public void setGenreIds(List<Integer> genreIds) {
        this.genreIds = genreIds;
    }
}
