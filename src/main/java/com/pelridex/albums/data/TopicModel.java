/*
 * A topic list item holding image, text, id and a selection flag, which can round-trip through an
 * Android Parcel. The Parcel constructor and writeToParcel must read and write these four fields
 * in the same order.
 */
package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TopicModel implements Parcelable, RecyclerItem {
    public String topic_image, topic_text;
    public boolean selected = false;
    public String topic_id;

    public TopicModel() {

    }

    protected TopicModel(Parcel in) {
        topic_image = in.readString();
        topic_text = in.readString();
        // The flag travels as an int: writeToParcel stores 1 or 0, and any non-zero value reads
        // back as true.
        selected = in.readInt() != 0;
        topic_id = in.readString();
    }

    public static final Creator<TopicModel> CREATOR = new Creator<TopicModel>() {
        @Override
        public TopicModel createFromParcel(Parcel in) {
            return new TopicModel(in);
        }

        @Override
        public TopicModel[] newArray(int size) {
            return new TopicModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topic_image);
        dest.writeString(topic_text);
        dest.writeInt((selected ? 1 : 0));
        dest.writeString(topic_id);
    }

    /**
     * Leaves topic_id null and selected false.
     */
    public TopicModel(String topic_image, String topic_text) {
        this.topic_image = topic_image;
        this.topic_text = topic_text;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
