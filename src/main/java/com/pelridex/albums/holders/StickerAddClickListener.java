/*
 * Turns a tap into code 1 for the bound sticker's position, but only when a model is attached and
 * its isShow_add() returns true.
 */
package com.pelridex.albums.holders;

import android.view.View;

public final class StickerAddClickListener implements View.OnClickListener {

    final StickerHolder holder;
    public StickerAddClickListener(StickerHolder holder){
        this.holder = holder;
    }
    @Override
    public void onClick(View view) {
        if (holder.model == null) {
            return;
        } else if (!holder.model.isShow_add()) {
            return;
        }
        holder.listener.onItemClick(holder.getAdapterPosition(), 1);
    }
}
