package com.pelridex.albums.data;

import java.util.List;

/**
 * Header item holding a title and description; getGenreIds always returns null.
 */
public class GifTitleModel implements RecyclerItem {
    public String title;
    public String description;

    public GifTitleModel(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
