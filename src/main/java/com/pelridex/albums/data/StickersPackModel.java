/*
 * Models a sticker pack as a list item that can cross an Android Parcel and can be flattened into
 * a map. Only identifier, name, cat, publisher_name, pack_url, share_url, download_size and
 * stickers_count travel through the Parcel, in one fixed order shared by the private constructor
 * and writeToParcel. getData assembles the map and changes pack_url in place before storing it.
 * The preview entry of the map comes from getPreviewImages.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickersPackModel implements Parcelable, RecyclerItem {
    /**
     * Left out of the Parcel, so a round trip resets it to 0.
     */
    public long downloads;
    /**
     * Null until setGenreIds runs, and handed back unchanged, null included.
     */
    private List<Integer> genreIds;

    public StickersPackModel() {
    }

    /**
     * Must mirror writeToParcel field for field. Instance initializers have already run, so these
     * reads replace the declared defaults.
     */
    private StickersPackModel(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        cat = in.readString();
        publisher_name = in.readString();
        pack_url = in.readString();
        share_url = in.readString();
        download_size = in.readLong();
        stickers_count = in.readLong();
    }

    public String identifier = "", cat = "", name = "", publisher_name = "";

    public static final Creator<StickersPackModel> CREATOR = new Creator<StickersPackModel>() {
        @Override
        public StickersPackModel createFromParcel(Parcel in) {
            return new StickersPackModel(in);
        }

        @Override
        public StickersPackModel[] newArray(int size) {
            return new StickersPackModel[size];
        }
    };

    /**
     * Not parceled; after a round trip it reads 1, and preview_images is an empty list.
     */
    public int pack_status = 1;
    public String pack_url = "";
    public String share_url = "";
    public long download_size = 0;
    public long stickers_count;
    public List<String> preview_images = new ArrayList<>();

    public String getPackUrl() {
        return pack_url;
    }

    public void setPackUrl(String pack_url) {
        this.pack_url = pack_url;
    }

    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("identifier", identifier);
        map.put("name", name);
        map.put("publisher_name", publisher_name);
        // The replacement is stored back into pack_url, so callers of getPackUrl see the rewritten
        // value afterwards. Calling this again changes nothing more.
        pack_url = pack_url.replace("https://sticker-storage.example", "http://cdn.stickers.example/stickers");
        map.put("pack_url", pack_url);
        map.put("share_url", share_url);
        map.put("download_size", download_size);
        map.put("stickers_count", stickers_count);
        map.put("preview_images", getPreviewImages());
        return map;
    }

    private Map<String, Object> getPreviewImages() {
        Map<String, Object> previewImages = new HashMap<>();
        int i = 0;
        // Entry values are never read, only counted. Entry i maps key String.valueOf(i) to a URL
        // from identifier and i. For example, two entries for pack xyz give keys "0" and "1", with
        // paths ending xyz/preview_images/0.webp and 1.webp.
        for (String s : preview_images) {
            String url = "http://cdn.stickers.example/stickers/" + identifier + "/preview_images/" + String.valueOf(i) + ".webp";
            previewImages.put(String.valueOf(i), url);
            i++;
        }
        return previewImages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(cat);
        dest.writeString(publisher_name);
        dest.writeString(pack_url);
        dest.writeString(share_url);
        dest.writeLong(download_size);
        dest.writeLong(stickers_count);
    }

    @Override
    public List<Integer> getGenreIds() {
        return genreIds;
    }

    public void setGenreIds(List<Integer> genreIds) {
        this.genreIds = genreIds;
    }
}
