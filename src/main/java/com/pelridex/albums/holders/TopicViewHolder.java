/*
 * Holds one topic row (text, image and selection icon) and gives the text an asset font. A tap on
 * the row reports code 23 to the listener together with the bound topic's id. The topic field is
 * assigned from outside and read only when a tap happens.
 */
package com.pelridex.albums.holders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.TopicModel;

public final class TopicViewHolder extends RecyclerView.ViewHolder {

    public TopicModel topic;
    Typeface typeface;
    ItemClickListener listener;

    public TextView topicText;
    public ImageView topicImage;
    public ImageView selectIcon;


    public TopicViewHolder(View itemView, ItemClickListener listener) {

        super(itemView);
        this.listener = listener;
        // Any exception during lookup is logged, and the fields it did not reach stay null.
        try {
            topicText = itemView.findViewById(R.id.topicText);
            topicImage = itemView.findViewById(R.id.topicImage);
            selectIcon = itemView.findViewById(R.id.topicSelect);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the font fails to load, the error is logged and the text keeps its default typeface.
        try {
            typeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf");
            topicText.setTypeface(typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (listener != null) {
                        // topic is read at click time, so the id sent is from the topic assigned
                        // most recently; a null topic throws here, and the catch only logs it.
                        listener.onItemClick(getAdapterPosition(), 23, topic.topic_id);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
