/*
 * Expand-toggle row item: each click flips shown, which starts false.
 */
package com.pelridex.albums.data;

import java.util.List;

public class OpenMoreModel implements RecyclerItem {
    boolean shown = false;

    public boolean isShown(){
        return this.shown;
    }

    public void click() {
        this.shown = !this.shown;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
