package com.pelridex.albums.callbacks;

/**
 * Single no-argument callback that is fired once loading completes.
 */
public interface LoadMoreListener {
    void onComplete();
}
