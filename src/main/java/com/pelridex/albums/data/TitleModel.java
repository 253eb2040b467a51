/*
 * Plain list item holding a title, description and optional action. The two-argument constructor
 * leaves action null, and genre ids are always null.
 */
package com.pelridex.albums.data;

import java.util.List;

public class TitleModel implements RecyclerItem {
    public String title, description, action;

    public TitleModel(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public TitleModel(String title, String description, String action) {
        this.title = title;
        this.description = description;
        this.action = action;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
