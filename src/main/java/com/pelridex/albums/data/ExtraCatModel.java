package com.pelridex.albums.data;

import java.util.List;

/**
 * An extra category backed by a Flickr photoset (ps): an EXTRA_CAT row of AlbumStore, the Room
 * table "extra_cats" and a Firestore "Extra_Cats" document. link is its cover picture.
 */
public class ExtraCatModel implements RecyclerItem {
    public String id;
    public String title;
    public String ps;
    public String link;
    public String index_path;
    public int imageType;
    public boolean is_fav;
    public int newCount;
    public int images_count;

    public ExtraCatModel() {
    }

    @Override
    public List<Integer> getGenreIds() {
        // Returns null, like the other non-image items.
        return null;
    }
}
