package com.pelridex.albums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelridex.albums.data.CommentModel;
import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.fragment.ProfileFragment;
import com.pelridex.albums.util.AppPrefs;

/**
 * Comments of one image (extra "id"): the comment list (ItemsFragment type 12) with the banner;
 * its profile_item opens the commenter profile in the list's place. A comment reported in the
 * list is filed in Reports (under the comment's id, with the reporter's UID); a deleted one is
 * removed from the image's comments.
 */
public class CommentsActivity extends AppCompatActivity {

    String imageId;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the CommentModel as parcelable "item" inside a bundle extra also
            // named "item"; a broadcast without it throws here.
            CommentModel comment = intent.getBundleExtra("item").getParcelable("item");
            if ("ACTION_REPORT_COMMENT".equals(intent.getAction())) {
                // The report document is keyed by the comment id, so a second report of the same
                // comment overwrites the first.
                FirebaseFirestore.getInstance().collection("Reports").document(comment.item_id).set(comment.getData());
            } else {
                // Any action other than a report is a delete. The image id comes from the comment,
                // not from imageId.
                commentsOf(comment.image_id).document(comment.item_id).delete();
            }
        }
    };

    /**
     * The comments of one image: Items/{image id}/Comments.
     */
    public static CollectionReference commentsOf(String imageId) {
        return FirebaseFirestore.getInstance().collection("Items").document(imageId).collection("Comments");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        imageId = getIntent().getStringExtra("id");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager restores the list, and adding it again would
        // replace the restored list with a fresh one.
        if (savedInstanceState == null) {
            showComments();
        }
        IntentFilter filter = new IntentFilter("ACTION_REPORT_COMMENT");
        filter.addAction("ACTION_DELETE_COMMENT");
        // Stays registered until onDestroy, so reports and deletes are still handled while the
        // profile is shown.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showComments() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.comments_container, ItemsFragment.newInstance(12, imageId),
                        AppPrefs.nextFragmentTag())
                .commit();
    }

    /**
     * Called by ProfileFragment once the profile is saved: back to a fresh comment list.
     */
    public void refresh() {
        // Pops the profile entry that profile_item pushed. With an empty back stack the pop does
        // nothing, and the list is simply replaced.
        getSupportFragmentManager().popBackStack();
        showComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile_item) {
            // Added to the back stack so that Back, Up or refresh() return to the comment list.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.comments_container, new ProfileFragment(), AppPrefs.nextFragmentTag())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back: it closes the profile if one is shown, otherwise the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints a toolbar icon to the toolbar's text colour.
     */
    public static void tintMenuIcon(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() keeps the tint on this item's icon instead of on every other user of the
            // same drawable resource.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, Color.WHITE);
            item.setIcon(icon);
        }
    }
}
