package com.pelridex.albums.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.StickerPack;

import java.io.File;

/**
 * Row for one personal sticker pack: a tap shows the pack (code 34), its buttons edit it (13) or
 * delete it (33).
 */
public final class PersonalPackViewHolder extends BaseViewHolder {
    TextView title;
    TextView stickersCount;
    ImageView trayImage;

    public PersonalPackViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        title = itemView.findViewById(R.id.sticker_pack_title);
        stickersCount = itemView.findViewById(R.id.sticker_pack_stickers_count);
        trayImage = itemView.findViewById(R.id.tray_image);
        // The row, edit and delete each report their own code; the listener tells them apart only
        // by that code.
        report(itemView, listener, 34);
        report(itemView.findViewById(R.id.edit_pack), listener, 13);
        report(itemView.findViewById(R.id.delete_pack), listener, 33);
    }

    /**
     * With a null listener the views stay clickable but report nothing.
     */
    private void report(View view, final ItemClickListener listener, final int code) {
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(getAdapterPosition(), code);
            }
        });
    }

    public void bind(StickerPack pack) {
        title.setText(pack.name);
        stickersCount.setText(String.valueOf(pack.stickers.size()));
        // The tray path is files/stickerpacks/<identifier>/<tray file>, the layout
        // StickerContentProvider serves from.
        File tray = new File(itemView.getContext().getFilesDir(), "stickerpacks/" + pack.identifier + "/" + pack.trayImageFile);
        // an edited pack keeps the file name, so its date tells Glide the image changed
        Glide.with(itemView).load(tray).signature(new ObjectKey(tray.lastModified())).into(trayImage);
    }
}
