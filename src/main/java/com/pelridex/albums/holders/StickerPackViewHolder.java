/*
 * Holds the views of one sticker pack row and reports taps to an ItemClickListener: a tap on the
 * row sends code 34 and a tap on the add button sends code 1, both with the row's current adapter
 * position. The constructor looks up every child view once and wires both click handlers.
 * updateStatus reads pack_status from the pack field, so pack must be assigned before it is
 * called, and it swaps the add button's icon or replaces the button with the progress bar.
 */
package com.pelridex.albums.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.StickersPackModel;

public final class StickerPackViewHolder extends BaseViewHolder {
    public TextView title;
    public TextView fileSize;
    public TextView downloads;
    public TextView stickersCount;
    public TextView publisher;

    public LinearLayout imageList;

    /**
     * Set from outside the holder; updateStatus dereferences it without a null check.
     */
    public StickersPackModel pack;

    ImageView addButton;
    ProgressBar progressBar;
    ItemClickListener listener;

    View root;

    public StickerPackViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        root = itemView;
        title = itemView.findViewById(R.id.sticker_pack_title);
        publisher = itemView.findViewById(R.id.sticker_pack_publisher);
        fileSize = itemView.findViewById(R.id.sticker_pack_filesize);
        addButton = itemView.findViewById(R.id.add_button_on_list);
        downloads = itemView.findViewById(R.id.sticker_pack_downloads);
        stickersCount = itemView.findViewById(R.id.sticker_pack_stickers_count);
        imageList = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        progressBar = itemView.findViewById(R.id.list_progress);
        this.listener = listener;

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap is ignored.
                if (StickerPackViewHolder.this.listener != null) {
                    StickerPackViewHolder.this.listener.
                            onItemClick(getAdapterPosition(), 34);
                }
            }
        });

        // The add button reports its own code, so the listener can tell it apart from a tap on the
        // rest of the row.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerPackViewHolder.this.listener != null) {
                    StickerPackViewHolder.this.listener.onItemClick(getAdapterPosition(),
                            1);
                }
            }
        });
    }

    // Shows the add icon, a check mark or the progress bar depending on the pack's status.
    public void updateStatus() {
        // Both views are reset first, so a recycled holder left in the progress state by status 4
        // loses its spinner when the status changes.
        addButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        switch (pack.pack_status) {
            case 1:
                addButton.setImageDrawable(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(itemView.getResources(), R.drawable.plus_circle, null));
                break;
            // Statuses 2 and 3 both show the green check.
            case 2:
                addButton.setImageDrawable(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_check_circle_green, null));
                break;
            case 3:
                addButton.setImageDrawable(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_check_circle_green, null));
                break;

            // Status 4 swaps the button for the progress bar; INVISIBLE keeps the button's space,
            // so the row layout does not shift.
            case 4:
                addButton.setImageDrawable(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(itemView.getResources(), R.drawable.plus_circle, null));
                addButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // Any other status keeps whatever icon the button already had, but the button is still
            // shown and the progress bar hidden.
            default:
                break;
        }
    }
}
