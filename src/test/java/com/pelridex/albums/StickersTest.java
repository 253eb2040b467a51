/*
 * Runs the sticker features end to end under Robolectric, each test starting from
 * Launcher.firstRun and, where the server is needed, from LocalHosts serving a temporary folder
 * that serverPack fills. Robolectric records started intents instead of launching them, so the
 * tests read those intents and build the next screen themselves with Robolectric.buildActivity.
 * settle advances the main looper in 100 ms steps while background work runs on real time, and
 * every wait for the network or the disk goes through it. openOver and closeOver replay the
 * lifecycle order of one activity covering another, driving the main screen's controller kept in
 * Launcher.mainScreen.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.pelridex.albums.fragment.StickersFragment;
import com.pelridex.albums.wa.AddStickerPackActivity;
import com.pelridex.albums.wa.StickerContentProvider;
import com.pelridex.albums.wa.StickerPackDetailsActivity;
import com.pelridex.albums.wa.StickersMakerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubhosts.LocalHosts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker jobs from the app's start: browsing the server's packs, downloading one, its
 * details and adding it to WhatsApp, and personal packs. The sticker server runs as
 * stubhosts.StickerServerHost over packs made here; WhatsApp is only what the app sends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickersTest {

    /** The sticker tab of the main screen after the first run, with the server's packs of type "i". */
    @Test
    public void browsePacksWithHeaderPagingAndPullToRefresh() throws Exception {
        // Seven packs are of type "i" and one is of type "n", which this tab must leave out.
        File root = Files.createTempDirectory("hosts").toFile();
        for (int i = 1; i <= 7; i++) {
            serverPack(root, "i", "browse" + i, "Browse " + i, 3);
        }
        serverPack(root, "n", "other1", "Other 1", 3);
        LocalHosts.start(root);
        Activity main = Launcher.firstRun();
        View tab = openStickerTab(main);
        RecyclerView list = tab.findViewById(R.id.items_list);
        // Position 0 is the header row, so the first page of packs follows it.
        settle(() -> list.getAdapter().getItemCount() == 7);
        List<String> texts = Launcher.texts(tab);
        assertEquals("Stickers", texts.get(0));
        assertTrue(texts.containsAll(List.of("Browse 1", "Browse 2", "Browse 3")));
        assertFalse(texts.contains("Other 1"));

        // the header opens WhatsApp's sticker FAQ
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so later reads see only newer
        // starts.
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString().startsWith("https://faq.whatsapp.com/"));

        // scrolling to the end loads the next page, after the last pack shown
        list.scrollToPosition(6);
        // The count growing from 7 to 9 shows that the next page arrived. The list then scrolls
        // further so that the seventh pack's row gets bound and its name shows.
        settle(() -> list.getAdapter().getItemCount() == 9);
        list.scrollToPosition(7);
        settle(() -> Launcher.texts(tab).contains("Browse 7"));

        // a pack new on the server shows after pulling the list down
        serverPack(root, "i", "browse0", "Browse 0", 3);
        list.scrollToPosition(0);
        // A condition that always holds makes settle run 500 ms of looper time, which lets the
        // scroll back to the top finish before the pull.
        settle(() -> true, 500);
        pullDown(tab.findViewById(R.id.swipeContainer));
        settle(() -> Launcher.texts(tab).contains("Browse 0"));
        // The refresh reloads from the first page, so the count is back at 7 even though the
        // server now holds eight packs of type "i".
        assertEquals(7, list.getAdapter().getItemCount());
    }

    /** Tapping a pack's add button downloads and unpacks it, then opens its details. */
    @Test
    public void downloadUnpacksThePackAndOpensItsDetails() throws Exception {
        File root = Files.createTempDirectory("hosts").toFile();
        File good = serverPack(root, "i", "get1", "Get 1", 3);
        // a harmless mistake: the second pack names a PNG sticker, which contents.json may not
        File png = serverPack(root, "i", "get2", "Get 2", 3);
        // get2's third sticker now names tray.png instead of 2.webp. The file exists, but it is
        // not a webp.
        File contents = new File(png, "contents.json");
        Files.write(contents.toPath(), new String(Files.readAllBytes(contents.toPath()), "UTF-8")
                .replace("2.webp", "tray.png").getBytes("UTF-8"));
        File gone = serverPack(root, "i", "get3", "Get 3", 3);
        LocalHosts.start(root);
        Activity main = Launcher.firstRun();
        View tab = openStickerTab(main);
        RecyclerView list = tab.findViewById(R.id.items_list);
        // The header takes position 0, so get1, get2 and get3 sit at positions 1, 2 and 3.
        settle(() -> list.getAdapter().getItemCount() == 5);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_button_on_list).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The test keeps this dialog reference and expects each later download to show and hide
        // the same dialog.
        assertEquals("0%", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertFalse(progress.isShowing());
        assertEquals(StickerPackDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("get1", details.getStringExtra("sticker_pack_id"));
        String[] unpacked = new File(main.getFilesDir(), "stickerpacks/get1").list();
        String[] served = good.list();
        Arrays.sort(unpacked);
        Arrays.sort(served);
        // The unpacked folder must hold exactly the served file names, and no cached download
        // whose name starts with "pack" may remain.
        assertArrayEquals(served, unpacked);
        assertEquals(0, main.getCacheDir().list((dir, name) -> name.startsWith("pack")).length);
        Activity screen = Robolectric.buildActivity(StickerPackDetailsActivity.class, details).setup().get();
        // The publisher text comes from serverPack, which writes "Studio " followed by the id.
        assertTrue(Launcher.texts(screen.getWindow().getDecorView()).containsAll(List.of("Get 1", "Studio get1")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_to_whatsapp).getVisibility());

        // downloaded now: the button opens the details at once
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_button_on_list).performClick();
        // The folder now exists, so the click starts the details at once, with no settle needed.
        assertEquals("get1", shadowOf(main).getNextStartedActivity().getStringExtra("sticker_pack_id"));

        // the pack that breaks the rules is unpacked too, but its details offer nothing to add
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_button_on_list).performClick();
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(StickerPackDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("get2", ((TextView) screen.findViewById(R.id.pack_name)).getText().toString());
        // The rule-breaking pack's details still read its name, but the add button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.add_to_whatsapp).getVisibility());

        // a pack the server no longer hands over opens nothing, and its button downloads again
        for (File file : gone.listFiles()) {
            file.delete();
        }
        gone.delete();
        View add = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.add_button_on_list);
        add.performClick();
        settle(() -> !progress.isShowing());
        assertNull(shadowOf(main).peekNextStartedActivity());
        add.performClick();
        // The dialog shows again on the second tap, so the failed attempt did not mark the pack as
        // downloaded.
        assertTrue(progress.isShowing());
        settle(() -> !progress.isShowing());
    }

    /**
     * A downloaded pack's details send WhatsApp the request to add it, name the provider it reads
     * the pack through, and handle each answer.
     */
    @Test
    public void addToWhatsAppSendsTheRequestAndHandlesTheAnswers() throws Exception {
        File root = Files.createTempDirectory("hosts").toFile();
        File served = serverPack(root, "i", "wa1", "Wa 1", 3);
        LocalHosts.start(root);
        Activity main = Launcher.firstRun();
        // downloaded on an earlier day
        File dir = new File(main.getFilesDir(), "stickerpacks/wa1");
        dir.mkdirs();
        for (File file : served.listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        View tab = openStickerTab(main);
        RecyclerView list = tab.findViewById(R.id.items_list);
        settle(() -> list.getAdapter().getItemCount() == 3);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_button_on_list).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        FragmentActivity screen = Robolectric.buildActivity(StickerPackDetailsActivity.class, details).setup().get();
        RecyclerView grid = screen.findViewById(R.id.sticker_grid);
        // The grid has one cell for each of the 3 stickers.
        assertEquals(3, grid.getAdapter().getItemCount());

        screen.findViewById(R.id.add_to_whatsapp).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Other activities may be started for result first, and those requests are skipped until
        // the enable-sticker-pack action appears.
        while (!"com.whatsapp.intent.action.ENABLE_STICKER_PACK".equals(request.intent.getAction())) {
            request = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals("wa1", request.intent.getStringExtra("sticker_pack_id"));
        assertEquals("Wa 1", request.intent.getStringExtra("sticker_pack_name"));

        // what WhatsApp then reads through the provider the request names
        String authority = request.intent.getStringExtra("sticker_pack_authority");
        // The provider is registered under the authority taken from the request, so these reads
        // match what WhatsApp would make.
        Robolectric.setupContentProvider(StickerContentProvider.class, authority);
        ContentResolver resolver = main.getContentResolver();
        try (Cursor pack = resolver.query(Uri.parse("content://" + authority + "/metadata/wa1"), null, null, null, null)) {
            assertTrue(pack.moveToFirst());
            assertEquals("Wa 1", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_name")));
            // The icon column holds the tray file name from contents.json, not a URI.
            assertEquals("tray.png", pack.getString(pack.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(Uri.parse("content://" + authority + "/stickers/wa1"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            // Rows follow the order of contents.json, so the last of the three is 2.webp.
            stickers.moveToLast();
            assertEquals("2.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            assertEquals("\u263A", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        try (InputStream in = resolver.openInputStream(Uri.parse("content://" + authority + "/stickers_asset/wa1/2.webp"))) {
            // The provider must return the file's exact bytes.
            assertArrayEquals(Files.readAllBytes(new File(dir, "2.webp").toPath()), in.readAllBytes());
        }

        // WhatsApp's answers: a validation error, not added, added
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("validation_error", "tray image too large"));
        // receiveResult calls onActivityResult, and idling lets the posted dialog show so its text
        // can be read.
        ShadowLooper.idleMainLooper();
        assertTrue(Launcher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("tray image too large"));
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // A cancel without data shows the not-added fragment instead, and the details stay open.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added")
                instanceof AddStickerPackActivity.StickerPackNotAddedMessageFragment);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        // Success finishes the details and passes RESULT_OK on to their caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // leaving the details without an answer gives the list nothing to report
        screen = Robolectric.buildActivity(StickerPackDetailsActivity.class, details).setup().get();
        screen.onBackPressed();
        // The back press's result code and intent reach the main screen as the answer to the
        // details request. With no answer from WhatsApp, no not-added message may appear there.
        shadowOf(main).receiveResult(details, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(null, ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added"));
    }

    /** My sticker packs: a pack made from pictures, edited, viewed and deleted. */
    @Test
    public void personalPackMadeEditedAndDeleted() throws Exception {
        // The pictures are written here and given to the maker as file URIs.
        File pictures = Files.createTempDirectory("pictures").toFile();
        Activity main = Launcher.firstRun();
        shadowOf(main).clickMenuItem(R.id.action_my_stickers);
        ShadowLooper.idleMainLooper();
        View mine = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView list = mine.findViewById(R.id.items_list);
        assertEquals(0, list.getAdapter().getItemCount());

        // the maker covers the main screen, which is paused and stopped as on a device
        ActivityController<?> below = Launcher.mainScreen;
        mine.findViewById(R.id.add_pack).performClick();
        ActivityController<StickersMakerActivity> shown = openOver(below, shadowOf(main).getNextStartedActivity());
        StickersMakerActivity maker = shown.get();
        for (int i = 0; i < 4; i++) {
            pick(maker, i, new File(pictures, i + ".png"));
        }
        RecyclerView grid = maker.findViewById(R.id.stickers_grid);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sticker_remove).performClick();
        ShadowLooper.idleMainLooper();
        // After one of the four picked pictures is removed, the grid still reports 4 items, while
        // the saved pack later shows 3.
        assertEquals(4, grid.getAdapter().getItemCount());
        // a harmless mistake: saving without a name keeps the maker open
        maker.findViewById(R.id.save_pack).performClick();
        assertFalse(maker.isFinishing());
        ((EditText) maker.findViewById(R.id.pack_name_input)).setText("Mine");
        maker.findViewById(R.id.save_pack).performClick();
        assertTrue(maker.isFinishing());
        closeOver(below, shown);
        settle(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(Launcher.texts(mine).containsAll(List.of("Mine", "3")));
        File[] packs = new File(main.getFilesDir(), "stickerpacks").listFiles();
        assertEquals(1, packs.length);
        // The p_ prefix is the one StickerPackRulesTest's personal-pack listing expects.
        assertTrue(packs[0].getName().startsWith("p_"));
        assertEquals(5, packs[0].list().length);

        // edit: a new name and one more picture
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_pack).performClick();
        shown = openOver(below, shadowOf(main).getNextStartedActivity());
        maker = shown.get();
        EditText name = maker.findViewById(R.id.pack_name_input);
        assertEquals("Mine", name.getText().toString());
        name.setText("Mine at night");
        // Picking at position 3 adds a fourth picture, so the folder goes from 5 files to 6 and
        // the shown count from 3 to 4.
        pick(maker, 3, new File(pictures, "4.png"));
        maker.findViewById(R.id.save_pack).performClick();
        closeOver(below, shown);
        settle(() -> Launcher.texts(mine).containsAll(List.of("Mine at night", "4")));
        // packs[0] is the same folder, so editing keeps the pack's identifier rather than making a
        // new pack.
        assertEquals(6, packs[0].list().length);

        // view: the pack's details
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The folder name serves as the pack id of the details.
        assertEquals(packs[0].getName(), shadowOf(main).getNextStartedActivity().getStringExtra("sticker_pack_id"));

        // delete, after saying yes
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_pack).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pack folder is removed and the list is updated only after the looper runs.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(packs[0].exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The maker opens over the screen below, which is paused and then stopped. */
    static ActivityController<StickersMakerActivity> openOver(ActivityController<?> below, Intent intent) {
        below.pause();
        // setup() takes the maker through create, start and resume, and only then is the screen
        // below stopped.
        ActivityController<StickersMakerActivity> maker = Robolectric.buildActivity(StickersMakerActivity.class, intent).setup();
        below.stop();
        return maker;
    }

    /** The closing maker pauses, the screen below restarts and resumes, then the maker stops and goes. */
    static void closeOver(ActivityController<?> below, ActivityController<?> maker) {
        maker.pause();
        // The screen below resumes before the maker stops, and the final idle runs whatever those
        // callbacks posted.
        below.restart().resume();
        maker.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the maker's add tile at the position and answers the picker with a new picture. */
    static void pick(StickersMakerActivity maker, int position, File picture) throws Exception {
        // Each position gets its own side length, 300 px at 0 and 360 px at 3, so pictures picked
        // at different positions differ.
        image(picture, 300 + 20 * position, Bitmap.CompressFormat.PNG);
        RecyclerView grid = maker.findViewById(R.id.stickers_grid);
        ShadowLooper.idleMainLooper();
        // Tapping a tile's image asks for content for result. The test answers with the file's URI
        // instead of showing a picker.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sticker_image).performClick();
        ShadowActivity.IntentForResult request = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(maker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
    }

    static View openStickerTab(Activity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StickersFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no sticker tab");
    }

    /**
     * A finger drags the list down by half the screen and lets go. Robolectric doesn't play view
     * animations, so the end of the spinner's is then told to the layout, which starts the refresh.
     */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // Every event shares the down time t, and event times advance with y, so the drag takes
        // time.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves go from y 60 to 630 in 30 px steps, and the release is at 650: a 600 px drag from
        // 50, which is 300 dp at xhdpi, about half of the 640 dp height.
        for (int y = 60; y <= 650; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        // The layout reports refreshing as soon as the finger lifts, before its spinner animation
        // ends.
        assertTrue(swipe.isRefreshing());
        // onAnimationEnd is not public, so reflection reaches it and calls it on every child other
        // than the list.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** Runs the app's looper, its clock and its background work until the condition holds. */
    static void settle(Callable<Boolean> condition) throws Exception {
        settle(condition, 0);
    }

    static void settle(Callable<Boolean> condition, long atLeastMillis) throws Exception {
        // 20 seconds of wall-clock time bound the whole wait.
        long end = System.currentTimeMillis() + 20000;
        // idled counts looper time, so the condition is only checked once atLeastMillis has
        // passed. For example, 500 means at least five 100 ms steps, and a condition of 0 is
        // checked at once.
        for (long idled = 0; idled < atLeastMillis || !condition.call(); idled += 100) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short real sleep gives background threads time to finish their work between
            // looper steps.
            Thread.sleep(10);
        }
    }

    static void image(File file, int side, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // A square of one color is written with the given format at quality 80.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 80, out);
        }
    }

    /** A pack of the given type as the sticker server holds it: contents.json, tray icon, stickers. */
    static File serverPack(File root, String type, String id, String name, int stickers) throws Exception {
        // The first folder is the host name LocalHosts serves, and type chooses the listing the
        // pack is placed in.
        File dir = new File(root, "api.stickers.example/" + type + "/" + id);
        dir.mkdirs();
        JSONArray list = new JSONArray();
        for (int i = 0; i < stickers; i++) {
            image(new File(dir, i + ".webp"), 512, Bitmap.CompressFormat.WEBP);
            list.put(new JSONObject().put("image_file", i + ".webp").put("emojis", new JSONArray().put("\u263A")));
        }
        // Stickers are 512 px webp squares named by their index, each with one emoji, and the tray
        // is a 96 px PNG.
        image(new File(dir, "tray.png"), 96, Bitmap.CompressFormat.PNG);
        JSONObject pack = new JSONObject().put("identifier", id).put("name", name).put("publisher", "Studio " + id)
                .put("tray_image_file", "tray.png").put("stickers", list);
        Files.write(new File(dir, "contents.json").toPath(),
                new JSONObject().put("sticker_packs", new JSONArray().put(pack)).toString().getBytes("UTF-8"));
        return dir;
    }
}
