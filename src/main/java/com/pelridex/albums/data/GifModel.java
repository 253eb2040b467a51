/*
 * Animated-image row item that setData fills from a map of URLs and sizes, and whose public fields
 * the Firebase Realtime Database mapper reads and writes. setData strips query strings from the
 * five URLs and then derives preview_url from the cleaned original. Only id, cat_title, url, the
 * four sized URLs and title go through the parcel, so counters, sizes, maps and preview_url take
 * their field defaults on the receiving side.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class GifModel implements Parcelable, RecyclerItem {
    public static final Creator<GifModel> CREATOR = new Creator<GifModel>() {
        @Override
        public GifModel createFromParcel(Parcel parcel) {
            return new GifModel(parcel);
        }

        @Override
        public GifModel[] newArray(int size) {
            return new GifModel[size];
        }
    };
    private List<Integer> genreIds;

    public String id;
    public String url;
    public String fixed_width_url;
    public String fixed_height_url;
    public String preview_url;

    public String fixed_width_downsampled_url;
    public String fixed_height_downsampled_url;

    public int width = 120;
    public int height = 120;

    public String cat_title;

    @Exclude
    public String title = "";

    public Object create_date = 0L;

    @Exclude
    public int image_type = 6;

    public int sharesCount = 0;
    public Map<String, Boolean> shares = new HashMap<>();

    public int likesCount = 0;
    public Map<String, Boolean> likes = new HashMap<>();


    public String tags = "";

    public int uses;

    public GifModel() {
    }

    private GifModel(Parcel parcel) {
        this.id = parcel.readString();
        this.cat_title = parcel.readString();

        this.url = parcel.readString();
        this.fixed_width_url = parcel.readString();
        this.fixed_height_url = parcel.readString();

        this.fixed_width_downsampled_url = parcel.readString();
        this.fixed_height_downsampled_url = parcel.readString();

        this.title = parcel.readString();
    }

    /**
     * All five URL keys (original, fixed_height, fixed_width and both downsampled) must hold
     * strings, because a missing one makes the contains calls below throw NullPointerException.
     */
    public void setData(Map<String, Object> map) {
        this.id = (String) map.get("id");
        this.cat_title = (String) map.get("cat_title");
        this.title = this.cat_title;
        this.url = (String) map.get("original");

        // width and height arrive as Long values. If either is missing or of another type, the
        // exception is logged and both keep 120, since the assignments run only after both reads
        // succeed.
        try {
            long width = (long) map.get("width");
            long height = (long) map.get("height");
            this.width = (int) width;
            this.height = (int) height;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Keeps the text before the first "cid" and drops the question mark, so
        // a/b.gif?cid=x&rid=y becomes a/b.gif.
        if (this.url.contains("?")) {
            this.url = this.url.split("cid")[0].replace("?", "");
        }

        this.fixed_height_url = (String) map.get("fixed_height");
        this.fixed_width_url = (String) map.get("fixed_width");

        this.fixed_width_downsampled_url = (String) map.get("fixed_width_downsampled");
        this.fixed_height_downsampled_url = (String) map.get("fixed_height_downsampled");

        if (this.fixed_width_downsampled_url.contains("?")) {
            this.fixed_width_downsampled_url = this.fixed_width_downsampled_url.split("cid")[0].replace("?", "");
        }

        if (this.fixed_height_downsampled_url.contains("?")) {
            this.fixed_height_downsampled_url = this.fixed_height_downsampled_url.split("cid")[0].replace("?", "");
        }

        if (this.fixed_width_url.contains("?")) {
            this.fixed_width_url = this.fixed_width_url.split("cid")[0].replace("?", "");
        }

        if (this.fixed_height_url.contains("?")) {
            this.fixed_height_url = this.fixed_height_url.split("cid")[0].replace("?", "");
        }
        // Runs after the trimming above, so the preview URL is derived from the cleaned address.
        this.preview_url = this.url.replace("giphy.gif", "giphy-preview.gif");

    }

    /**
     * Order must match the Parcel constructor field for field.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.cat_title);

        parcel.writeString(this.url);
        parcel.writeString(this.fixed_width_url);
        parcel.writeString(this.fixed_height_url);

        parcel.writeString(fixed_width_downsampled_url);
        parcel.writeString(fixed_height_downsampled_url);

        parcel.writeString(this.title);
    }

    public int describeContents() {
        return 0;
    }

    public void setGenreIds(List<Integer> genreIds) {
        this.genreIds = genreIds;
    }

    public List<Integer> getGenreIds() {
        return this.genreIds;
    }
}
