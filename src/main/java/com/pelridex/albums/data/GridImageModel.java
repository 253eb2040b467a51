/*
 * Image row item with three paths: setData and getData convert it to and from a map with
 * upper-case keys, the Firebase Realtime Database mapper handles its public fields except the
 * @Exclude ones, and the Parcel constructor and writeToParcel copy nearly every field. Parcel
 * reads must follow writeToParcel's order exactly, including the two Bundles for likes and shares.
 * The map path carries only id, title, category, background, URL and use count.
 */
package com.pelridex.albums.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class GridImageModel implements Parcelable, RecyclerItem {
    public static final Creator<GridImageModel> CREATOR = new Creator<GridImageModel>() {
        @Override
        public GridImageModel createFromParcel(Parcel parcel) {
            return new GridImageModel(parcel);
        }

        @Override
        public GridImageModel[] newArray(int size) {
            return new GridImageModel[size];
        }
    };
    public int width = 120;
    public int height = 120;
    private List<Integer> genreIds;
    public String id;
    public String cat_id;
    public String cat_title;
    @Exclude
    public String title;
    public String url;
    @Exclude
    public int image_type;

    public int tries = 0;
    public String mp4 = "0";
    public String bg;
    @Exclude
    public boolean isFav;
    @Exclude
    public boolean isNew;

    @Exclude
    private boolean isTop;
    public String tags = "";
    @Exclude
    public int feed_order;

    public int uses;

    public int sharesCount = 0;
    public Map<String, Boolean> shares = new HashMap<>();

    public int likesCount = 0;
    public Map<String, Boolean> likes = new HashMap<>();
    public Object create_date = 0L;
    public String extra1 = "0";
    public String extra2 = "0";
    public String extra3 = "0";

    /**
     * Defaults are an empty title, a light grey background, type 6, and not favourite, new or top.
     */
    public GridImageModel() {
        this.title = "";
        this.bg = "#EFEFEF";
        this.isFav = false;
        this.isNew = false;
        this.isTop = false;
        this.image_type = 6;
    }

    private GridImageModel(Parcel parcel) {
        this.id = parcel.readString();
        this.cat_title = parcel.readString();
        this.url = parcel.readString();
        this.cat_id = parcel.readString();
        this.image_type = parcel.readInt();
        this.bg = parcel.readString();
        this.isFav = parcel.readByte() != 0;
        this.isNew = parcel.readByte() != 0;
        this.isTop = parcel.readByte() != 0;
        this.tags = parcel.readString();
        this.feed_order = parcel.readInt();
        this.tries = parcel.readInt();

        this.mp4 = parcel.readString();
        this.extra1 = parcel.readString();
        this.extra2 = parcel.readString();
        this.extra3 = parcel.readString();
        this.uses = parcel.readInt();

        this.likesCount = parcel.readInt();
        // The likes Bundle holds each key with its value as a string; only the keys are read back,
        // and each is set to true.
        Bundle likes_bundle = parcel.readBundle(getClass().getClassLoader());
        for (String key : likes_bundle.keySet())
            this.likes.put(key, true);

        this.sharesCount = parcel.readInt();
        Bundle shares_bundle = parcel.readBundle(getClass().getClassLoader());
        for (String key : shares_bundle.keySet())
            this.shares.put(key, true);

        // Read as a Long of milliseconds, matching the writeLong in writeToParcel.
        this.create_date = parcel.readLong();

        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.title = parcel.readString();
    }

    /**
     * id must be a decimal number string, because Long.valueOf throws NumberFormatException
     * otherwise; for example "42" becomes 42L.
     */
    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("ID", Long.valueOf(this.id));
        map.put("TITLE", this.cat_title);
        map.put("CAT_ID", this.cat_id);
        map.put("BG", this.bg);
        map.put("URL", this.url);
        map.put("USES", this.uses);
        return map;
    }
    public void setData(Map<String, Object> map) {
        // ID must be stored as a Long, and a missing key throws NullPointerException. title is set
        // from the same TITLE value as cat_title.
        this.id = String.valueOf(((Long) map.get("ID")).longValue());
        this.cat_title = (String) map.get("TITLE");
        this.title = (String) map.get("TITLE");
        this.url = (String) map.get("URL") ;
        this.cat_id = (String) map.get("CAT_ID");

        // bg keeps its constructor default when BG is absent.
        if(map.containsKey("BG"))
            this.bg = (String) map.get("BG");

        if (map.containsKey("USES") && map.get("USES")!=null) {
            // USES may be stored as a whole or a floating number. A Double 12.0 fails the long
            // cast with ClassCastException, and then (int)(double) gives 12; any other failure is
            // logged and uses stays unchanged.
            try{
                this.uses = (int) (long) map.get("USES");
            }
            catch (ClassCastException cc_exp1){
                try{
                    this.uses = (int) (double) map.get("USES");
                }
                catch (Exception cc_exp2){
                    cc_exp2.printStackTrace();
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.cat_title);
        dest.writeString(this.url);
        dest.writeString(this.cat_id);
        dest.writeInt(this.image_type);
        dest.writeString(this.bg);
        dest.writeByte( (byte) (this.isFav ? 1 : 0));
        dest.writeByte( (byte) (this.isNew ? 1 : 0));
        dest.writeByte( (byte) (this.isTop ? 1 : 0));
        dest.writeString(this.tags);
        dest.writeInt(this.feed_order);
        dest.writeInt(this.tries);

        dest.writeString(this.mp4);
        dest.writeString(this.extra1);
        dest.writeString(this.extra2);
        dest.writeString(this.extra3);
        dest.writeInt(this.uses);

        dest.writeInt(this.likesCount);
        Bundle likes_bundle = new Bundle();
        for (Map.Entry<String, Boolean> entry : likes.entrySet())
            likes_bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        dest.writeBundle(likes_bundle);

        dest.writeInt(this.sharesCount);
        Bundle shares_bundle = new Bundle();
        for (Map.Entry<String, Boolean> entry : shares.entrySet())
            shares_bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        dest.writeBundle(shares_bundle);

        // The cast needs create_date to be a Long; any other type throws ClassCastException.
        dest.writeLong((long) this.create_date);

        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.title);
    }

    public int describeContents() {
        return 0;
    }

    public void setGenreIds(List<Integer> genreIds) {
        this.genreIds = genreIds;
    }

    public List<Integer> getGenreIds() {
        return genreIds;
    }

    @Exclude
    public int getRatio(int i) {
        return this.width / this.height;
    }
}
