/*
 * Robolectric tests that hand RemoteMessages straight to AppFirebaseMessagingService, as Play
 * services would, and check the resulting notifications, the channel, the screens their
 * PendingIntents open and the topics Firebase Messaging queues. One test follows an update push
 * through WorkManager: the push enqueues work tagged update_worker, runScheduledJobs runs it
 * through SystemJobService, and the new links, the notification and the "new" pager page are
 * checked. Another test changes settings through the real settings list and checks that later
 * notifications and a GIF download follow them. Data seeding, image serving and polling come from
 * FirebaseJobsTest helpers, with images served from a per-test temporary folder.
 */
package com.pelridex.albums;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.firebase.messaging.RemoteMessage;
import com.pelridex.albums.db.AlbumsDbHelper;
import com.pelridex.albums.fcm.AppFirebaseMessagingService;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.pelridex.albums.FirebaseJobsTest.downloaded;
import static com.pelridex.albums.FirebaseJobsTest.gifHolders;
import static com.pelridex.albums.FirebaseJobsTest.gifList;
import static com.pelridex.albums.FirebaseJobsTest.seed;
import static com.pelridex.albums.FirebaseJobsTest.seedGif;
import static com.pelridex.albums.FirebaseJobsTest.titles;
import static com.pelridex.albums.FirebaseJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as Play services delivers them, their notifications, the background update and the settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The system NotificationManager, whose shadow records each posted notification by id.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * JUnit creates a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();

    @Before
    public void serveImages() throws Exception {
        // Has to run before each test, because the seeded items and GIFs load their images from
        // this folder.
        FirebaseJobsTest.serveImages(hosts);
    }

    @Test
    public void pushedMessagesShowNotificationsThatOpenTheApp() throws Exception {
        Launcher.firstRun();
        AppFirebaseMessagingService fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        // The new token is stored in prefs, and topic subscriptions are queued.
        fcm.onNewToken("token-1");
        assertEquals("token-1", AppPrefs.getString("GCM_TOKEN", ""));
        // The queue fills asynchronously, so the test polls for one topic before checking the rest
        // at once.
        until(() -> topicQueue().contains("S!fcm_delete_com.pelridex.albums"));
        for (String topic : new String[]{"update_com.pelridex.albums", "updating_com.pelridex.albums", "open_photos",
                "update_photos", "message_com.pelridex.albums"}) {
            // Each topic is expected as "S!fcm_" followed by its name, and the message shows the
            // whole queue when the check fails.
            assertTrue(topicQueue(), topicQueue().contains("S!fcm_" + topic));
        }

        // A message push with type 1 posts notification id 1.
        fcm.onMessageReceived(push("/topics/fcm_message_com.pelridex.albums", "type", "1", "title", "Hello", "text", "New albums this week"));
        ShadowLooper.idleMainLooper();
        Notification message = shadowOf(notifications).getNotification(1);
        assertEquals("Hello", message.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(message.contentIntent).isImmutable());
        // with no ringtone chosen the channel plays the default notification sound
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("com_pelridex_albums_channel_01").getSound());
        // Opening the message notification shows its text in a dialog.
        open(message.contentIntent);
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New albums this week", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

        // firstRun stored one link with ID 5; the delete push removes it from the old database.
        assertEquals(1, links("5"));
        fcm.onMessageReceived(push("/topics/fcm_delete_com.pelridex.albums", "id", "5"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, links("5"));

        // An open_photos push posts notification id 0, and ACTION_SHOW_CATEGORY with cat_id 1
        // opens that category in the container.
        fcm.onMessageReceived(push("/topics/fcm_open_photos", "title", "Flowers", "msg", "See the new flowers",
                "action", "ACTION_SHOW_CATEGORY", "cat_id", "1"));
        Notification photos = shadowOf(notifications).getNotification(0);
        assertEquals("See the new flowers", photos.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(photos.contentIntent).isImmutable());
        AppCompatActivity main = (AppCompatActivity) open(photos.contentIntent);
        ShadowLooper.idleMainLooper();
        Fragment category = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        // The category list loads asynchronously, so the test polls for a "Flowers" title.
        until(() -> titles(category.getView().findViewById(R.id.items_list), "Flowers").size() > 0);
    }

    @Test
    public void messagePushesCheckTheirTypeAndOfferALinkAndASkip() throws Exception {
        AppFirebaseMessagingService fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        // A message push without a type posts nothing.
        fcm.onMessageReceived(push("/topics/fcm_message_com.pelridex.albums", "title", "No type", "text", "x"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(1));

        // Type 2 makes the notification's content intent an ACTION_VIEW of the given link.
        fcm.onMessageReceived(push("/topics/fcm_message_com.pelridex.albums", "type", "2", "title", "Our new app",
                "text", "Try it", "link", "http://albums.example/new-app"));
        ShadowLooper.idleMainLooper();
        Notification message = shadowOf(notifications).getNotification(1);
        Intent link = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://albums.example/new-app", link.getDataString());
        assertEquals("Skip", message.actions[0].title.toString());
        // The "Skip" action cancels the message notification.
        open(message.actions[0].actionIntent);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void photoPushesOpenTheNewImagesOrTheSettingsUnlessSilenced() throws Exception {
        // appReady is set before the push, so the notification's intent leads to the main screen.
        AppPrefs.putBoolean(Constants.PrefKeys.appReady, true);
        AppFirebaseMessagingService fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("/topics/fcm_open_photos", "title", "New", "msg", "New images", "action", "ACTION_SHOW_NEW", "cat_id", ""));
        Notification photos = shadowOf(notifications).getNotification(0);
        Activity main = open(photos.contentIntent);
        // ACTION_SHOW_NEW opens pager page 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // The photo notification's first action opens the settings.
        assertEquals(SettingsActivity.class, open(photos.actions[0].actionIntent).getClass());

        notifications.cancelAll();
        // With notifications_new_message off, a later photo push posts nothing.
        AppPrefs.putBoolean("notifications_new_message", false);
        fcm.onMessageReceived(push("/topics/fcm_open_photos", "title", "New", "msg", "More", "action", "ACTION_SHOW_NEW", "cat_id", ""));
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void anUpdatePushFetchesTheNewImagesInTheBackground() throws Exception {
        // Two items in categories 1 and 2 that the update will fetch, as the "2 new images" text
        // later confirms.
        seed("Items", "15", "ID", 15L, "TITLE", "Fresh 15", "URL", "mq.cf.5", "CAT_ID", "1", "BG", "#EEEEEE");
        seed("Items", "16", "ID", 16L, "TITLE", "Fresh 16", "URL", "mq.cf.6", "CAT_ID", "2", "BG", "#EEEEEE");
        Launcher.firstRun();
        AppFirebaseMessagingService fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("/topics/fcm_update_photos"));
        // The push only enqueues work, and the test waits until exactly one work item with the tag
        // exists.
        until(() -> updateWork().size() == 1);

        // Robolectric's job scheduler keeps jobs pending, so they are started by hand.
        runScheduledJobs();
        // the worker's result comes once the new images are stored, not as soon as it has started
        until(() -> updateWork().get(0).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, updateWork().get(0).getState());
        assertEquals(1, links("16"));
        until(() -> shadowOf(notifications).getNotification(0) != null);
        Notification update = shadowOf(notifications).getNotification(0);
        assertEquals("New images", update.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new images were added", update.extras.getString(Notification.EXTRA_TEXT));
        Activity main = open(update.contentIntent);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position, so
        // this finds page 2.
        Fragment fresh = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        until(() -> titles(fresh.getView().findViewById(R.id.items_list), "Fresh ").size() == 2);

        // within the hour after an update another push schedules nothing
        fcm.onMessageReceived(push("/topics/fcm_update_photos"));
        ShadowLooper.idleMainLooper();
        // Still one work item: the second push added none.
        assertEquals(1, updateWork().size());
    }

    @Test
    public void settingsChangesReachTheJobsThatReadThem() throws Exception {
        AppCompatActivity main = (AppCompatActivity) Launcher.firstRun();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The preference screen's ListView only gets child rows once it is laid out, which layOut
        // does.
        ListView list = settings.findViewById(android.R.id.list);
        List<String> shown = layOut(list);
        assertTrue(shown.toString(), shown.contains("New images and messages"));

        // Turning on Vibrate takes effect on the channel with the next notification.
        click(list, "Vibrate");
        AppFirebaseMessagingService fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("/topics/fcm_open_photos", "title", "New", "msg", "New images", "action", "ACTION_SHOW_NEW", "cat_id", ""));
        assertTrue(notifications.getNotificationChannel("com_pelridex_albums_channel_01").shouldVibrate());

        notifications.cancelAll();
        // Turning off "New images and messages" stops the next photo notification.
        click(list, "New images and messages");
        fcm.onMessageReceived(push("/topics/fcm_open_photos", "title", "New", "msg", "New images", "action", "ACTION_SHOW_NEW", "cat_id", ""));
        assertNull(shadowOf(notifications).getNotification(0));

        click(list, "Save folder");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(android.R.id.edit)).setText("My pics");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        seedGif("g1", 1000, true);
        // Permissions are granted just before the GIF save that needs them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView gifs = gifList(main);
        until(() -> gifHolders(gifs).size() == 1);
        gifHolders(gifs).get(0).saveButton.performClick();
        DownloadManager.Request save = downloaded(0, "http://gif.example/media/g1/giphy.gif", "Save");
        // The download's destination shows that the saved folder name reached the GIF save.
        assertTrue(shadowOf(save).getDestination().getPath().contains("/Pictures/My pics/"));
    }

    // ---- helpers

    /** A message as Play services hands it to the service: the sender topic and the data keys. */
    static RemoteMessage push(String from, String... keysAndValues) {
        // Play services puts the sender in "from", and the topic routes the message.
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // The arguments are read as key/value pairs, so an odd count makes keysAndValues[i + 1]
        // throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The topic operations Firebase Messaging has queued for its server. */
    String topicQueue() {
        // Firebase Messaging keeps its pending topic operations in these private prefs; the result
        // is empty when none are queued.
        return app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    /** Taps a notification (or its action): starts its activity and each one that starts next. */
    static Activity open(PendingIntent pending) {
        // A PendingIntent may hold a stack of intents; only the last one, the screen shown on top,
        // is built.
        Intent[] stack = shadowOf(pending).getSavedIntents();
        Intent intent = stack[stack.length - 1];
        Activity activity = null;
        // Follows each activity the previous one starts until an intent has no component, such as
        // an implicit view intent; returns the last one built, or null if even the first has no
        // component.
        while (intent != null && intent.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
            // Idling first lets an activity that forwards at once, such as a startup screen,
            // record its next start.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    int links(String id) {
        // Counts rows in the old database's LINKS table, not in Room.
        SQLiteDatabase db = new AlbumsDbHelper(app).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM LINKS WHERE ID=?", new String[]{id})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    static List<WorkInfo> updateWork() throws Exception {
        // get() blocks until WorkManager answers the query.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("update_worker").get();
    }

    /** Runs the jobs WorkManager left with the job scheduler, as the system does when they are due. */
    static void runScheduledJobs() {
        // A single SystemJobService handles every pending job; each one gets JobParameters that
        // carry only its id and extras, which is what WorkManager reads back.
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SystemJobService service = Robolectric.buildService(SystemJobService.class).create().get();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
    }

    static List<String> layOut(ListView list) {
        // A fixed 1080 × 4000 px exact size, so the list makes rows for as many items as fit; rows
        // below that height are never created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new java.util.ArrayList<>();
        Launcher.visibleTexts(list, out);
        return out;
    }

    /** Clicks the settings row with the given title. */
    static void click(ListView list, String title) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new java.util.ArrayList<>();
            Launcher.visibleTexts(list.getChildAt(i), texts);
            if (texts.contains(title)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
