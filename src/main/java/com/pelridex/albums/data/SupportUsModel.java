/*
 * A list item with no data; its genre ids are always null.
 */
package com.pelridex.albums.data;

import java.util.List;

public class SupportUsModel implements RecyclerItem {

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
