package com.pelridex.albums.data;

import java.util.List;

public class OpenMoreModel implements RecyclerItem {
    boolean isShowen = false;

    public boolean isShown(){
        return this.isShowen;
    }

    /**
     * Toggles the shown state; it starts hidden, so odd click counts show it.
     */
    public void click() {
        this.isShowen = !this.isShowen;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
