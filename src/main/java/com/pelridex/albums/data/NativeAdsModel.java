/*
 * Ad row item whose adsType defaults to 1; setGenreIds ignores its argument.
 */
package com.pelridex.albums.data;

import java.util.List;

public class NativeAdsModel implements RecyclerItem {
    public int adsType = 1;

    public void setGenreIds(List<Integer> list) {

    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
