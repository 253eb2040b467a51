/*
 * Hides the fragment's loading spinner if it is still visible. addItems posts it after an empty
 * page, because hideLoadingWhenReady leaves the spinner up for an empty list.
 */
package com.pelridex.albums.fragment;

import android.view.View;

final class StickersHideProgressRunnable implements Runnable {
    final StickersFragment fragment;

    StickersHideProgressRunnable(StickersFragment stickersFragment) {
        fragment = stickersFragment;
    }

    @Override
    public void run() {
        if (fragment.loadingBar.getVisibility() == View.VISIBLE) {
            fragment.loadingBar.setVisibility(View.GONE);
        }
    }
}
