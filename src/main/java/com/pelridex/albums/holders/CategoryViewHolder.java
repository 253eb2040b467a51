/*
 * Looks up the card's views, the Glide options and the title font once per holder, so binding code
 * only fills them. The click listener passes the adapter position and code 1 to the shared
 * ItemClickListener.
 */
package com.pelridex.albums.holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.CatModel;

/**
 * Category card: picture, title, image count and new-image count. A tap reports code 1, which
 * opens the category's images.
 */
public final class CategoryViewHolder extends BaseViewHolder {

    final ItemClickListener listener;
    /**
     * Set by the binding code; nothing in this class reads it.
     */
    public CatModel category;
    public ImageView image;
    public ImageView topImage;
    public ImageView bottomImage;
    public TextView titleText;
    public TextView countText;
    public TextView newCountText;
    public RequestOptions requestOptions;

    public CategoryViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.cat_image);
        topImage = itemView.findViewById(R.id.cat_top_image);
        bottomImage = itemView.findViewById(R.id.cat_bottom_image);
        titleText = itemView.findViewById(R.id.cat_title);
        countText = itemView.findViewById(R.id.cat_count);
        newCountText = itemView.findViewById(R.id.cat_new_count);
        // RESOURCE stores only the decoded, center-cropped result on disk, not the source
        // download.
        requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop();
        // A missing or unreadable font asset is logged, and the title keeps its default typeface.
        try {
            titleText.setTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (CategoryViewHolder.this.listener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the list is laid out, and
                    // that value is passed on unchecked.
                    CategoryViewHolder.this.listener.onItemClick(getAdapterPosition(), 1);
                }
            }
        });
    }
}
