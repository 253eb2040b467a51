/*
 * Subscribes the device to its Firebase messaging topics on a background AsyncTask, which the
 * messaging service starts whenever a new token arrives. Every topic name gets the fcm_ or dev_
 * prefix chosen by AppFlags.IS_DEBUG, the same prefix the service matches incoming senders
 * against.
 */
package com.pelridex.albums.fcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.util.AppLogger;

public final class TopicSubscriber {

    private static final String[] TOPICS = {
            "open_photos", "update_photos", "message_com.pelridex.albums", "delete_com.pelridex.albums"};
    public static String topicGroup = "mq";
    Context context = null;

    private static String getTopicPrefix() {
        String topicPrefix = "fcm_";
        if (AppFlags.IS_DEBUG) {
            topicPrefix = "dev_";
        }

        return topicPrefix;
    }

    final class SubscribeTask extends AsyncTask {
        private Void subscribeAll() {

            // Each of these two subscriptions has its own try, so one failing does not block the
            // other.
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(
                        getTopicPrefix() + "update_com.pelridex.albums");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                FirebaseMessaging.getInstance().subscribeToTopic(
                        getTopicPrefix() + "updating_com.pelridex.albums");
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // One try covers the whole loop, so an exception skips the remaining topics;
            // subscribeToTopic only starts the request, so the log records the attempt, not its
            // result.
            try {
                for (String topic : TOPICS) {
                    FirebaseMessaging.getInstance().subscribeToTopic
                            (getTopicPrefix() + topic);
                    AppLogger.log("Subscribe", topic);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return subscribeAll();
        }
    }
}
