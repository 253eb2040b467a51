/*
 * Posted task that hides the given fragment's progress bar, changing its visibility only while the
 * bar is still showing.
 */
package com.pelridex.albums.fragment;

import android.view.View;

public final class HideProgressRunnable implements Runnable {
    final ItemsFragment fragment;

    public HideProgressRunnable(ItemsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (this.fragment.progressBar.getVisibility() == View.VISIBLE) {
            this.fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
