/*
 * Shows a TitleModel's title and description in a list row with the title in an asset font. The
 * row becomes clickable only when the model has a non-empty action and a listener was given; a
 * click then reports code 1 with the current adapter position.
 */
package com.pelridex.albums.holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.util.AppLogger;

public final class TitleViewHolder extends BaseViewHolder {

    private TextView title;
    private TextView text;
    ItemClickListener listener;


    /**
     * Without a listener, bind never attaches a click handler.
     */
    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.item_title);
        text = itemView.findViewById(R.id.item_text);
        // Typeface.createFromAsset throws if the asset cannot be read, and nothing in this
        // constructor catches it.
        title.setTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf"));
    }

    public TitleViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        title = itemView.findViewById(R.id.item_title);
        text = itemView.findViewById(R.id.item_text);
        title.setTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf"));
    }

    public void bind(TitleModel title) {

        this.title.setText(title.title);
        this.text.setText(title.description);
        // Every bound title is logged, clickable or not.
        AppLogger.log(title.title);

        // Only titles with an action are clickable.
        if (title.action == null || title.action.isEmpty() || listener == null) {
            // Drops a click listener that a recycled holder kept from an earlier bind.
            itemView.setOnClickListener(null);
            return;
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checked at click time, although bind only attaches this handler when the
                // listener is non-null.
                if (listener != null)
                    listener.onItemClick(getAdapterPosition(), 1);
            }
        });
    }
}
