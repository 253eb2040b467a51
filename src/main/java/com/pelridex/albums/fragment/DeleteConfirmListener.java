/*
 * Handles the Yes button of the delete dialog. It deletes the plain files inside the pack's folder
 * under the app's stickerpacks directory and then the folder itself. After that it removes the row
 * at the stored position from the fragment's list and adapter, and closes the dialog.
 */
package com.pelridex.albums.fragment;

import android.content.DialogInterface;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final StickersFragment fragment;
    final String identifier;
    final int position;

    DeleteConfirmListener(StickersFragment stickersFragment, String identifier, int position) {
        fragment = stickersFragment;
        this.identifier = identifier;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        File file = null;
        try {
            if (fragment.getContext() != null) {
                File base = new File(fragment.getContext().getFilesDir(), "stickerpacks");
                file = new File(fragment.getContext().getFilesDir() + "/stickerpacks/" + identifier + "/");
                // The canonical comparison stops an identifier such as "../x" from reaching
                // outside stickerpacks. Only plain files are deleted, so a folder that holds
                // subfolders keeps existing.
                if (file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) && file.exists()) {
                    File[] listFiles = file.listFiles();
                    for (File file2 : listFiles) {
                        if (file2.isFile()) {
                            file2.delete();
                        }
                    }
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A file error is only logged and the row is still removed. The index is the one captured
        // when the dialog was built.
        if (position >= 0) {
            fragment.items.remove(position);
            fragment.adapter.notifyItemRemoved(position);
        }
        dialogInterface.dismiss();
    }
}
