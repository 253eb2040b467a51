package com.pelridex.albums.callbacks;

/**
 * Single no-argument callback that is fired when a list needs its next page.
 */
public interface LoadMoreListener {
    void onLoadMore();
}
