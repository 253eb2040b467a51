/*
 * Robolectric tests for the support card that sits at item 0 of the random feed fragment. The
 * AppPrefs key show_support_us holds the time until which the card is snoozed: startWhenDue moves
 * it one minute into the past and starts the main screen with the Choreographer paused, and tap
 * clicks a view in row 0 and lets time pass. A face rating snoozes the card for a number of days
 * that depends on the face and updates happy/normal/sad totals in a Firebase Realtime Database
 * node, which assertCounts polls. The contact and close buttons each remove the card.
 */
package com.pelridex.albums;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelridex.albums.data.ImpressionTotalModel;
import com.pelridex.albums.data.SupportUsModel;
import com.pelridex.albums.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.pelridex.albums.CommentsTest.fragment;
import static com.pelridex.albums.CommentsTest.list;
import static com.pelridex.albums.CommentsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating card at the top of the random feed. */
@RunWith(RobolectricTestRunner.class)
public class RatingCardTest {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void newProcess() throws Exception {
        // Empties the totals node before each test, so the counts start from zero.
        impressions().setValue(null);
        ShadowLooper.idleMainLooper();
    }

    static DatabaseReference impressions() {
        return FirebaseDatabase.getInstance().getReference().child("all_impressions/com_pelridex_albums/v13");
    }

    /** Waits for the counts of happy, normal and sad ratings ("h/n/s") to be as expected. */
    static void assertCounts(String expected) {
        // A one-element array lets the anonymous listener hand its value back to the loop.
        String[] counts = new String[1];
        // At most 20 reads, each followed by 100 ms of idle, so the wait gives up after about 2 s;
        // it stops early once the value matches.
        for (int i = 0; i < 20 && !expected.equals(counts[0]); i++) {
            impressions().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    ImpressionTotalModel totals = snapshot.getValue(ImpressionTotalModel.class);
                    // Joins impression1, 2 and 3 as "h/n/s"; an empty node gives null, so the loop
                    // keeps trying.
                    counts[0] = totals == null ? null : totals.impression1 + "/" + totals.impression2 + "/" + totals.impression3;
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
            // the card's stars keep a frame pending, so time has to pass for the read to come back
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(expected, counts[0]);
    }

    static long snoozeDays() {
        // Rounds the remaining snooze to whole days: a value stored as now + 3 days and read a few
        // ms later gives 2.99…, which rounds to 3. A missing key gives 0 − now, a large negative
        // number.
        return Math.round((AppPrefs.getLong("show_support_us", 0) - System.currentTimeMillis()) / (double) DAY);
    }

    static boolean hasCard(Activity main) {
        // The card, when present, is always the fragment's first item.
        return fragment(main).items.get(0) instanceof SupportUsModel;
    }

    /** The main screen once the card's wait is over; the card's stars run for ever, so frames run only as time passes. */
    static Activity startWhenDue(boolean setUp) throws Exception {
        // One minute in the past makes the card due at once.
        AppPrefs.putLong("show_support_us", System.currentTimeMillis() - 60000);
        // A paused Choreographer runs frames only as the idled time passes, so the stars' endless
        // animation can't keep the looper busy.
        ShadowChoreographer.setPaused(true);
        // setUp chooses between Launcher.start and building StartupActivity directly.
        Activity main = setUp ? Launcher.start() : Robolectric.buildActivity(StartupActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(hasCard(main));
        return main;
    }

    static void tap(Activity main, int view) {
        row(list(main), 0).findViewById(view).performClick();
        // 1.5 s of idle lets the tap's animations and the writes they start run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aNewUserIsAskedThreeDaysLaterAndRatesTheApp() throws Exception {
        Activity first = Launcher.firstRun();
        assertFalse(hasCard(first));
        // After the first run, the card is snoozed for 3 days.
        assertEquals(3, snoozeDays());

        Activity main = startWhenDue(true);
        tap(main, R.id.img_happy);
        // A happy rating snoozes the card for 300 days.
        assertEquals(300, snoozeDays());
        assertCounts("1/0/0");

        int count = list(main).getAdapter().getItemCount();
        tap(main, R.id.play_panel);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.pelridex.albums"), store.getData());
        // The Play panel removes the card, so the list is one row shorter.
        assertEquals(count - 1, list(main).getAdapter().getItemCount());
        assertFalse(hasCard(main));
    }

    @Test
    public void aNewRatingReplacesTheEarlierOneAndSnoozesForItsDays() throws Exception {
        Activity main = startWhenDue(false);
        tap(main, R.id.img_normal);
        // A normal rating snoozes for 7 days.
        assertEquals(7, snoozeDays());
        assertCounts("0/1/0");
        // the faces fade out, then the contact button fades in
        FirebaseJobsTest.until(() -> row(list(main), 0).findViewById(R.id.send_to_us).getVisibility() == View.VISIBLE);
        // shown again, the card starts from its faces, without the contact button
        list(main).getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, row(list(main), 0).findViewById(R.id.send_to_us).getVisibility());
        // A sad rating on a new screen replaces the normal one, so the totals end at "0/0/1" with
        // 3 days of snooze.
        tap(startWhenDue(false), R.id.img_sad);
        assertEquals(3, snoozeDays());
        assertCounts("0/0/1");
    }

    @Test
    public void contactWritesToTheContactAddressAndCloseOnlyRemovesTheCard() throws Exception {
        // The mail intent takes its address from this pref.
        AppPrefs.putString("contact_us_email", "help@albums.example");
        Activity main = startWhenDue(false);
        tap(main, R.id.send_to_us);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@albums.example"), mail.getData());
        assertFalse(hasCard(main));

        main = startWhenDue(false);
        tap(main, R.id.close);
        assertFalse(hasCard(main));
        // Close removes the card without a new snooze, so the pref stays in the past.
        assertTrue(AppPrefs.isExpired("show_support_us"));
    }
}
