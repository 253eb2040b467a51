/*
 * Sticker file name with its emoji list and a size, passed between components as a Parcel; unlike
 * the row models it is not a RecyclerItem.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Sticker implements Parcelable {
    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel parcel) {
            return new Sticker(parcel);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public String imageFileName;
    public List<String> emojis;
    /**
     * Stays 0 after the public constructor until setSize is called.
     */
    long size;

    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    /**
     * Reads file name, emoji list and size in the order writeToParcel writes them.
     */
    protected Sticker(Parcel in) {
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
        // writeStringList pairs with createStringArrayList in the Parcel constructor.
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }
}
