/*
 * Closes the delete confirmation dialog when No is pressed, and leaves the pack files and the list
 * unchanged.
 */
package com.pelridex.albums.fragment;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final StickersFragment fragment;

    DismissDialogListener(StickersFragment stickersFragment) {
        fragment = stickersFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
