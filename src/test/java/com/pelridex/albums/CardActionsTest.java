/*
 * Checks each button of an image card in the random feed on a first run under Robolectric: share,
 * send to an app, save, favourite, category, comments and pick. setUp points Robolectric's
 * external storage and public directories at a temporary sdcard folder, so saved files can be read
 * back under Pictures/ and DCIM/. Each test grants or withholds the storage permission before the
 * first run, then waits for the card's picture to show. Started screens are read off Robolectric's
 * queues, and results are checked through files, broadcasts, toasts, notifications and the album
 * store, with list and card helpers taken from ListsTest.
 */
package com.pelridex.albums;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.holders.ImageHolder;
import com.pelridex.albums.util.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.pelridex.albums.ListsTest.color;
import static com.pelridex.albums.ListsTest.firstCard;
import static com.pelridex.albums.ListsTest.images;
import static com.pelridex.albums.ListsTest.row;
import static com.pelridex.albums.ListsTest.settle;
import static com.pelridex.albums.ListsTest.shown;
import static com.pelridex.albums.ListsTest.shownBitmap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of an image card and what they need: storage permission, network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardActionsTest {
    /**
     * The two permissions the card actions request together, in this order; assertArrayEquals
     * compares them with each recorded request.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * A new temporary folder for each test, holding the sdcard folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File sdcard;
    /**
     * The first-run screen; set by feedCard and read by waitForStarted.
     */
    private FragmentActivity main;

    @Before
    public void setUp() throws Exception {
        ListsTest.serveImages(tmp);
        // Pictures/ and DCIM/ lie in the external storage, as on a device
        sdcard = tmp.newFolder("sdcard");
        // The storage root and the public directories map to the same folder, so Pictures/Albums
        // and DCIM/share end up directly under sdcard.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
    }

    /** After the first run: the first image card of the random feed, its picture loaded. */
    private ImageHolder feedCard(boolean storageGranted) throws Exception {
        if (storageGranted) {
            // Granted before the first run, so the app has the permission from its start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        main = (FragmentActivity) Launcher.firstRun();
        return loadedCard(main);
    }

    private static ImageHolder loadedCard(FragmentActivity activity) throws Exception {
        ImageHolder card = firstCard(shown(activity));
        // Tests act on the card only after its image view shows a bitmap.
        Launcher.waitFor(() -> shownBitmap(card.image) != null);
        return card;
    }

    /** The next screen the app opened, leaving out the permission dialog. */
    private Intent waitForStarted() throws Exception {
        Intent[] next = new Intent[1];
        ShadowActivity activity = shadowOf(main);
        // Polls both queues. A permission request is recorded as a started intent with
        // ACTION_REQUEST_PERMISSIONS and is dropped here, so the first other intent is returned.
        Launcher.waitFor(() -> {
            Intent intent = activity.getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return next[0];
    }

    private File savedFile(Uri uri) {
        assertEquals("com.pelridex.albums.provider", uri.getAuthority());
        assertEquals("pictures", uri.getPathSegments().get(0));
        return new File(sdcard, "Pictures/" + uri.getPath().substring("/pictures/".length()));
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the app finds it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void shareWritesThePngAndOffersItThroughTheChooser() throws Exception {
        ImageHolder card = feedCard(true);
        // Share writes a PNG into Pictures/Albums and offers it as ACTION_SEND inside a chooser.
        card.shareButton.performClick();
        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        File file = savedFile(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Albums", file.getParentFile().getName());
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        // Pixel (20, 15) must have the colour ListsTest.color gives for the card's id, which ties
        // the PNG to this card's picture.
        assertEquals(color(Integer.parseInt(card.model.id)), png.getPixel(20, 15));
    }

    @Test
    public void sendToAnAppGoesStraightToItOrToTheChooserWhenItIsMissing() throws Exception {
        ImageHolder card = feedCard(true);
        install("com.facebook.katana");
        install("com.facebook.orca");
        // With Facebook and Messenger installed, their buttons address the intents straight to
        // those packages.
        card.facebookButton.performClick();
        assertEquals("com.facebook.katana", waitForStarted().getPackage());
        card.messengerButton.performClick();
        assertEquals("com.facebook.orca", waitForStarted().getPackage());
        card.whatsappButton.performClick();
        // WhatsApp is not installed yet, so a chooser opens whose inner intent names no package.
        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        install("com.whatsapp");
        card.whatsappButton.performClick();
        Intent send = waitForStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertTrue(savedFile(send.getParcelableExtra(Intent.EXTRA_STREAM)).isFile());
    }

    @Test
    public void saveWritesTheImageScansItAndNotifiesWhenTheSettingIsOn() throws Exception {
        ImageHolder card = feedCard(true);
        String saved = main.getString(R.string.image_saved).replace("$", "Albums");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Save shows the image_saved text with "$" replaced by the folder name, and the last
        // broadcast asks the media scanner for the file.
        card.saveButton.performClick();
        Launcher.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // the media scanner reads the saved file's own path
        assertEquals("file", scan.getData().getScheme());
        assertEquals(new File(sdcard, "Pictures/Albums"), new File(scan.getData().getPath()).getParentFile());
        assertTrue(new File(scan.getData().getPath()).isFile());
        // The notification is posted with id 2 and carries the same text as the toast.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(saved, shadowOf(notification).getContentText().toString());

        notifications.cancelAll();
        ShadowToast.reset();
        // With notify_image_save_not false, a second save still writes a new file (two in the
        // folder) but posts no notification.
        AppPrefs.putBoolean("notify_image_save_not", false);
        card.saveButton.performClick();
        Launcher.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, new File(sdcard, "Pictures/Albums").list().length);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void favouriteMarksTheImageAndUnfavouritingDropsItFromTheFavouriteList() throws Exception {
        // Favourites work without the storage permission.
        ImageHolder card = feedCard(false);
        String catId = card.model.cat_id;
        card.favButton.performClick();
        settle();
        assertTrue(card.favButton.isChecked());
        // The store's favourite page for the card's category holds just this image.
        assertEquals(List.of(card.model.id), ListsTest.ids(AlbumStore.getFavoriteLinksPage(catId, "0", "20")));

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        settle();
        ItemsFragment favourites = shown(main);
        // Row 1 of the favourites list is the category with a count of 1; opening it lists its
        // favourite images.
        assertEquals(1, ((CatModel) favourites.items.get(1)).images_count);
        row(favourites.recyclerView, 1).itemView.performClick();
        settle();
        ItemsFragment favouriteImages = shown(main);
        ((ImageHolder) row(favouriteImages.recyclerView, 0)).favButton.performClick();
        settle();
        assertTrue(images(favouriteImages).isEmpty());
        assertEquals(0, favouriteImages.recyclerView.getAdapter().getItemCount());
        assertTrue(AlbumStore.getFavoriteLinksPage(catId, "0", "20").isEmpty());
        // the favourite categories below are refreshed (ACTION_UPDATE_FAV_LIST_ITEM)
        assertEquals(0, ((CatModel) favourites.items.get(1)).images_count);
    }

    @Test
    public void categoryNameOpensTheImagesCategoryUnlessItIsOpenAlready() throws Exception {
        ImageHolder card = feedCard(false);
        String category = card.model.cat_title;
        // Tapping the category opens its image list in the container and titles the screen with
        // its name; every listed image belongs to that category.
        card.categoryText.performClick();
        settle();
        ItemsFragment list = shown(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(category, main.getTitle().toString());
        for (com.pelridex.albums.data.ImageModel image : images(list)) {
            assertEquals(card.model.cat_id, image.cat_id);
        }
        // A tap on the same category from its open list shows a toast ending in the category name
        // and adds no second back-stack entry.
        loadedCard(main).categoryText.performClick();
        settle();
        assertEquals("أنت في قائمة " + category, ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void commentButtonOpensTheImagesComments() throws Exception {
        ImageHolder card = feedCard(false);
        // The comments screen receives the image id as the "id" extra.
        card.commentButton.performClick();
        Intent comments = waitForStarted();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(card.model.id, comments.getStringExtra("id"));
    }

    @Test
    public void pickerReturnsTheChosenImageToTheCallingApp() throws Exception {
        feedCard(false);
        ActivityController<StartupActivity> screen = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup();
        FragmentActivity picker = screen.get();
        settle();
        ImageHolder card = loadedCard(picker);
        assertEquals(View.GONE, card.shareButton.getVisibility());
        assertEquals(View.GONE, card.saveButton.getVisibility());
        View pick = card.itemView.findViewById(R.id.btn_pick);
        assertEquals(View.VISIBLE, pick.getVisibility());
        // without the storage permission a pick asks for it, once: back from the request, the pick is not repeated
        pick.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        screen.pause().resume();
        assertSame(request, shadowOf(picker).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Once the permission is granted, a pick writes the picture into DCIM/share, returns its
        // file Uri with RESULT_OK and finishes.
        pick.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picked = shadowOf(picker).getResultIntent().getData();
        assertEquals("file", picked.getScheme());
        assertEquals(new File(sdcard, "DCIM/share"), new File(picked.getPath()).getParentFile());
        assertNotNull(BitmapFactory.decodeFile(picked.getPath()));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void refusedStoragePermissionSavesNothing() throws Exception {
        ImageHolder card = feedCard(false);
        card.saveButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // With both permissions denied, a permission_error toast shows and no Pictures/Albums
        // folder is made.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(new File(sdcard, "Pictures/Albums").exists());
    }

    @Test
    public void withoutNetworkShareShowsTheNoNetworkMessage() throws Exception {
        ImageHolder card = feedCard(true);
        // With a null active network, share shows no_internet, starts nothing and writes nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        card.shareButton.performClick();
        settle();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(new File(sdcard, "Pictures/Albums").exists());
    }
}
