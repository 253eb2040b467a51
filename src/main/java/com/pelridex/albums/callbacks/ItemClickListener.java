package com.pelridex.albums.callbacks;

/**
 * Two click callbacks, each with the adapter position and an action code; the second also passes
 * a value of the row (a file path or a topic id).
 */
public interface ItemClickListener {
    void onItemClick(int position, int action);

    void onItemClick(int position, int action, String data);
}
