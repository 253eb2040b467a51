/*
 * Robolectric tests for the profile dialog on the comments screen: saving a name, the rule that
 * locks a name, and changing the avatar. The avatar path runs through chained helpers: picture
 * writes a PNG behind a FileProvider Uri, pick answers the GET_CONTENT picker and returns the
 * cropper intent or null, and crop runs CropImageActivity and returns its result, then waits for
 * the upload toast. The results are read back from the Firestore "profiles" collection and from
 * the AppPrefs keys profile_id, profile_logo and last_username_update. NATIVE graphics mode makes
 * bitmaps really hold their pixels and really compress, which the size limit depends on.
 */
package com.pelridex.albums;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelridex.albums.util.AppPrefs;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static com.pelridex.albums.CommentsTest.list;
import static com.pelridex.albums.CommentsTest.result;
import static com.pelridex.albums.CommentsTest.row;
import static com.pelridex.albums.CommentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The commenter profile (name and avatar), opened from the comments' profile menu item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Grants both storage permissions before each test, so any permission check in the avatar flow
     * passes without a prompt.
     */
    @Before
    public void newProcess() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Idling the main looper lets the dialog open and its toast post before the caller asserts
     * anything.
     */
    static void openProfile(Activity comments) {
        shadowOf(comments).clickMenuItem(R.id.profile_item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the name field, then clicks OK; the idle runs the work the click posts.
     */
    static void save(Activity comments, String name) {
        ((EditText) comments.findViewById(R.id.user_name)).setText(name);
        comments.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A PNG as a picker would hand it over: a content Uri of the app's file provider. */
    static Uri picture(int side, boolean noise) throws Exception {
        // Every pixel is set. With noise on, Random seeded with 1 gives the same picture each run,
        // and OR-ing 0xff000000 makes each pixel opaque. With noise off, the left and right halves
        // get one flat colour each.
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                // Random pixels barely compress: a 600-side noisy image is 600 × 600 × 4 =
                // 1,440,000 raw bytes and stays well above 500 KB as a PNG, while two flat halves
                // compress to a small file.
                bitmap.setPixel(x, y, noise ? random.nextInt() | 0xff000000 : x < side / 2 ? 0xffe53935 : 0xff43a047);
            }
        }
        // The file name includes the side, so pictures of different sizes don't overwrite each
        // other in the cache.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + side + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority has to match the provider the app declares, or getUriForFile throws.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.pelridex.albums.provider", file);
    }

    /** Taps the avatar and answers the picker with the picture; returns the cropper's intent, if one started. */
    static Intent pick(Activity comments, Uri picture) {
        comments.findViewById(R.id.user_logo).performClick();
        Intent picker = shadowOf(comments).getNextStartedActivity();
        // The avatar tap has to start a GET_CONTENT picker; the helper then answers it with
        // RESULT_OK and the Uri as data.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(comments).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
        // Returns null when the app refuses the picture and starts no cropper.
        return shadowOf(comments).getNextStartedActivity();
    }

    /** Crops in the cropper, runs the given step, then hands the crop back and waits for the upload. */
    static void crop(Activity comments, Intent cropper, Runnable beforeReturn) throws Exception {
        // Builds the real cropper from the intent the app sent, and clicks its
        // android.R.id.button1 view to produce the result.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropper).setup().get();
        crop.findViewById(android.R.id.button1).performClick();
        // Runs between the crop finishing and the result reaching the comments screen, so a test
        // can change the cropped file before the upload reads it.
        beforeReturn.run();
        shadowOf(comments).receiveResult(cropper, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Resetting first means the wait ends on a toast from the upload, not on one left from
        // picking.
        ShadowToast.reset();
        Launcher.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    static DocumentSnapshot onlyProfile() {
        // Reads the whole collection, so asserting a size of one also shows that a later save
        // overwrote the document instead of adding one.
        QuerySnapshot profiles = result(FirebaseFirestore.getInstance().collection("profiles").get());
        assertEquals(1, profiles.size());
        return profiles.getDocuments().get(0);
    }

    @Test
    public void aNewUserSavesANameAndAnAvatar() throws Exception {
        // Fixes the device id, which the uploaded avatar's file name is expected to start with.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device7");
        Activity comments = Robolectric.buildActivity(CommentsActivity.class,
                CommentsTest.tapCommentOfFirstCard(Launcher.firstRun())).setup().get();
        openProfile(comments);
        // With no saved profile, opening it shows the register toast, and OK starts out disabled.
        assertEquals(comments.getString(R.string.register), ShadowToast.getTextOfLatestToast());
        assertFalse(comments.findViewById(R.id.ok_btn).isEnabled());

        // an empty name is refused
        ((EditText) comments.findViewById(R.id.user_name)).setText("L");
        ShadowToast.reset();
        save(comments, "");
        assertEquals(comments.getString(R.string.register), ShadowToast.getTextOfLatestToast());
        // The refused save writes no document at all.
        assertTrue(result(FirebaseFirestore.getInstance().collection("profiles").get()).isEmpty());

        // the first save adds the profile, and the list shows it above the comments
        save(comments, "Layla");
        DocumentSnapshot profile = onlyProfile();
        assertEquals("Layla", profile.get("USER_NAME"));
        // The new document's id is kept in prefs as profile_id and is reused by later saves.
        assertEquals(profile.getId(), AppPrefs.getString("profile_id", ""));
        // Two rows, with the profile in row 0, once the list is built.
        Launcher.waitFor(() -> list(comments) != null && list(comments).getAdapter().getItemCount() == 2);
        assertEquals("Layla", text(row(list(comments), 0), R.id.user_name));

        // the name is locked now; an avatar of 500 KB or more is refused, a smaller one is cropped and uploaded
        openProfile(comments);
        assertFalse(comments.findViewById(R.id.user_name).isEnabled());
        // The 600-side noisy picture is refused before any cropper starts.
        assertNull(pick(comments, picture(600, true)));
        assertEquals(comments.getString(R.string.image_is_big), ShadowToast.getTextOfLatestToast());
        // The 300-side flat picture is small enough, so it goes through the cropper and is
        // uploaded.
        crop(comments, pick(comments, picture(300, false)), () -> { });
        assertEquals(comments.getString(R.string.upload_image_succeed), ShadowToast.getTextOfLatestToast());
        // profile_logo holds a Uri, and its path names the stored file.
        String logo = AppPrefs.getString("profile_logo", "");
        // named after its user, so users who upload at the same moment keep their own avatars
        assertTrue(new File(Uri.parse(logo).getPath()).getPath().contains("firebase-storage/profiles/device7_"));
        assertTrue(new File(Uri.parse(logo).getPath()).isFile());
        // The same Uri is written into the profile document.
        assertEquals(logo, onlyProfile().get("USER_LOGO"));

        // saving again overwrites the same profile
        assertTrue(comments.findViewById(R.id.ok_btn).isEnabled());
        // Saving with nothing changed keeps the same document id and avatar.
        comments.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(profile.getId(), onlyProfile().getId());
        assertEquals(logo, onlyProfile().get("USER_LOGO"));
    }

    @Test
    public void theNameCanChangeAgainTwoWholeDaysAfterTheLastChange() throws Exception {
        // A profile_id makes the dialog treat the user as registered, so only the time rule
        // decides whether the name field is enabled.
        AppPrefs.putString("profile_id", "p1");
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, CommentsTest.commentsOf("7")).setup().get();
        long day = 24 * 60 * 60 * 1000L;
        // now − 2 days + 60000 ms is one minute short of two whole days, so the name stays locked.
        AppPrefs.putLong("last_username_update", System.currentTimeMillis() - 2 * day + 60000);
        openProfile(comments);
        assertFalse(comments.findViewById(R.id.user_name).isEnabled());
        // Closing the dialog lets the next openProfile read the pref again.
        comments.onBackPressed();
        // now − 2 days − 60000 ms is one minute past two whole days, so the field is enabled.
        AppPrefs.putLong("last_username_update", System.currentTimeMillis() - 2 * day - 60000);
        openProfile(comments);
        assertTrue(comments.findViewById(R.id.user_name).isEnabled());
    }

    @Test
    public void aFailedUploadIsShownAndKeepsTheOldAvatar() throws Exception {
        // An existing avatar that must survive the failed upload.
        AppPrefs.putString("profile_logo", "http://img.example/images/fly.2.jpg");
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, CommentsTest.commentsOf("7")).setup().get();
        openProfile(comments);
        // the cropped file is gone before the upload can read it
        crop(comments, pick(comments, picture(200, false)), () -> {
            // Deletes every cache file whose name starts with "cropped_", so the upload finds no
            // file to read.
            for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
                if (file.getName().startsWith("cropped_")) {
                    file.delete();
                }
            }
        });
        assertEquals(comments.getString(R.string.upload_image_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("http://img.example/images/fly.2.jpg", AppPrefs.getString("profile_logo", ""));
        // After the failure, OK is left disabled.
        assertFalse(comments.findViewById(R.id.ok_btn).isEnabled());
    }
}
