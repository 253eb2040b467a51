/*
 * Common Serializable type for list rows; each row reports its genre ids, which may be null.
 */
package com.pelridex.albums.data;

import java.io.Serializable;
import java.util.List;

public interface RecyclerItem extends Serializable {
    List<Integer> getGenreIds();
}
