package com.pelridex.albums;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.fragment.ProfileFragment;
import com.pelridex.albums.util.AppPrefs;

/**
 * Comments of one image (extra "id"): the comment list (ItemsFragment type 12) with the banner;
 * its profile_item opens the commenter profile in the list's place.
 */
public class CommentsActivity extends AppCompatActivity {

    String imageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        imageId = getIntent().getStringExtra("id");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            showComments();
        }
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
        getSupportFragmentManager().popBackStack();
        showComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.profile_item) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.comments_container, new ProfileFragment(), AppPrefs.nextFragmentTag())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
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
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, Color.WHITE);
            item.setIcon(icon);
        }
    }
}
