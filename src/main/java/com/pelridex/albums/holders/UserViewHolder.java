package com.pelridex.albums.holders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The user's own row above the comments: name and picture, or an invitation to create a profile
 * while there is none. A tap reports code 1.
 */
public final class UserViewHolder extends BaseViewHolder {

    final ItemClickListener listener;
    public TextView userName;
    public CircleImageView userLogo;

    public UserViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        userName = itemView.findViewById(R.id.user_name);
        userLogo = itemView.findViewById(R.id.user_logo);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserViewHolder.this.listener != null) {
                    UserViewHolder.this.listener.onItemClick(getAdapterPosition(), 1);
                }
            }
        });
    }

    public void bind(UserModel user) {
        // A null name and an empty name both count as having no profile yet.
        if (user.user_name == null || user.user_name.isEmpty()) {
            userName.setText(R.string.holder_create_profile);
        } else {
            userName.setText(user.user_name);
        }
        if (user.user_logo == null || user.user_logo.isEmpty()) {
            // The pending load is cleared first so that a late result for a recycled row cannot
            // replace the plus icon.
            Glide.with(itemView).clear(userLogo);
            userLogo.setImageDrawable(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.plus_circle));
        } else {
            // Only a non-empty logo address is loaded.
            Glide.with(itemView).load(user.user_logo).into(userLogo);
        }
    }
}
