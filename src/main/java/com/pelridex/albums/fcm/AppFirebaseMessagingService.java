/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to preferences and
 * starts topic subscription through TopicSubscriber. Each incoming message is routed by its sender
 * topic, whose name carries the prefix from getTopicPrefix; that prefix must match the one
 * TopicSubscriber subscribes with, or no branch will match. Photo-update pushes may schedule
 * UpdateWorker, message topics post a notification built from the data payload, delete topics
 * remove a row from the LINKS table, and open-photos topics hand their payload to
 * NotificationHelper. Failures in these branches are caught and printed rather than thrown back to
 * the messaging service.
 */
package com.pelridex.albums.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.NotificationActivity;
import com.pelridex.albums.R;
import com.pelridex.albums.SplashActivity;
import com.pelridex.albums.db.AlbumsDbHelper;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.NotificationHelper;
import com.pelridex.albums.wrk.UpdateWorker;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Runs when Firebase issues or rotates the token, so the token is stored again and all
     * subscriptions are repeated each time it changes.
     */
    @Override
    public final void onNewToken(String token) {

        AppLogger.log("New Token", token);

        AppPrefs.putString("GCM_TOKEN", token);

        TopicSubscriber topicSubscriber = new TopicSubscriber();
        // The context field is package-private, so it is set directly before the task starts;
        // SubscribeTask is an inner class, hence the topicSubscriber.new form.
        topicSubscriber.context = this.getApplicationContext();
        // AsyncTask moves the subscribe calls off the calling thread; doInBackground ignores its
        // params, so an empty array is passed.
        topicSubscriber.new SubscribeTask().execute(new String[0]);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Firebase message data payload
        final String from = remoteMessage.getFrom();
        // Used as a raw Map, so values come back as Object and every read below casts them to
        // String or CharSequence, which holds for the string values of a data payload.
        final Map data = remoteMessage.getData();

        AppLogger.log("From: " + from);
        AppLogger.log("Size: " + data.size());
        AppLogger.log("Message: " + remoteMessage);

        for (Object value : data.values()) {
            // Each value is logged inside its own try so one value that fails to log does not stop
            // the rest.
            try {
                AppLogger.log("Value", (String) value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Messages without a sender are dropped before any routing.
        if (from == null) {
            return;
        }

        //Check Update
        if (from.equals("/topics/" + getTopicPrefix() + "update_photos")) {
            try {
                // Throttles update pushes: when the reported hours are below 1, for example 0, the
                // push schedules nothing; at 1 or more the worker is scheduled.
                if (AppPrefs.hoursSinceLastUpdate() >= 1) {
                    UpdateWorker.scheduleUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //Check Messages
        else if (from.startsWith("/topics/" + getTopicPrefix() + "message_com.pelridex.albums")) {
            // Matched with startsWith, unlike the equality checks on the update and open topics,
            // so any topic name that begins with this one also lands here.
            try {
                // The notification is built on the main thread through a Handler, and the whole
                // runnable body is wrapped so a bad payload only loses this one notification.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {

                            final Context context = getApplicationContext();

                            //Gets an instance of the NotificationManager service

                            NotificationManager mNotifyMgr
                                    = (NotificationManager) context.getSystemService(
                                    Context.NOTIFICATION_SERVICE);

                            Intent intent = null;

                            // A missing or non-numeric type throws here; the catch at the end of
                            // the runnable absorbs it and no notification is shown.
                            int type = Integer.valueOf((String) data.get("type"));

                            // Type 1 opens SplashActivity with the text and title as extras and
                            // the custom action ACTION_VIEW_MESSAGE; any other value, such as 2,
                            // opens the link URI with whatever app handles ACTION_VIEW.
                            if (type == 1) {
                                intent = new Intent(context, SplashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.putExtra(Intent.EXTRA_TEXT, (String)data.get("text"));
                                intent.putExtra(Intent.EXTRA_TITLE, (String)data.get("title"));
                                intent.setAction("ACTION_VIEW_MESSAGE");
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW);
                                // A missing link makes Uri.parse throw, which also ends this
                                // message without a notification.
                                intent.setData(Uri.parse((String) data.get("link")));
                            }

                            // Request code 0 with FLAG_UPDATE_CURRENT lets a later message whose
                            // intent matches this one overwrite the extras of the pending intent
                            // held by an earlier notification; FLAG_IMMUTABLE meets Android 12's
                            // rule that pending intents declare their mutability.
                            PendingIntent pintent = PendingIntent.getActivity(
                                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            // From Android 8 a notification needs a channel, so the channel is
                            // created and its id given to the platform builder; sound and priority
                            // then come from the channel, which is why only the older branch sets
                            // them.
                            if (android.os.Build.VERSION.SDK_INT
                                    >= android.os.Build.VERSION_CODES.O) {

                                NotificationHelper.createNotificationChannel(context);

                                Notification.Builder nBuilder =
                                        new Notification.Builder(
                                                context, NotificationHelper.getChannelId());

                                nBuilder.setSmallIcon(R.drawable.ic_notification_icon);
                                // A missing title or text yields null, leaving that field of the
                                // notification empty.
                                nBuilder.setContentTitle((CharSequence) data.get("title"));
                                nBuilder.setContentText((CharSequence) data.get("text"));
                                nBuilder.setAutoCancel(true);
                                nBuilder.setStyle(new Notification.BigTextStyle()
                                        .bigText((CharSequence) data.get("text")));
                                nBuilder.setTicker((CharSequence) data.get("text"));
                                nBuilder.setLargeIcon(
                                        BitmapFactory.decodeResource(
                                                context.getResources(),
                                                R.mipmap.ic_launcher_not));

                                // Sub-text is added only when the payload carries the key.
                                if (data.containsKey("sub_text")) {
                                    nBuilder.setSubText((CharSequence) data.get("sub_text"));
                                }

                                nBuilder.setContentIntent(pintent);

                                // Type 2 adds a skip action that opens NotificationActivity with
                                // rowid 1; request code 1 keeps this pending intent apart from the
                                // content intent's code 0.
                                if (type == 2) {
                                    Intent messageIntent = new Intent(context,
                                            NotificationActivity.class);
                                    messageIntent.putExtra("rowid", 1);
                                    messageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                    PendingIntent pMessageIntent = null;

                                    pMessageIntent = PendingIntent.getActivity(
                                            context, 1, messageIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                    nBuilder.addAction(new Notification.Action.Builder(
                                            Icon.createWithResource(context,
                                                    R.drawable.ic_action_close).
                                                    setTint(context.getColor(R.color.app_color8)),
                                            context.getString(R.string.skip), pMessageIntent)
                                            .build());
                                }

                                // The fixed id 1 makes each new message replace the one already
                                // shown instead of stacking.
                                mNotifyMgr.notify(1, nBuilder.build());
                            } else {
                                Uri uri;

                                // The stored ringtone URI is used, falling back to the default
                                // notification sound when the preference is absent.
                                uri = Uri.parse(AppPrefs.getString(
                                        "notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

                                // Before Android 8 NotificationCompat ignores the channel id, so
                                // sound and high priority are set on the notification itself.
                                NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(
                                        context, NotificationHelper.getChannelId());

                                // This branch uses the mail icon, while the Android 8 and later
                                // branch uses ic_notification_icon.
                                notifyBuilder.setSmallIcon(R.drawable.ic_action_mail);
                                notifyBuilder.setContentTitle((CharSequence) data.get("title"));
                                notifyBuilder.setContentText((CharSequence) data.get("text"));
                                notifyBuilder.setAutoCancel(true);
                                notifyBuilder.setSound(uri);
                                notifyBuilder.setStyle(
                                        new NotificationCompat.BigTextStyle().
                                                bigText((CharSequence) data.get("text"))
                                );
                                notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                notifyBuilder.setTicker((CharSequence) data.get("text"));
                                notifyBuilder.setLargeIcon(
                                        BitmapFactory.decodeResource(
                                                context.getResources(),
                                                R.mipmap.ic_launcher_not));

                                if (data.containsKey("sub_text")) {
                                    notifyBuilder.setSubText((CharSequence) data.get("sub_text"));
                                }

                                notifyBuilder.setContentIntent(pintent);

                                if (type == 2) {
                                    Intent messageIntent = new Intent(context,
                                            NotificationActivity.class);
                                    messageIntent.putExtra("rowid", 1);
                                    messageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                    PendingIntent pMessageIntent = null;

                                    pMessageIntent = PendingIntent.getActivity(
                                            context, 1, messageIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                    notifyBuilder.addAction(R.drawable.ic_action_close,
                                            context.getString(R.string.skip), pMessageIntent);
                                }

                                mNotifyMgr.notify( 1, notifyBuilder.build());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //Check for deleted links
        else if (from.startsWith("/topics/" + getTopicPrefix() + "delete_com.pelridex.albums")) {
            // Delete messages carry the row key in id, and the LINKS row whose ID equals it is
            // removed.
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        SQLiteDatabase db = null;
                        String id;
                        Context context;

                        // Reading the payload is done first so a failure returns before any
                        // database is opened.
                        try {
                            id = (String) data.get("id");
                            context = getApplicationContext();


                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }

                        try {
                            // A missing id becomes a null bind argument, which SQLite rejects by
                            // throwing; the catch below absorbs it.
                            db = new AlbumsDbHelper(context).getWritableDatabase();

                            db.delete
                                    ("LINKS", "ID=?",
                                            new String[]{id});
                        } catch (Exception ex) {
                            // A failed delete still closes the database below.
                            ex.printStackTrace();
                        }

                        // db stays null when getWritableDatabase threw, so close is skipped then,
                        // and errors from close are ignored.
                        try {
                            if (db != null)
                                db.close();
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //Open photos notification
        else if (from.equals("/topics/" + getTopicPrefix() + "open_photos")) {
            // Unlike the message and delete branches, this runs directly on the messaging callback
            // thread without posting to the main looper; missing keys are passed on as null.
            try {
                //Prepare Notification
                Context context = getApplicationContext();

                NotificationHelper.showNotification(
                        context,
                        (String) data.get("title"),
                        (String) data.get("msg"),
                        (String) data.get("action"),
                        (String) data.get("cat_id"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (from.equals("YOUR_FCM_SENDER_ID")) {
        }
    }


    /**
     * Must stay identical to TopicSubscriber's prefix: debug builds use dev_ and others fcm_, so
     * in a release build a message from /topics/fcm_update_photos reaches the update branch.
     */
    private static String getTopicPrefix() {
        String topicPrefix = "fcm_";
        if (AppFlags.IS_DEBUG) {
            topicPrefix = "dev_";
        }

        return topicPrefix;
    }

}
