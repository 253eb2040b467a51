/*
 * Row item with no data; getGenreIds returns null.
 */
package com.pelridex.albums.data;

import java.util.List;

public class BlankModel implements RecyclerItem {
    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
