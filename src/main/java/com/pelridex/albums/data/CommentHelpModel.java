/*
 * Row item with no fields; getGenreIds returns null.
 */
package com.pelridex.albums.data;

import java.util.List;

public class CommentHelpModel implements RecyclerItem {

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
