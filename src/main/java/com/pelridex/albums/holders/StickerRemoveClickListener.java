/*
 * Reports code 33 for the sticker holder's adapter position on every tap, without checking its
 * model.
 */
package com.pelridex.albums.holders;

import android.view.View;

public final class StickerRemoveClickListener implements View.OnClickListener {
    final StickerHolder holder;

    public StickerRemoveClickListener(StickerHolder holder){
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.listener.onItemClick(holder.getAdapterPosition(), 33);
    }
}
