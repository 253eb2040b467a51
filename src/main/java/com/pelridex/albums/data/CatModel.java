package com.pelridex.albums.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One category: a CATS row of AlbumStore, the Room table "cats" and a Firestore "Cats" document.
 * imageType is 1 in the category list and 2 for a favourite category.
 */
public class CatModel implements RecyclerItem {
    public String id;
    public String title;
    public String link;
    public String index_path;
    public long pos;
    public int imageType;
    public int newCount;
    public int images_count;
    /**
     * Up to three preview image URLs.
     */
    public List<String> images = new ArrayList<>();
    private boolean visible;

    public CatModel() {
    }

    public String getId() {
        return id;
    }

    /**
     * The category picture, built from the id like the setup screen's topic pictures.
     */
    public String getLink() {
        // Ignores the stored link field. A null id still builds a name, ending in cnull.jpg.
        return "http://cdn.example/ar_new/cats/c" + id + ".jpg";
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public List<Integer> getGenreIds() {
        // Returns null rather than an empty list, so callers must check for it.
        return null;
    }
}
