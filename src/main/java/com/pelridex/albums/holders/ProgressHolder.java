/*
 * Holds the progress bar row shown in a RecyclerView, keeping a reference to it for outside code
 * to use.
 */
package com.pelridex.albums.holders;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.R;

public final class ProgressHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;


    public ProgressHolder(View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.progressBar1);
    }
}
