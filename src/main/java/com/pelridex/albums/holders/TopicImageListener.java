/*
 * Glide request listener tied to one TopicViewHolder. When the topic image is ready it hides the
 * row's progress bar and shows the topic text; on failure it changes nothing, so the spinner stays
 * visible and the text stays as it was. Both callbacks return false, so Glide still does its
 * normal handling of the target.
 */
package com.pelridex.albums.holders;

import android.view.View;

import com.bumptech.glide.load.engine.GlideException;
import com.pelridex.albums.R;

public final class TopicImageListener implements com.bumptech.glide.request.RequestListener {

    final TopicViewHolder holder;

    public TopicImageListener(TopicViewHolder holder) {
        this.holder = holder;
    }

    // Image loaded: hide the progress bar and show the topic text.
    @Override
    public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
        holder.itemView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        holder.topicText.setVisibility(View.VISIBLE);

        // False lets Glide go on to put the image into its target.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
        // False leaves failure handling to Glide's target, and the progress bar stays visible.
        return false;
    }
}
