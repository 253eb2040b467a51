package com.pelridex.albums.holders;

import android.view.View;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;

/**
 * Help note above the comments; the adapter fades helpText in and then shows its border.
 */
public final class HelpViewHolder extends BaseViewHolder {

    public ItemClickListener listener;
    public View helpText;
    public View border;

    /**
     * Takes no listener; the public listener stays null unless the adapter assigns it.
     */
    public HelpViewHolder(View itemView) {
        super(itemView);
        helpText = itemView.findViewById(R.id.help_text);
        border = itemView.findViewById(R.id.help_border);
    }
}
