/*
 * Robolectric tests for the comments screen of one image. Comments are seeded into the "Comments"
 * subcollection under the image's document in "Items". The helpers then find the resumed
 * ItemsFragment and lay out its RecyclerView so that view holders exist. They tap row buttons and
 * dialog answers, and idle the main looper after each step so posted work and Firestore task
 * callbacks run. The first test reaches the screen through the main feed's first image card. The
 * second opens it directly with commentsOf.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comments of one image, opened from its card's comment button. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /** The resumed ItemsFragment of the screen. */
    static ItemsFragment fragment(Activity activity) {
        // Returns the first fragment that is an ItemsFragment, is resumed and already has its
        // recyclerView; otherwise null, which lets waitFor callers keep polling.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ItemsFragment && fragment.isResumed() && ((ItemsFragment) fragment).recyclerView != null) {
                return (ItemsFragment) fragment;
            }
        }
        return null;
    }

    /** The screen's list, laid out tall enough to hold its rows. */
    static RecyclerView list(Activity activity) {
        ItemsFragment fragment = fragment(activity);
        if (fragment == null) {
            return null;
        }
        // An exact 720x4000 measure and layout binds enough rows. findViewHolderForAdapterPosition
        // only finds rows that have been laid out.
        fragment.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        fragment.recyclerView.layout(0, 0, 720, 4000);
        return fragment.recyclerView;
    }

    static View row(RecyclerView list, int position) {
        // A position outside the laid-out rows gives a null holder, so this line throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the comment button of the first image card in the main screen's feed; returns the intent it started. */
    static Intent tapCommentOfFirstCard(Activity main) throws Exception {
        // Waits until the feed exists and holds more than two items before scanning it.
        Launcher.waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() > 2);
        int position = 0;
        // Skips the feed items that are not ImageModel, so position ends on the first image card.
        while (!(fragment(main).items.get(position) instanceof ImageModel)) {
            position++;
        }
        row(list(main), position).findViewById(R.id.btn_comment).performClick();
        // Idling lets the click handler's startActivity be recorded before it is read back.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    static Activity open(Intent intent) throws Exception {
        // setup() runs the create, start and resume steps; idling afterwards delivers the first
        // comment query results.
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return comments;
    }

    static Intent commentsOf(String imageId) {
        return new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("id", imageId);
    }

    static CollectionReference comments(String imageId) {
        return FirebaseFirestore.getInstance().collection("Items").document(imageId).collection("Comments");
    }

    static void seed(String imageId, String id, String userId, String name, String text, long minutesAgo) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("user_id", userId);
        comment.put("user_name", name);
        comment.put("user_logo", "http://img.example/images/fly.1.jpg");
        comment.put("item_text", text);
        comment.put("likes", 0L);
        comment.put("color", "#1565C0");
        // Backdates the creation time by minutesAgo * 60000 ms; for example, 60 gives one hour
        // ago. The first test expects the three comments newest first: 5, then 60, then 3000
        // minutes.
        comment.put("create_date", new Timestamp(new Date(System.currentTimeMillis() - minutesAgo * 60000)));
        // set() completes through the looper, so the idle that follows lets the write settle
        // before the screen opens.
        comments(imageId).document(id).set(comment);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The looper is idled first because Task.getResult throws IllegalStateException on a task that
     * has not completed.
     */
    static <T> T result(Task<T> task) {
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu and taps its report or delete button. */
    static void tapAction(View row, int button) {
        // The report and delete buttons are reached through the row's more button, so that button
        // is clicked first.
        row.findViewById(R.id.btn_more).performClick();
        row.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCommentsOfAnImageAreListedAndCanBeReportedOrDeleted() throws Exception {
        // profile_id "me" matches c2's user_id, which makes that comment the user's own and
        // deletable. The name "Mona" becomes the first row.
        AppPrefs.putString("profile_id", "me");
        AppPrefs.putString("profile_name", "Mona");
        Intent intent = tapCommentOfFirstCard(Launcher.firstRun());
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        String imageId = intent.getStringExtra("id");
        seed(imageId, "c1", "sami", "Sami", "Lovely picture", 60);
        seed(imageId, "c2", "me", "Mona", "My own words", 5);
        seed(imageId, "c3", "omar", "Omar", "Third one", 3000);
        // This comment belongs to a different image and must not appear in the count of 5.
        seed("other image", "c4", "omar", "Omar", "Not here", 1);

        Activity activity = open(intent);
        // Five rows: the profile row, the help row and the three comments of this image.
        Launcher.waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        RecyclerView list = list(activity);
        assertEquals("Mona", text(row(list, 0), R.id.user_name));
        assertEquals(activity.getString(R.string.holder_comment_help), text(row(list, 1), R.id.help_text));
        assertEquals("My own words", text(row(list, 2), R.id.comment_text));
        assertEquals("Sami", text(row(list, 3), R.id.user_name));
        assertEquals("Third one", text(row(list, 4), R.id.comment_text));

        // Sami's comment can only be reported: "No" keeps it, "Yes" files the report and hides it.
        tapAction(row(list, 3), R.id.btn_report);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, list.getAdapter().getItemCount());
        tapAction(row(list, 3), R.id.btn_report);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.item_report_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getItemCount());
        // The report is stored under the comment's own id and copies its text and author. The next
        // checks show the comment itself stays in Firestore and is only hidden on this screen.
        DocumentSnapshot report = result(FirebaseFirestore.getInstance().collection("Reports").document("c1").get());
        assertEquals("Lovely picture", report.get("item_text"));
        assertEquals("sami", report.get("user_id"));
        assertTrue(result(comments(imageId).document("c1").get()).exists());

        // The user's own comment is deleted for everyone.
        list = list(activity);
        tapAction(row(list, 2), R.id.btn_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(result(comments(imageId).document("c2").get()).exists());
        assertTrue(result(comments(imageId).document("c3").get()).exists());
    }

    @Test
    public void onlyTheUsersOwnCommentsCanBeDeleted() throws Exception {
        // no profile yet: a comment without a user id is not the user's
        seed("7", "c1", "", "Guest", "No profile", 10);
        Activity activity = open(commentsOf("7"));
        // Three rows: the create-profile row, the help row and the one seeded comment.
        Launcher.waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals(activity.getString(R.string.holder_create_profile), text(row(list(activity), 0), R.id.user_name));
        View row = row(list(activity), 2);
        tapAction(row, R.id.btn_delete);
        // A delete tap on someone else's comment raises no dialog, while the report tap below
        // does.
        assertNull(ShadowDialog.getLatestDialog());
        row.findViewById(R.id.btn_report).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
