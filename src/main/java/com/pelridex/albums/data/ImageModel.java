package com.pelridex.albums.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * One image row: the LINKS/VLINKS rows of AlbumStore, the Room table "images" (ImageDaoImpl binds
 * the fields by hand) and the Firestore "Items"/"ItemsFeed" documents. Shown as a full card;
 * GridImageModel is the grid-card sibling.
 */
public class ImageModel implements Parcelable, RecyclerItem {
    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel parcel) {
            return new ImageModel(parcel);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
    public int width = 120;
    public int height = 120;
    /**
     * Not written to the parcel, so a parcelled copy always has null genreIds.
     */
    private List<Integer> genreIds;
    /**
     * Room primary key image_id; numeric text.
     */
    public String id;
    public String cat_id;
    public String cat_title;
    public String title;
    public String url;
    /**
     * 1 category, 2 favourite, 4 top, 5 new, 6 random, 7 Flickr.
     */
    public int image_type;

    public int tries = 0;
    public String mp4 = "0";
    public String bg;
    public boolean isFav;
    public boolean isNew;
    public boolean isSeen;
    public String tags = "";
    public int feed_order;

    public int uses;

    /**
     * "0" means absent; extra3 keeps the stored URL before AppPrefs.resolveUrl.
     */
    public String extra1 = "0";
    public String extra2 = "0";
    public String extra3 = "0";

    public ImageModel() {
        this.title = "";
        this.bg = "#EFEFEF";
        this.image_type = 1;
    }

    /**
     * Mirrors writeToParcel field for field.
     */
    private ImageModel(Parcel parcel) {
        // Order and types must match writeToParcel exactly; a field read out of place shifts every
        // field after it. A new field goes at the same position in both.
        this.id = parcel.readString();
        this.cat_title = parcel.readString();
        this.url = parcel.readString();
        this.cat_id = parcel.readString();
        this.image_type = parcel.readInt();
        this.bg = parcel.readString();
        this.isFav = parcel.readByte() != 0;
        this.isNew = parcel.readByte() != 0;
        this.isSeen = parcel.readByte() != 0;
        this.tags = parcel.readString();
        this.feed_order = parcel.readInt();
        this.tries = parcel.readInt();
        this.mp4 = parcel.readString();
        this.extra1 = parcel.readString();
        this.extra2 = parcel.readString();
        this.extra3 = parcel.readString();
        this.uses = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.title = parcel.readString();
    }

    /**
     * Same document layout as GridImageModel.setData: ID must be a Long; TITLE fills both
     * cat_title and title; BG and USES are optional.
     */
    public void setData(Map<String, Object> map) {
        // A missing ID throws NullPointerException, and an ID stored as a Double throws
        // ClassCastException.
        this.id = String.valueOf(((Long) map.get("ID")).longValue());
        this.cat_title = (String) map.get("TITLE");
        this.title = (String) map.get("TITLE");
        // A missing key sets the field to null, overwriting the constructor default (title "").
        // Only BG keeps its default when absent.
        this.url = (String) map.get("URL");
        this.cat_id = (String) map.get("CAT_ID");

        if (map.containsKey("BG"))
            this.bg = (String) map.get("BG");

        // USES may arrive as a Long or a Double.
        Object uses = map.get("USES");
        if (uses instanceof Number)
            this.uses = ((Number) uses).intValue();
    }

    /**
     * Smaller copy for the thumbnail request: Flickr's 240 px "_m" size for staticflickr URLs,
     * the image itself for the other hosts.
     */
    public String getThumbnail() {
        if (url != null && url.contains("staticflickr.")) {
            // For example, 123_abc_b.jpg and 123_abc.jpg both become 123_abc_m.jpg. A Flickr URL
            // that doesn't end in this pattern is returned unchanged.
            return url.replaceFirst("(/\\d+_[0-9a-f]+)(_[a-z])?\\.jpg$", "$1_m.jpg");
        }
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.cat_title);
        dest.writeString(this.url);
        dest.writeString(this.cat_id);
        dest.writeInt(this.image_type);
        dest.writeString(this.bg);
        dest.writeByte((byte) (this.isFav ? 1 : 0));
        dest.writeByte((byte) (this.isNew ? 1 : 0));
        dest.writeByte((byte) (this.isSeen ? 1 : 0));
        dest.writeString(this.tags);
        dest.writeInt(this.feed_order);
        dest.writeInt(this.tries);
        dest.writeString(this.mp4);
        dest.writeString(this.extra1);
        dest.writeString(this.extra2);
        dest.writeString(this.extra3);
        dest.writeInt(this.uses);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.title);
    }

    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    public List<Integer> getGenreIds() {
        return genreIds;
    }
}
