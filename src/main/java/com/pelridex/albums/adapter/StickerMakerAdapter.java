/*
 * Shows a list of sticker slots backed by AddStickerModel entries. A slot whose model has a bitmap
 * shows that image and a remove button, and an empty slot shows an add icon. Binding also writes
 * the show_add flag back into the model, so the model records which mode its slot is in. One
 * layout and one holder type serve every row, and the list is kept by reference from the
 * constructor.
 */
package com.pelridex.albums.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.R;
import com.pelridex.albums.data.AddStickerModel;
import com.pelridex.albums.holders.StickerRemoveClickListener;
import com.pelridex.albums.holders.StickerHolder;
import com.pelridex.albums.holders.StickerAddClickListener;
import com.pelridex.albums.callbacks.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public final class StickerMakerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AddStickerModel> items = new ArrayList<>();

    /**
     * Read in onCreateViewHolder, so it has to be set before the first holders are created.
     */
    public ItemClickListener clickListener;

    public StickerMakerAdapter(List<AddStickerModel> data) {
        this.items = data;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stickermaker_item_sticker, parent, false);
        return new StickerHolder(itemView, clickListener);
    }

    /**
     * The model is stored on the holder before the click listeners are attached, so their handlers
     * reach this row's model. Fresh listener objects on each bind replace those left on a recycled
     * holder by its previous item.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        try {
            StickerHolder holder = (StickerHolder) vh;
            AddStickerModel item = items.get(position);
            holder.model = item;
            if (item.getBitmap() != null) {
                holder.stickerImage.setImageBitmap(item.getBitmap());
                // Marks the slot as filled, which tells the click handlers whether the slot adds
                // or already holds a sticker.
                holder.model.setShow_add(false);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.stickerImage.setImageResource(R.drawable.add_icon);
                // INVISIBLE rather than GONE keeps the button's space in the layout, so filled and
                // empty slots keep the same size.
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.model.setShow_add(true);
            }
            holder.stickerImage.setOnClickListener(new StickerAddClickListener(holder));
            holder.removeButton.setOnClickListener(new StickerRemoveClickListener(holder));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is the position, so it shifts when slots before it are added or removed.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }
}
