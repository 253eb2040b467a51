/*
 * Runs the app under Robolectric on a fixed small xhdpi screen to check the first-run topic choice
 * and the main screen's lists. These are the random feed, the new-images tab, paged categories,
 * extra categories, the random order of a category's images, favourites and choosing topics again.
 * Static helpers serve solid-colour PNGs through LocalHosts, let the looper and background threads
 * settle, find the list on screen, lay out a row to get its holder and pull ImageModel ids out of
 * a fragment's items. Most tests start from Launcher.firstRun, then drive tabs, menu items and row
 * clicks and read the results from ItemsFragment.items.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.data.LoadMoreModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.holders.ImageHolder;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubhosts.LocalHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run and the local lists of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListsTest {
    /**
     * Deleted after each test, taking the served files with it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The colour the image host serves for bundled image id. */
    static int color(int id) {
        // Precedence makes the green channel 255 minus (id * 13 % 256); id 1 gives (17, 242, 71)
        // and id 14 gives (238, 73, 226), since 994 % 256 is 226.
        return Color.rgb(id * 17 % 256, 255 - id * 13 % 256, id * 71 % 256);
    }

    /** Serves the bundled catalogue's images (fly.1..14, one colour each) and the topic pictures. */
    static void serveImages(TemporaryFolder tmp) throws Exception {
        File root = tmp.newFolder("hosts");
        for (int id = 1; id <= 14; id++) {
            // The files are named .jpg but hold PNG data; PNG is lossless, so tests can compare a
            // pixel with color(id) exactly.
            png(new File(root, "img.example/images/fly." + id + ".jpg"), color(id));
        }
        for (int id = 1; id <= 4; id++) {
            // Topic pictures use colour ids 21 to 24, apart from the image ids 1 to 14.
            png(new File(root, "cdn.example/ar_new/cats/c" + id + ".jpg"), color(20 + id));
        }
        LocalHosts.start(root);
    }

    private static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets background work (Glide, the database) finish and the delayed posts (load more) run. */
    static void settle() throws Exception {
        // Real-time sleeps give background threads about half a second in all to post their
        // results, and each round drains what they posted.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Then three seconds of looper time run posts delayed up to that long, such as a
        // load-more.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** The list on the screen: the one opened over the tabs, else the current tab's. */
    static ItemsFragment shown(FragmentActivity activity) {
        // A visible container means a list was opened over the pager.
        if (activity.findViewById(R.id.container).getVisibility() == View.VISIBLE) {
            return (ItemsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        // The FragmentPagerAdapter tag for the pager's current page.
        return (ItemsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }

    /** Scrolls the row into view and returns its holder. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Scroll first so the row is among those laid out, then measure exactly at 720 by 1200
        // pixels; without a layout pass findViewHolderForAdapterPosition finds no holder.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position);
    }

    static int indexOf(ItemsFragment list, Class<?> type) {
        // Returns the first match, or -1 when there is none, which a test asserts to show the
        // load-more row is gone.
        for (int i = 0; i < list.items.size(); i++) {
            if (type.isInstance(list.items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    static ImageHolder firstCard(ItemsFragment list) {
        // The first image row, skipping the title and any other rows above it.
        return (ImageHolder) row(list.recyclerView, indexOf(list, ImageModel.class));
    }

    static List<ImageModel> images(ItemsFragment list) {
        List<ImageModel> images = new ArrayList<>();
        for (RecyclerItem item : list.items) {
            if (item instanceof ImageModel) {
                images.add((ImageModel) item);
            }
        }
        return images;
    }

    /** Stores new images with the ids from..to in the category, all at the url. */
    static void addImages(Context context, String catId, String url, int from, int to) {
        // The range is inclusive: 101 to 122 makes 22 images.
        List<ImageModel> more = new ArrayList<>();
        for (int id = from; id <= to; id++) {
            ImageModel image = new ImageModel();
            image.id = String.valueOf(id);
            image.url = url;
            image.cat_id = catId;
            more.add(image);
        }
        AlbumStore.insertNewLinks(more, context);
    }

    static List<String> ids(List<ImageModel> images) {
        List<String> ids = new ArrayList<>();
        for (ImageModel image : images) {
            ids.add(image.id);
        }
        return ids;
    }

    /** The picture a card shows once Glide has loaded it, else null. */
    static Bitmap shownBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // During a crossfade the loaded picture is layer 1 of the transition.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void firstRunNeedsThreeTopicsWaitsForTheImagesAndLaterStartsOpenTheMainScreen() throws Exception {
        Activity setup = Launcher.start();
        RecyclerView topics = setup.findViewById(R.id.items_list);
        // The topics load asynchronously, so the count is read only once they are there.
        Launcher.waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() > 0);
        assertEquals(4, topics.getAdapter().getItemCount());
        row(topics, 0).itemView.performClick();
        row(topics, 1).itemView.performClick();
        // Two topics are too few, so confirming only shows the hint toast.
        setup.findViewById(R.id.choose_cats_confirm).performClick();
        assertEquals(setup.getString(R.string.choose_cats_hint), ShadowToast.getTextOfLatestToast());

        row(topics, 2).itemView.performClick();
        // With the third topic the wait dialog opens, and no activity starts until the app is
        // ready.
        setup.findViewById(R.id.choose_cats_confirm).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals(setup.getString(R.string.init_wait_text),
                ((TextView) wait.findViewById(R.id.progress_text)).getText().toString());
        assertNull(shadowOf(setup).getNextStartedActivity());

        Launcher.waitFor(() -> AppPrefs.getBoolean(Constants.PrefKeys.appReady, false));
        // Two seconds of looper time let the delayed posts after readiness run, closing the dialog
        // and starting the next screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(wait.isShowing());
        assertEquals(StartupActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // A later launch ends on StartupActivity instead of setup.
        assertEquals(StartupActivity.class, Launcher.start().getClass());
    }

    @Test
    public void randomFeedShowsTheChosenTopicsImagesFromTheImageHost() throws Exception {
        serveImages(tmp);
        FragmentActivity main = (FragmentActivity) Launcher.firstRun();
        ItemsFragment feed = shown(main);
        // Row 0 of the feed is its title row.
        assertEquals(main.getString(R.string.feed_title), ((TitleModel) feed.items.get(0)).title);
        // the first three topics (categories 1-3) hold images 1-10
        List<String> ids = ids(images(feed));
        // Sorted as strings, so 10 comes right after 1.
        Collections.sort(ids);
        assertEquals(List.of("1", "10", "2", "3", "4", "5", "6", "7", "8", "9"), ids);

        ImageHolder card = firstCard(feed);
        Launcher.waitFor(() -> shownBitmap(card.image) != null);
        // Pixel (20, 15) is the centre of the 40 by 30 image; an exact match works because the
        // served files are PNG.
        assertEquals(color(Integer.parseInt(card.model.id)), shownBitmap(card.image).getPixel(20, 15));
    }

    @Test
    public void newImagesListShowsTheNewestImagesUnderTheirCount() throws Exception {
        FragmentActivity main = (FragmentActivity) Launcher.firstRun();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        ItemsFragment list = shown(main);
        // The expected text comes from the new_text format with the count 14 in the Arabic locale,
        // as the screen builds it.
        assertEquals(String.format(new Locale("ar"), main.getString(R.string.new_text), 14),
                ((TitleModel) list.items.get(0)).description);
        // All 14 bundled images, highest id first.
        assertEquals(List.of("14", "13", "12", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1"),
                ids(images(list)));
    }

    @Test
    public void categoryOpensItsImagesInPagesOfTwentyUnderItsName() throws Exception {
        FragmentActivity main = (FragmentActivity) Launcher.firstRun();
        // Adds 22 images, ids 101 to 122, to category 2, which the expected ids below show is
        // Nature.
        addImages(main, "2", "mq.cf.5", 101, 122);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        ItemsFragment cats = shown(main);
        int nature = -1;
        for (int i = 0; i < cats.items.size(); i++) {
            // If several rows matched, the last one would win.
            if (cats.items.get(i) instanceof CatModel && ((CatModel) cats.items.get(i)).title.equals("Nature")) {
                nature = i;
            }
        }
        row(cats.recyclerView, nature).itemView.performClick();
        settle();

        ItemsFragment images = shown(main);
        assertEquals("Nature", main.getTitle().toString());
        // The first page holds 20 images, followed by a load-more row.
        assertEquals(20, images(images).size());
        assertTrue(images.items.get(images.items.size() - 1) instanceof LoadMoreModel);
        for (int page = 0; page < 2; page++) {
            // Laying out the last row binds the load-more row, which asks for the next page, and
            // settle lets it arrive; the 25 images come as 20 then 5, so two passes reach the end.
            row(images.recyclerView, images.items.size() - 1);
            settle();
        }
        List<String> expected = new ArrayList<>();
        for (int id = 122; id >= 101; id--) {
            expected.add(String.valueOf(id));
        }
        // The new images, newest first, then category 2's bundled ids 7, 6 and 5.
        expected.addAll(List.of("7", "6", "5"));
        assertEquals(expected, ids(images(images)));
        assertEquals(-1, indexOf(images, LoadMoreModel.class));

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back closes the category and the title returns to the app name.
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
    }

    @Test
    public void extraCategoryOpensItsAlbumUnderItsName() throws Exception {
        FragmentActivity main = (FragmentActivity) Launcher.firstRun();
        ExtraCatModel album = new ExtraCatModel();
        album.id = "1";
        album.title = "Sea";
        album.ps = "72157";
        album.link = "http://cdn.example/ar_new/cats/c1.jpg";
        // Stores the extra category directly, without the Firestore sync.
        AlbumStore.saveExtraCats(List.of(album), main);
        // what AppStartupService sends once it has stored new extra categories
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ACTION_ITEMS_UPDATED"));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        ItemsFragment cats = shown(main);
        int extra = indexOf(cats, ExtraCatModel.class);
        // The extra-categories title row sits directly above the first extra category.
        assertEquals(main.getString(R.string.extra_title), ((TitleModel) cats.items.get(extra - 1)).title);
        row(cats.recyclerView, extra).itemView.performClick();
        settle();
        assertEquals("Sea", main.getTitle().toString());
        // The album opens over the tabs, in the container.
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void randomOrderShowsTheUnseenImagesFirstAndStartsOverWhenAllAreSeen() throws Exception {
        Activity main = Launcher.firstRun();
        // the feed has shown (and marked seen) every image of categories 1-3
        addImages(main, "1", "mq.cf.1", 21, 22);
        AppPrefs.putBoolean("SHOW_IMAGES_RANDOMLY", true);
        // The first call returns only the two images not yet seen.
        assertEquals(List.of("22", "21"), ids(AlbumStore.getLinksPage("1", "0", "20")));
        // With all seen, the second call returns every image of category 1, highest id first, and
        // stores false for the flag, as the read below with a default of true shows.
        assertEquals(List.of("22", "21", "4", "3", "2", "1"), ids(AlbumStore.getLinksPage("1", "0", "20")));
        assertFalse(AppPrefs.getBoolean("SHOW_IMAGES_RANDOMLY", true));
    }

    @Test
    public void favouritesListTheFavouriteImagesByCategory() throws Exception {
        FragmentActivity main = (FragmentActivity) Launcher.firstRun();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        // Row 0 is the title and rows 1 to 14 hold images 14 down to 1, so rows 1, 2 and 5 below
        // are images 14, 13 and 10.
        ItemsFragment newImages = shown(main);
        // images 14 and 13 (Quotes) and 10 (Greetings)
        for (int position : new int[]{1, 2, 5}) {
            ((ImageHolder) row(newImages.recyclerView, position)).favButton.performClick();
        }
        settle();

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        settle();
        ItemsFragment favourites = shown(main);
        // The favourites screen has an empty title.
        assertEquals("", main.getTitle().toString());
        List<String> cats = new ArrayList<>();
        for (RecyclerItem item : favourites.items) {
            if (item instanceof CatModel) {
                cats.add(((CatModel) item).title + " " + ((CatModel) item).images_count);
            }
        }
        // One row per category that holds favourites, with its favourite count: Greetings then
        // Quotes.
        assertEquals(List.of("Greetings 1", "Quotes 2"), cats);

        // The row right after the first category row, here Quotes.
        row(favourites.recyclerView, indexOf(favourites, CatModel.class) + 1).itemView.performClick();
        settle();
        assertEquals("Quotes: " + main.getString(R.string.fav_title), main.getTitle().toString());
        // Only the two Quotes favourites, highest id first.
        assertEquals(List.of("14", "13"), ids(images(shown(main))));
    }

    @Test
    public void choosingTopicsAgainChangesTheFeed() throws Exception {
        Activity main = Launcher.firstRun();
        // The menu action starts setup again; the test builds that activity itself from the
        // captured intent.
        shadowOf(main).clickMenuItem(R.id.action_choose_cats);
        Intent again = shadowOf(main).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(SetupActivity.class, again).setup().get();
        RecyclerView topics = setup.findViewById(R.id.items_list);
        // On a repeat visit button4 is shown for confirming the choice.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.button4).getVisibility());
        // Tapping the first topic, chosen in the first run, drops it; tapping the fourth adds it.
        row(topics, 0).itemView.performClick();
        row(topics, 3).itemView.performClick();
        setup.findViewById(R.id.button4).performClick();
        assertTrue(setup.isFinishing());
        // Setup finishes without starting another screen.
        assertNull(shadowOf(setup).getNextStartedActivity());

        // A fresh launch then shows a feed with category 4's images and none from category 1.
        FragmentActivity next = (FragmentActivity) Launcher.start();
        List<String> cats = new ArrayList<>();
        for (ImageModel image : images(shown(next))) {
            cats.add(image.cat_id);
        }
        assertTrue(cats.contains("4"));
        assertFalse(cats.contains("1"));
    }
}
