/*
 * One comment, moved three ways: setData fills it from a map read from Firestore, getData builds
 * the map to write back, and the Parcel constructor and writeToParcel carry it between Android
 * components. The parcel reads and writes fields in the same fixed order, so a field added to one
 * side must go at the same position on the other. isMine, item_id and image_id travel only through
 * the parcel, because neither map method touches them.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.Timestamp;
import com.pelridex.albums.util.AppPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentModel implements Parcelable, RecyclerItem {
    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel parcel) {
            return new CommentModel(parcel);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };

    public String user_id;
    public String user_name;
    public String user_logo;
    public String image_id;
    public String item_text;
    public Object create_date;
    public boolean isMine = false;
    public String color = "#000000";
    public String font = "font2.otf";
    public String item_id;
    public long likes = 0;

    public CommentModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; create_date comes back as a Long of
     * milliseconds, never as a Timestamp.
     */
    protected CommentModel(Parcel parcel) {
        user_id = parcel.readString();
        user_name = parcel.readString();
        user_logo = parcel.readString();
        image_id = parcel.readString();
        item_id = parcel.readString();
        item_text = parcel.readString();
        font = parcel.readString();
        color = parcel.readString();
        likes = parcel.readLong();
        create_date = parcel.readLong();
        isMine = parcel.readByte() != 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(user_id);
        parcel.writeString(user_name);
        parcel.writeString(user_logo);
        parcel.writeString(image_id);
        parcel.writeString(item_id);
        parcel.writeString(item_text);
        parcel.writeString(font);
        parcel.writeString(color);
        parcel.writeLong(likes);
        // create_date holds Firestore's Timestamp after setData, a Long after unparceling, or
        // nothing yet; it is written as milliseconds (0 when absent) and read back as a Long.
        parcel.writeLong(create_date instanceof Timestamp ? ((Timestamp) create_date).toDate().getTime()
                : create_date == null ? 0L : (Long) create_date);
        parcel.writeByte((byte) (isMine ? 1 : 0));
    }

    public int describeContents() {
        return 0;
    }


    /**
     * Builds the map for writing a comment; likes, create_date and image_id are left out, and UID
     * is filled from AppPrefs.getAndroidId rather than from a field.
     */
    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("user_name", this.user_name);
        map.put("user_logo", this.user_logo);
        map.put("item_text", this.item_text);
        map.put("user_id", this.user_id);
        map.put("font", this.font);
        map.put("color", this.color);
        map.put("UID", AppPrefs.getAndroidId());
        return map;
    }

    /**
     * Expects likes stored as a Long, since a missing key unboxes null into the long field and
     * throws NullPointerException. color and font keep their defaults, black and font2.otf, when
     * their keys are absent.
     */
    public void setData(Map<String, Object> map) {
        this.item_text = (String) map.get("item_text");
        this.user_id = (String) map.get("user_id");
        this.user_name = (String) map.get("user_name");
        this.user_logo = (String) map.get("user_logo");
        this.likes = (Long) map.get("likes");
        this.create_date = (Timestamp)map.get("create_date");
        if(map.containsKey("color")){
            this.color = (String) map.get("color");
        }
        if(map.containsKey("font")){
            this.font = (String) map.get("font");
        }
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
