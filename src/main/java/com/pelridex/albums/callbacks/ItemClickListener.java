package com.pelridex.albums.callbacks;

/**
 * Two click callbacks; the second also passes a folder name.
 */
public interface ItemClickListener {
    void onItemClick(int i, int adapter_position);

    void onItemClick(int adapter, int i, String folder);
}
