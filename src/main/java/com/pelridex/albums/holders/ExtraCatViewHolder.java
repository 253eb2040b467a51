package com.pelridex.albums.holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.ExtraCatModel;

/**
 * Extra (Flickr photoset) category card. A tap reports code 1, which opens the photoset.
 */
public final class ExtraCatViewHolder extends BaseViewHolder {

    final ItemClickListener listener;
    public ExtraCatModel extraCat;
    public ImageView image;
    public TextView titleText;
    public TextView countText;
    public TextView newCountText;

    public ExtraCatViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.cat_image);
        titleText = itemView.findViewById(R.id.cat_title);
        countText = itemView.findViewById(R.id.cat_count);
        newCountText = itemView.findViewById(R.id.cat_new_count);
        // A missing font asset is only logged; the title keeps the default typeface.
        try {
            titleText.setTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap does nothing; otherwise it gets the adapter position,
                // which may be NO_POSITION (-1).
                if (ExtraCatViewHolder.this.listener != null) {
                    ExtraCatViewHolder.this.listener.onItemClick(getAdapterPosition(), 1);
                }
            }
        });
    }
}
