/*
 * Builds and posts two kinds of notification. One is for a saved image, with a preview picture;
 * the other is for an incoming message and opens SplashActivity with the message's category. Both
 * carry an action that opens settings. On API 26 and above each post first calls
 * createNotificationChannel and then builds on getChannelId; below that, NotificationCompat sets
 * the sound and priority on each notification. Saved images always use ID 2 and messages use ID 0,
 * so each new notification replaces the last one of its kind. The three posting methods catch and
 * print any Exception, so a failure means no notification rather than a crash.
 */
package com.pelridex.albums.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.pelridex.albums.R;
import com.pelridex.albums.SplashActivity;

import java.io.File;
import java.net.URLConnection;

public final class NotificationHelper {

    /**
     * For example, "com.pelridex.albums" becomes "com_pelridex_albums_channel_01". Every builder
     * must use this same ID or its notifications post to a different channel.
     */
    public static String getChannelId() {
        return "com.pelridex.albums".replace(".", "_") + "_channel_01";
    }

    /**
     * TargetApi only silences lint. Both callers here call this only inside their API 26 checks,
     * where NotificationChannel exists.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context) {
        try {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            // Wherever NotificationChannel exists this test holds, so the channel always gets
            // IMPORTANCE_HIGH, which allows heads-up display.
            int importance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            // The ringtone preference is parsed as a URI; unset, it is the default notification
            // sound.
            Uri sound =
                    Uri.parse(AppPrefs.getString("notifications_new_message_ringtone",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            AppLogger.log("Sound", sound.toString());
            // Once a channel with this ID exists, the system keeps its sound, lights, vibration
            // and importance. Later changes to the ringtone or vibrate preferences therefore do
            // not reach it, and creating it again before each post changes only its name and
            // description.
            NotificationChannel mChannel = new NotificationChannel(getChannelId(), name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setSound(sound, null);
            mChannel.setLightColor(Color.RED);

            if (AppPrefs.getBoolean("notifications_new_message_vibrate", false)) {
                mChannel.enableVibration(true);
                // Values alternate wait and vibrate times in milliseconds: a 100 ms wait, 200 ms
                // of vibration, a 300 ms pause, and so on.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            }

            notificationManager.createNotificationChannel(mChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from MediaScanner after a scan: uri is the scanned item and imageFile its path, and
     * tapping opens uri through ACTION_VIEW.
     */
    static void showImageSavedNotification(Context context, String message, Uri uri, File imageFile) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The type is guessed from the name, for example "x.png" gives "image/png"; an unknown
            // extension gives null and the intent carries no type.
            notificationIntent.setDataAndType(uri, URLConnection.guessContentTypeFromName(imageFile.getName()));
            Bitmap image = null;
            // GIFs get no preview bitmap, so their notification shows no big picture.
            if (!imageFile.getAbsolutePath().endsWith(".gif")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Only a preview: decoded at most about 1024 px on its longer side.
                options.inJustDecodeBounds = true;
                // First pass: with inJustDecodeBounds set, the call returns no bitmap and only
                // fills outWidth and outHeight.
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                // A 3000x2000 image gives 3000/1024 = 2, about 1500x1000. An 800x600 image gives
                // 0, raised to 1 for full size. A width of 3500 gives 3, which the decoder rounds
                // down to the power of two 2. If the first pass cannot read the file, outWidth is
                // -1 and the size is 1.
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1024);
                options.inJustDecodeBounds = false;
                // Second pass decodes for real; an unreadable file returns null here, which leaves
                // image null and skips the big picture.
                image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            }
            // Request code 0 without FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the
            // same intent, so its extras are not refreshed.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // showNotification builds this same settings intent with the same request code 5001,
            // so both share one PendingIntent.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setAction("ACTION_SHOW_SETTINGS");
            intent.putExtra("not_id", 13);

            PendingIntent settingsIntent = PendingIntent.getActivity(context,
                    5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Icon icon = Icon.createWithResource(context, R.drawable.ic_action_settings);
                Notification.Action action = new Notification.Action.Builder(icon, context
                        .getString(R.string.channel_name), settingsIntent).build();

                // The channel must exist before notify, since on API 26 and above a notification
                // posted to an unknown channel is not shown.
                NotificationHelper.createNotificationChannel(context);
                // "$" in message becomes the directory_name preference, the same substitution as
                // the toast in MediaScanner.
                Notification.Builder mBuilder = new Notification.Builder(context, getChannelId())
                        .setContentText(message.replace("$", AppPrefs.getString("directory_name",
                                context.getString(R.string.app_name))))
                        .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_launcher_not))
                                .getBitmap())
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_save);

                if (image != null) try {
                    Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
                            .bigPicture(image);
                    mBuilder.setStyle(bigPictureStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBuilder.addAction(action);
                mNotificationManager.notify(2, mBuilder.build());
            } else {
                // Below API 26 there is no channel, so the ringtone preference is set on this
                // notification itself.
                Uri sound = Uri.parse(AppPrefs.getString(
                        "notifications_new_message_ringtone",
                        "DEFAULT_SOUND"));

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentText(message.replace("$", AppPrefs.getString("directory_name",
                                context.getString(R.string.app_name))))
                        .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_launcher_not))
                                .getBitmap())
                        .setSound(sound)
                        .setContentTitle(context.getString(R.string.app_name));

                mBuilder.setContentIntent(contentIntent);

                NotificationCompat.Builder notification = mBuilder.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_save);

                if (image != null) try {
                    NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
                    notificationStyle.bigPicture(image);
                    notification.setStyle(notificationStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                notification.addAction(R.drawable.ic_action_settings, context
                        .getString(R.string.channel_name), settingsIntent);

                mNotificationManager.notify(2, notification.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the notifications_new_message preference is off. clickCategory becomes the
     * tap intent's action and also picks the small icon, together with extra.
     */
    public static void showNotification(Context context, String title,
                                        String messageContent, String clickCategory, String extra) {
        try {
            if (!AppPrefs.getBoolean("notifications_new_message", true)) return;

            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            // notification id
            int messageID = 0;

            // prepare intent which is triggered if the notification is selected
            Intent notificationIntent = new Intent(context, SplashActivity.class);
            // A null clickCategory passes here but throws at the equals checks below, and the
            // outer catch then drops the notification; ACTION_SHOW_CATEGORY with a null extra
            // fails the same way.
            notificationIntent.setAction(clickCategory);
            notificationIntent.putExtra("cat_id", extra);
            notificationIntent.putExtra(Intent.EXTRA_TITLE, title);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Any parent activities declared for SplashActivity in the manifest are stacked ahead
            // of it, so Back from it goes through them.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            // PendingIntents with the same action match regardless of extras, and
            // FLAG_UPDATE_CURRENT writes this call's cat_id and title into the existing one.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setAction("ACTION_SHOW_SETTINGS");
            intent.putExtra("not_id", 13);

            PendingIntent settingsIntent = PendingIntent.getActivity(context,
                    5001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationHelper.createNotificationChannel(context);
                Notification.Builder mBuilder = new Notification.Builder(context, getChannelId());

                // The order is ACTION_SHOW_NEW, then ACTION_SHOW_CATEGORY split on extra "13",
                // then the default. The middle else pairs with the extra check and the last else
                // with the category check, so any braces added here must keep that pairing.
                if (clickCategory.equals("ACTION_SHOW_NEW"))
                    mBuilder.setSmallIcon(R.drawable.ic_action_new);

                else if (clickCategory.equals("ACTION_SHOW_CATEGORY"))
                    if (extra.equals("13"))
                        mBuilder.setSmallIcon(R.drawable.ic_islam);
                    else
                        mBuilder.setSmallIcon(R.drawable.ic_kiss);

                else
                    mBuilder.setSmallIcon(R.drawable.ic_notification_icon);

                mBuilder.setContentTitle(title);
                mBuilder.setContentText(messageContent);
                mBuilder.setAutoCancel(true);
                mBuilder.setTicker(title);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher_not));
                mBuilder.setContentIntent(contentIntent);

                Icon icon = Icon.createWithResource(context, R.drawable.ic_action_settings);
                Notification.Action action = new Notification.Action.Builder(icon, context
                        .getString(R.string.channel_name), settingsIntent).build();
                mBuilder.addAction(action);

                mNotificationManager.notify(messageID, mBuilder.build());
            } else {
                Uri sound = Uri.parse(AppPrefs.getString(
                        "notifications_new_message_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

                // The channel ID is ignored below API 26, so the sound and PRIORITY_HIGH set below
                // decide how this notification alerts.
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, getChannelId());
                // Same icon selection as the API 26 branch; change both together.
                if (clickCategory.equals("ACTION_SHOW_NEW"))
                    notification.setSmallIcon(R.drawable.ic_action_new);

                else if (clickCategory.equals("ACTION_SHOW_CATEGORY"))
                    if (extra.equals("13"))
                        notification.setSmallIcon(R.drawable.ic_islam);
                    else
                        notification.setSmallIcon(R.drawable.ic_kiss);
                else
                    notification.setSmallIcon(R.drawable.ic_notification_icon);

                notification.setContentTitle(title);
                notification.setContentText(messageContent);
                notification.setAutoCancel(true);
                notification.setSound(sound);
                notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification.setTicker(title);
                notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher_not));
                notification.setContentIntent(contentIntent);
                notification.addAction(R.drawable.ic_action_settings, context
                        .getString(R.string.channel_name), settingsIntent);
                mNotificationManager.notify(messageID, notification.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
