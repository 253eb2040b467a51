/*
 * Marker row item with no state: its Parcel form is empty, so writing writes nothing and reading
 * builds a fresh instance; getGenreIds returns null.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LoadMoreModel implements Parcelable, RecyclerItem {
    public static final Creator<LoadMoreModel> CREATOR = new Creator<LoadMoreModel>() {
        @Override
        public LoadMoreModel createFromParcel(Parcel parcel) {
            return new LoadMoreModel(parcel);
        }

        @Override
        public LoadMoreModel[] newArray(int size) {
            return new LoadMoreModel[size];
        }
    };

    public LoadMoreModel() {
    }

    /**
     * Reads nothing, matching writeToParcel, which writes nothing.
     */
    public LoadMoreModel(Parcel parcel) {
    }

    public void writeToParcel(Parcel parcel, int flags) {
    }

    public int describeContents() {
        return 0;
    }

    public List<Integer> getGenreIds() {
        return null;
    }
}
