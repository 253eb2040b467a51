/*
 * The more button's selected state is the open or closed flag. Together with comment.isMine, it
 * picks which side button slides in. ActionClick reads the same flag, so a tap reaches the
 * listener only from the button that is showing for that kind of comment.
 */
package com.pelridex.albums.holders;

import android.view.View;
import android.widget.TextView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.CommentModel;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Comment row. The more button slides out the delete button on the user's own comments and the
 * report button on the others'; they report 33 (delete) and 14 (report).
 */
public final class CommentViewHolder extends BaseViewHolder {

    final ItemClickListener listener;
    public CommentModel comment;
    public TextView userName;
    public TextView commentText;
    public TextView createDate;
    public CircleImageView userLogo;
    public View deleteButton;
    public View reportButton;
    public View moreButton;

    public CommentViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        userName = itemView.findViewById(R.id.user_name);
        commentText = itemView.findViewById(R.id.comment_text);
        createDate = itemView.findViewById(R.id.comment_date);
        userLogo = itemView.findViewById(R.id.user_logo);
        deleteButton = itemView.findViewById(R.id.btn_delete);
        reportButton = itemView.findViewById(R.id.btn_report);
        moreButton = itemView.findViewById(R.id.btn_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a comment is bound.
                if (comment == null) return;
                // Selected means open: the button turns to 90 degrees, and back to 0, over 200 ms.
                boolean open = !moreButton.isSelected();
                moreButton.setSelected(open);
                moreButton.animate().rotation(open ? 90 : 0).setDuration(200).start();
                View action = comment.isMine ? deleteButton : reportButton;
                // The action slides left by the more button's width, so it ends up beside it.
                float shift = -moreButton.getWidth();
                // Only alpha and offset change, so the button stays clickable when closed;
                // ActionClick filters those taps.
                action.animate().alpha(open ? 1f : 0f).translationX(open ? shift : 0).setDuration(200).start();
            }
        });
        reportButton.setOnClickListener(new ActionClick(14, false));
        deleteButton.setOnClickListener(new ActionClick(33, true));
    }

    /**
     * mine ties each button to one kind of comment: delete (true) only acts on the user's own
     * comments, report (false) only on others'.
     */
    private final class ActionClick implements View.OnClickListener {
        private final int action;
        private final boolean mine;

        ActionClick(int action, boolean mine) {
            this.action = action;
            this.mine = mine;
        }

        @Override
        public void onClick(View v) {
            // The buttons stay in place while hidden; only an opened one answers.
            if (comment == null || !moreButton.isSelected() || comment.isMine != mine) return;
            // For example, on another user's comment with the panel open, a tap on the delete
            // button's spot fails the isMine check and reports nothing.
            if (listener != null) {
                listener.onItemClick(getAdapterPosition(), action);
            }
        }
    }
}
