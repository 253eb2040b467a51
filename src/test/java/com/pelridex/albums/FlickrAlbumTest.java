/*
 * Drives the app end to end against locally served hosts to check that an extra category stored in
 * Firestore opens its Flickr photoset as an album. Each test writes JPEG photos into a fresh
 * temporary folder named after the photo host. It then registers the category, goes through the
 * first run and the started services, taps the category in the categories tab and inspects the
 * album's RecyclerView. The root field ties the per-test folder made in hosts to the photos that
 * photoset writes.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelridex.albums.holders.ExtraCatViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubhosts.LocalHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An extra category opens its Flickr photoset as an album of image cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlickrAlbumTest {
    private File root;

    @Before
    public void hosts() throws Exception {
        AdsTest.freshAdState();
        // A new temporary folder for each test, so photos written by one test are never seen by
        // the next.
        root = Files.createTempDirectory("hosts").toFile();
        LocalHosts.start(root);
        // JUnit runs this before each test method, and firstRun is called only inside the tests,
        // so the value is in place before the app starts.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("extra_cats_version", "2"));
    }

    /** Puts the photos of a photoset on the photo host; photo redAt is red, the others blue. */
    private void photoset(String id, int count, int redAt) throws Exception {
        // One folder per photoset id under the photo host's folder; mkdirs creates both levels and
        // does nothing if they already exist.
        File folder = new File(root, "staticflickr.com/" + id);
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            // A redAt of -1 matches no index, so every photo comes out blue.
            photo.eraseColor(i == redAt ? Color.RED : Color.BLUE);
            // Names start at 5000_a000.jpg for i = 0; the red photo of the first test, i = 50, is
            // 5050_a032.jpg, since 0xa000 + 50 is 0xa032.
            try (FileOutputStream out = new FileOutputStream(new File(folder, (5000 + i) + "_" + Integer.toHexString(0xa000 + i) + ".jpg"))) {
                // JPEG is lossy, so the checks on these photos use colour thresholds, not exact
                // values.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** An extra category as the server lists it (the fields AppStartupService reads). */
    private static void extraCategory(String photoset, String name) {
        Map<String, Object> fields = new HashMap<>();
        // The photoset id doubles as the category id and as the document id.
        fields.put("ps", photoset);
        fields.put("id", photoset);
        fields.put("name", name);
        fields.put("link", "http://farm1.staticflickr.com/" + photoset + "/cover.jpg");
        FirebaseFirestore.getInstance().collection("Extra_Cats").document(photoset).set(fields);
    }

    /** After the first run, the main screen's start-up sync, then a tap on the extra category in the categories tab. */
    private static RecyclerView openAlbum(Activity main, String title) throws Exception {
        AppCompatActivity activity = (AppCompatActivity) main;
        // A previous album left on the back stack is popped first so the categories tab shows
        // again; the second test needs this before it opens Gone.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        // The FragmentPagerAdapter tag for page 3, the categories tab.
        RecyclerView categories = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.items_list);
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the holder out.
        ExtraCatViewHolder[] found = new ExtraCatViewHolder[1];
        Launcher.waitFor(() -> {
            categories.measure(0, 0);
            // A tall layout binds every row at once, so holders exist for all positions; the check
            // is retried until the synced category appears, and the last row with the title wins.
            categories.layout(0, 0, 1000, 8000);
            for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = categories.findViewHolderForAdapterPosition(i);
                if (holder instanceof ExtraCatViewHolder && title.equals(((ExtraCatViewHolder) holder).titleText.getText().toString())) {
                    found[0] = (ExtraCatViewHolder) holder;
                }
            }
            return found[0] != null;
        });
        found[0].itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The album replaces the tabs in the container, so its list is looked up there, not in the
        // pager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.items_list);
    }

    private static Bitmap shownPhoto(RecyclerView album, int position) {
        album.measure(0, 0);
        album.layout(0, 0, 720, 2000);
        Drawable drawable = ((ImageView) album.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image)).getDrawable();
        // During a crossfade the loaded picture is layer 1 of the transition; without this the
        // placeholder would be checked.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Null until the photo has loaded, which lets waitFor poll this.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void anExtraCategoryOpensItsPhotosetFromTheLastPage() throws Exception {
        // 60 photos are pages 1 (50) and 2 (10); page 2 comes first, and being short, page 1 follows
        photoset("72157001", 60, 50);
        extraCategory("72157001", "Sea");
        Activity main = Launcher.firstRun();
        NetServicesTest.runStartedServices();

        RecyclerView album = openAlbum(main, "Sea");
        // 60 rows: every photo from both pages, with no load-more row left once page 1 has loaded
        // too.
        Launcher.waitFor(() -> album.getAdapter().getItemCount() == 60);
        assertEquals("Sea", main.getTitle().toString());
        Launcher.waitFor(() -> shownPhoto(album, 0) != null);
        Bitmap first = shownPhoto(album, 0);
        // With page 2 shown first, position 0 is photo index 50, the only red one.
        int centre = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        // The thresholds allow for JPEG shifting pure red slightly.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60);
        assertEquals("Sea", ((TextView) album.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.catTxt)).getText().toString());
    }

    @Test
    public void moreLoadsPageByPageAndAMissingPhotosetStaysEmpty() throws Exception {
        // 130 photos, none of them red: pages 1 and 2 hold 50 each and page 3 the remaining 30.
        photoset("72157002", 130, -1);
        extraCategory("72157002", "Sky");
        extraCategory("72157003", "Gone");
        Activity main = Launcher.firstRun();
        NetServicesTest.runStartedServices();

        RecyclerView album = openAlbum(main, "Sky");
        // page 3 holds 30 photos, then a load-more row; each bind of that row loads the page below
        for (int count : new int[]{31, 81, 130}) {
            // 31 is page 3's 30 photos plus the load-more row, 81 adds page 2's 50, and 130 is
            // every photo with the row gone.
            Launcher.waitFor(() -> album.getAdapter().getItemCount() == count);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Scrolling to the last row binds the load-more row, which starts the next page; the
            // two-second idles run the delayed posts around it.
            album.scrollToPosition(count - 1);
            album.measure(0, 0);
            album.layout(0, 0, 720, 2000);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        assertEquals(130, album.getAdapter().getItemCount());

        RecyclerView gone = openAlbum(main, "Gone");
        // Forty rounds of 50 ms, about two seconds of looper time and of real time, for the
        // request for the missing photoset to finish.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // No photos arrive for an id with no folder on the photo host, and the screen stays open.
        assertEquals(0, gone.getAdapter().getItemCount());
        assertFalse(main.isFinishing());
    }
}
