/*
 * Robolectric tests for the app's Firebase-backed jobs. Each test seeds Firestore documents, and
 * sometimes Remote Config values, then drives the main screen's tabs and menu items. It also runs
 * the services the app starts and completes its DownloadManager requests. until() is the shared
 * wait: it advances the main looper clock in 100 ms steps and fails after 30 s of wall time.
 * texts() lays a list out on a very tall screen so that every row binds, and most checks read that
 * list's shown text. downloaded() plays the system's part for one request: it checks the request,
 * writes a small GIF file to the destination and broadcasts completion.
 */
package com.pelridex.albums;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelridex.albums.holders.GifViewHolder;
import com.pelridex.albums.holders.ImageHolder;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.ProfilePrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Firebase-backed jobs: start-up sync, top images, GIFs, use counts and "update now". */
@RunWith(RobolectricTestRunner.class)
public class FirebaseJobsTest {
    /** A 1x1 GIF, as a downloaded GIF file. */
    static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0,
            0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    /**
     * TemporaryFolder gives each test a fresh root, and serveImages fills its hosts directory
     * before the test body runs.
     */
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();

    @Before
    public void serveImages() throws Exception {
        serveImages(hosts);
    }

    /** The bundled catalogue's images, and a GIF host. */
    static void serveImages(TemporaryFolder hosts) throws Exception {
        // The bundled catalogue's hosts come from ListsTest; only an empty gif.example directory
        // is added here.
        ListsTest.serveImages(hosts);
        new File(hosts.getRoot(), "hosts/gif.example").mkdirs();
    }

    @Test
    public void startupSyncRestoresTheProfileAndRefreshesTheCategories() throws Exception {
        // ANDROID_ID "dev42" matches p1's UID, so p1 is the profile restored; p2 carries "dev7"
        // and must not be used.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        seed("profiles", "p1", "UID", "dev42", "USER_ID", "p1", "USER_NAME", "Mona", "USER_LOGO", "http://img.example/mona.png",
                "FONT", "font3.otf", "COLOR", "#112233");
        seed("profiles", "p2", "UID", "dev7", "USER_ID", "p2", "USER_NAME", "Someone else", "USER_LOGO", "", "FONT", "", "COLOR", "");
        seed("Cats", "1", "ID", 1L, "NAME", "Spring flowers", "TAGS", "flowers", "LINK", "http://cdn.example/ar_new/cats/c1.jpg", "POS", 2L);
        // no POS: the category keeps the first place
        seed("Cats", "2", "ID", 2L, "NAME", "Wild nature", "TAGS", "nature", "LINK", "http://cdn.example/ar_new/cats/c2.jpg");
        seed("Cats", "3", "ID", 3L, "NAME", "Greetings", "TAGS", "greetings", "LINK", "http://cdn.example/ar_new/cats/c3.jpg", "POS", 3L);
        seed("Cats", "4", "ID", 4L, "NAME", "Quotes", "TAGS", "quotes", "LINK", "http://cdn.example/ar_new/cats/c4.jpg", "POS", 4L);
        // Extra_Cats uses lower-case field names and string values, unlike Cats.
        seed("Extra_Cats", "7", "id", "7", "ps", "72157", "name", "Old town", "link", "http://cdn.example/x/7.jpg");
        Map<String, String> config = new HashMap<>();
        // Version values for the category sync. The second start keeps the same values, so only
        // the contact e-mail changes.
        config.put("new_cats_version", "2");
        config.put("extra_cats_version", "2");
        config.put("contact_us_email", "hello@albums.example");
        FirebaseRemoteConfig.setServerValues(config);

        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        // The categories tab is shown before the services run, so the list is already on screen
        // when the sync fills it.
        RecyclerView categories = tab(main, 3);
        // Robolectric does not run started services by itself, so the startup work happens only
        // here.
        startServices();

        // Waits for the Extra_Cats entry to be shown before the order and the stored profile are
        // checked.
        until(() -> texts(categories).contains("Old town"));
        List<String> shown = texts(categories);
        // The list is the assertion message, so a failure prints the whole shown order.
        assertTrue(shown.toString(), shown.indexOf("Wild nature") < shown.indexOf("Spring flowers"));
        assertEquals("Mona", ProfilePrefs.getProfileName());
        assertEquals("#112233", ProfilePrefs.getProfileCommentColor());
        assertEquals("hello@albums.example", AppPrefs.getString("contact_us_email", ""));

        // the next start, with the same versions: the renamed category is not fetched again
        seed("Cats", "1", "ID", 1L, "NAME", "Summer flowers", "TAGS", "flowers", "LINK", "http://cdn.example/ar_new/cats/c1.jpg", "POS", 2L);
        config.put("contact_us_email", "team@albums.example");
        FirebaseRemoteConfig.setServerValues(config);
        // A second start is requested explicitly and then run, as on the app's next launch.
        main.startService(new Intent(main, AppStartupService.class));
        startServices();
        // Waiting for the new e-mail shows the second sync has finished, so the category check
        // that follows is not made too early.
        until(() -> "team@albums.example".equals(AppPrefs.getString("contact_us_email", "")));
        // With the versions unchanged, "Summer flowers" is not fetched and the old name stays.
        assertTrue(texts(categories).contains("Spring flowers"));
    }

    @Test
    public void topImagesComeByUsesPageByPage() throws Exception {
        // USES runs from 10 to 230 in steps of 10. The image index i % 14 + 1 cycles through
        // 1..14, matching the catalogue's images.
        for (int i = 1; i <= 23; i++) {
            seed("ItemsFeed", String.valueOf(100 + i), "ID", 100L + i, "TITLE", "Best " + i, "URL", "http://img.example/images/fly." + (i % 14 + 1) + ".jpg",
                    "CAT_ID", "1", "BG", "#DDDDDD", "USES", i * 10L);
        }
        // no BG, and USES as a double: both are read as they come
        seed("ItemsFeed", "124", "ID", 124L, "TITLE", "Best 24", "URL", "http://img.example/images/fly.2.jpg", "CAT_ID", "2", "USES", 235.0);

        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        RecyclerView top = tab(main, 1);
        // Best 24 has 235 uses, the highest. A first page of 20 sorted by uses therefore runs from
        // Best 24 down to Best 5 (50 uses).
        until(() -> titles(top, "Best ").size() == 20);
        List<String> expected = new ArrayList<>();
        for (int i = 24; i >= 5; i--) {
            expected.add("Best " + i);
        }
        assertEquals(expected, titles(top, "Best "));
        assertTrue(texts(top).contains(main.getString(R.string.top_title)));

        // the load-more row at the end asks for the next page
        until(() -> titles(top, "Best ").size() == 24);
        for (int i = 4; i >= 1; i--) {
            expected.add("Best " + i);
        }
        assertEquals(expected, titles(top, "Best "));
    }

    @Test
    public void gifsAreSavedAndSharedThroughTheDownloadManager() throws Exception {
        // Creation times 1000, 3000 and 2000 s put the rows in the order g2, g3, g1. That is why
        // row 0 saves g2 and row 2 shares g1.
        seedGif("g1", 1000, true);
        seedGif("g2", 3000, false); // no width and height: the default size is kept
        seedGif("g3", 2000, true);
        // Storage permissions are granted up front so saving and sharing go on without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        RecyclerView gifs = gifList(main);
        until(() -> gifHolders(gifs).size() == 3);
        List<GifViewHolder> rows = gifHolders(gifs);

        rows.get(0).saveButton.performClick();
        // Request 0 downloads the original URL with Giphy's "?cid=" tail removed.
        DownloadManager.Request save = downloaded(0, "http://gif.example/media/g2/giphy.gif", "Save");
        assertTrue(shadowOf(save).getDestination().getPath().contains("/Pictures/Albums/"));
        // The toast comes only after the completion broadcast that downloaded() sends.
        until(() -> "Image saved in Pictures/Albums".equals(toast()));

        rows.get(2).shareButton.performClick();
        // The share is the second download, so its request id is 1.
        downloaded(1, "http://gif.example/media/g1/giphy.gif", "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, which carries the GIF type and a content URI
        // under the app's provider authority.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelridex.albums.provider", stream.getAuthority());
    }

    @Test
    public void aGifPickedByAnotherAppIsHandedBackAsAFile() throws Exception {
        seedGif("g1", 1000, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppCompatActivity picker = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup().get();
        RecyclerView gifs = gifList(picker);
        until(() -> gifHolders(gifs).size() == 1);
        GifViewHolder row = gifHolders(gifs).get(0);
        // In pick mode each GIF row hides its share button and offers a pick button instead.
        assertEquals(View.GONE, row.shareButton.getVisibility());

        row.itemView.findViewById(R.id.btn_pick).performClick();
        DownloadManager.Request pick = downloaded(0, "http://gif.example/media/g1/giphy.gif", "Pick");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker finishes with RESULT_OK, and its result data is the downloaded file's
        // destination URI.
        assertEquals(shadowOf(pick).getDestination(), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void topImagesSayWhenTheNetworkIsGone() throws Exception {
        // 21 items is one more than a page of 20, so a further page load is attempted.
        for (int i = 1; i <= 21; i++) {
            seed("ItemsFeed", String.valueOf(100 + i), "ID", 100L + i, "TITLE", "Best " + i, "URL", "http://img.example/images/fly.1.jpg",
                    "CAT_ID", "1", "USES", i * 10L);
        }
        AppCompatActivity main = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragment of each page.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        RecyclerView top = fragment.getView().findViewById(R.id.items_list);
        TextView message = fragment.getView().findViewById(R.id.items_text);
        until(() -> titles(top, "Best ").size() == 20);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline while the next page is due.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        until(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No internet connection", message.getText().toString());
        // The 20 images already shown stay in the list after the message appears.
        assertEquals(20, titles(top, "Best ").size());
    }

    @Test
    public void sharingSavingAndFavouritingCountTheImageUses() throws Exception {
        for (int id = 1; id <= 14; id++) {
            // Each of the 14 items starts at 10 uses, so every step below moves the count by
            // exactly one.
            seed("Items", String.valueOf(id), "ID", (long) id, "TITLE", "Image " + id, "URL", "mq.cf." + id, "CAT_ID", "1", "USES", 10L);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        RecyclerView feed = tab(main, 4);
        until(() -> imageHolder(feed) != null);
        ImageHolder card = imageHolder(feed);
        // The id of whichever image card is laid out first; all later checks read its USES field.
        String id = card.model.id;

        // Share, save and favourite each add one use, and taking the favourite back removes one:
        // 11, 12, 13, then 12.
        card.shareButton.performClick();
        until(() -> uses(id) == 11L);
        card.saveButton.performClick();
        until(() -> uses(id) == 12L);
        card.favButton.performClick();
        until(() -> uses(id) == 13L);
        card.favButton.performClick();
        until(() -> uses(id) == 12L);

        // a count already at 0 stays there when the favourite is taken back
        card.favButton.performClick();
        until(() -> uses(id) == 13L);
        // Overwrites the document with USES at 0 while the card is still a favourite, so the next
        // tap takes it back from 0.
        seed("Items", id, "ID", Long.valueOf(id), "TITLE", "Image " + id, "URL", "mq.cf." + id, "CAT_ID", "1", "USES", 0L);
        card.favButton.performClick();
        until(() -> !card.model.isFav);
        // Advancing the clock a second lets any pending write land before the count is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0L, uses(id));
    }

    @Test
    public void updateNowTakesTheNewItemsIntoTheNewList() throws Exception {
        // Only the three "Fresh" items count as new; "Old" must not appear in the new list.
        seed("Items", "3", "ID", 3L, "TITLE", "Old", "URL", "mq.cf.3", "CAT_ID", "1", "BG", "#EEEEEE");
        seed("Items", "15", "ID", 15L, "TITLE", "Fresh 15", "URL", "mq.cf.5", "CAT_ID", "1", "BG", "#EEEEEE");
        seed("Items", "16", "ID", 16L, "TITLE", "Fresh 16", "URL", "mq.cf.6", "CAT_ID", "2", "BG", "#EEEEEE");
        seed("Items", "17", "ID", 17L, "TITLE", "Fresh 17", "URL", "mq.cf.7", "CAT_ID", "2"); // no BG: the default colour

        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        shadowOf(main).clickMenuItem(R.id.action_update);
        until(() -> "3 new images were added".equals(toast()));
        RecyclerView fresh = tab(main, 2);
        until(() -> titles(fresh, "Fresh ").size() == 3);
        assertFalse(texts(fresh).contains("Old"));

        // A second update finds nothing further to add.
        shadowOf(main).clickMenuItem(R.id.action_update);
        until(() -> "No new images yet".equals(toast()));
    }

    // ---- helpers

    static void seed(String collection, String id, Object... keysAndValues) {
        // Arguments alternate key, value. Keys must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // set() without merge replaces the whole document, which the tests use to rename a
        // category or reset USES.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(fields);
        ShadowLooper.idleMainLooper();
    }

    /** A Giphy-style GifItems document; the URLs carry the "?cid=" tail Giphy adds. */
    static void seedGif(String id, long created, boolean sized) {
        String base = "http://gif.example/media/" + id + "/";
        List<Object> fields = new ArrayList<>(java.util.Arrays.asList("id", id, "cat_title", "Fun", "original", base + "giphy.gif?cid=x1",
                "fixed_height", base + "200.gif?cid=x1", "fixed_width", base + "200w.gif?cid=x1",
                "fixed_height_downsampled", base + "200_d.gif?cid=x1", "fixed_width_downsampled", base + "200w_d.gif?cid=x1",
                "create_date", new Timestamp(new java.util.Date(created * 1000))));
        // Only sized GIFs get width 480 and height 270.
        if (sized) {
            fields.addAll(java.util.Arrays.asList("width", 480L, "height", 270L));
        }
        seed("GifItems", id, fields.toArray());
    }

    static long uses(String id) throws Exception {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("Items").document(id).get();
        ShadowLooper.idleMainLooper();
        // getLong returns a Long, and the unboxing throws a NullPointerException if USES is
        // missing.
        return read.getResult().getLong("USES");
    }

    /** Runs the services the app has started, as the system would. */
    static void startServices() {
        Intent intent;
        // Drains every started service intent, including ones that a service started while it ran.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // asSubclass throws ClassCastException if the named class is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A missing service class fails the test as an assertion error.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Checks the request the app gave the download manager, then completes it as the system
     * would: the file is written and ACTION_DOWNLOAD_COMPLETE is sent with its id.
     */
    static DownloadManager.Request downloaded(long id, String url, String description) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // Request ids are taken in enqueue order: the tests pass 0 for the first request and 1 for
        // the second.
        until(() -> downloads.getRequestCount() > id);
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(description, shadowOf(request).getDescription().toString());
        // The GIF bytes are written to the requested destination so the app finds a real file once
        // the download completes.
        File file = new File(shadowOf(request).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(GIF);
        }
        // The successful status lets the app's status query report success after the broadcast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        return request;
    }

    /** Shows the given tab of the main screen and returns its list. */
    static RecyclerView tab(AppCompatActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Idling after the page change lets the pager create and attach that page's fragment
        // before its tag lookup.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment.getView().findViewById(R.id.items_list);
    }

    /** Opens the GIF list from the main screen's menu. */
    static RecyclerView gifList(AppCompatActivity main) {
        // The GIF list replaces the content of R.id.container, so it is read from there rather
        // than from the pager.
        shadowOf(main).clickMenuItem(R.id.action_gifs);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.items_list);
    }

    /** Lays the list out on a tall screen and returns the texts it shows. */
    static List<String> texts(RecyclerView list) {
        // A 1080x100000 layout binds every row of these lists at once, so their whole content is
        // visible to the checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> out = new ArrayList<>();
        Launcher.visibleTexts(list, out);
        return out;
    }

    /** The shown texts that start with the prefix, each once, in list order. */
    static List<String> titles(RecyclerView list, String prefix) {
        // LinkedHashSet drops repeated texts and keeps them in the order first seen.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String text : texts(list)) {
            if (text.startsWith(prefix)) {
                out.add(text);
            }
        }
        return new ArrayList<>(out);
    }

    static List<GifViewHolder> gifHolders(RecyclerView list) {
        // Called only for its layout, so that the holders below are attached as child views.
        texts(list);
        List<GifViewHolder> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof GifViewHolder) {
                out.add((GifViewHolder) holder);
            }
        }
        return out;
    }

    static ImageHolder imageHolder(RecyclerView list) {
        texts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ImageHolder) {
                return (ImageHolder) holder;
            }
        }
        // Null while no image card is laid out, which makes until() keep polling.
        return null;
    }

    /** The text of the last toast, as its view shows it. */
    static String toast() {
        // Before any toast this gives null. Callers compare with "text".equals(toast()), so null
        // only means not yet.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // The toast's text is read from the item_title view of its custom layout, not from the
        // toast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.item_title)).getText().toString();
    }

    /** Runs the main looper, with its clock, until the condition holds, while background work goes on. */
    static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, separate from the looper clock advanced below.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each step runs posted tasks, delayed ones included, for 100 ms of looper time. The
            // 20 ms sleep then gives background threads time to finish their work.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
