package com.pelridex.albums.holders;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelridex.albums.R;
import com.pelridex.albums.StartupActivity;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.GifModel;

/**
 * GIF card. Taps report 2 (share), 20 (save) or, in picker mode, 19 (pick).
 */
public final class GifViewHolder extends BaseViewHolder {

    final ItemClickListener listener;
    public final ImageView image;
    public GifModel gif;
    public ColorStateList tint;
    /**
     * The playing GIF, once it is in the image view.
     */
    public Drawable gifDrawable;
    public ImageButton shareButton;
    public ImageButton saveButton;
    private Button pickButton;

    public GifViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.image);
        shareButton = itemView.findViewById(R.id.btn_share);
        saveButton = itemView.findViewById(R.id.btn_save);
        pickButton = itemView.findViewById(R.id.btn_pick);
        shareButton.setOnClickListener(new ActionClick(2));
        saveButton.setOnClickListener(new ActionClick(20));
        pickButton.setOnClickListener(new ActionClick(19));

        // Picker mode, as in ImageHolder: only the pick button is offered.
        if (itemView.getContext() instanceof StartupActivity) {
            // Only a PICK or GET_CONTENT launch hides share and save; any other action, or another
            // host activity, keeps them.
            String action = ((StartupActivity) itemView.getContext()).getIntent().getAction();
            if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                pickButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restarts the GIF shown in the image view if a rebind or a detach stopped it.
     */
    public void ensureAttached() {
        // Only an Animatable drawable is handled; a still image or placeholder leaves gifDrawable
        // as it was.
        Drawable drawable = image.getDrawable();
        if (drawable instanceof Animatable) {
            gifDrawable = drawable;
            // Checking isRunning first leaves a GIF that is already playing alone.
            if (!((Animatable) drawable).isRunning()) {
                ((Animatable) drawable).start();
            }
        }
    }

    private final class ActionClick implements View.OnClickListener {
        private final int action;

        ActionClick(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // A failure loading the animation or inside the listener is only logged and does not
            // propagate out of the click.
            try {
                v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                if (listener != null) {
                    listener.onItemClick(getAdapterPosition(), action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
