/*
 * Holds one sticker slot's views, its listener and its model. The add and remove click classes in
 * this package read listener and model directly. The slot starts with the add icon and a hidden
 * remove button. INVISIBLE keeps the button's space in the layout.
 */
package com.pelridex.albums.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.AddStickerModel;

public final class StickerHolder extends BaseViewHolder {

    ItemClickListener listener;
    public ImageView stickerImage;
    ImageView rectView;
    public ImageButton removeButton;

    public AddStickerModel model;

    public StickerHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        stickerImage = itemView.findViewById(R.id.sticker_image);
        rectView = itemView.findViewById(R.id.rect);
        removeButton = itemView.findViewById(R.id.sticker_remove);
        stickerImage.setImageResource(R.drawable.add_icon);
        removeButton.setVisibility(View.INVISIBLE);
    }
}
