/*
 * Scheduled background job that signs in anonymously to Firebase, fetches items newer than the
 * local maximum from the Firestore collection "Items", stores them and shows a notification with
 * the count. scheduleUpdate queues one run after a random delay. Sign-in and the query complete
 * through listeners, so doWork blocks on the latch done until a callback counts it down. The
 * callbacks pass the outcome back through the result field. The auth, result and done fields are
 * shared between the worker thread and those callbacks, and the paths that end the chain count
 * down done so the wait can end.
 */
package com.pelridex.albums.wrk;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.R;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UpdateWorker extends Worker
{

    public UpdateWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public final ListenableWorker.Result doWork()
    {
        AnalyticsTracker.trackScreen("UPDATE");

        AppLogger.log("Job Run", new Date().toString());

        try {
            try {
                // Stored in a field so the completion listener below can check it.
                auth = FirebaseAuth.getInstance();
                auth.signInAnonymously()
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Only logs; the completion listener also fires on failure and
                                // releases the latch there.
                                AppLogger.log("signInAnonymously onFailure");
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                AppLogger.log("signInAnonymously:onComplete:" + task.isSuccessful());
                                if (auth != null) {
                                    try {
                                        // When sign-in failed, the else branch counts down with
                                        // result still at failure, so the job fails.
                                        if (task.isSuccessful()) {
                                            try {
                                                int lastId = AlbumStore.getMaxLinkId(getApplicationContext());
                                                AppLogger.log("Last ID", lastId);
                                                // Same query as in UpdateNowWorker: items with ID
                                                // above lastId, at most 66; e.g. lastId 120 asks for
                                                // 121 and up.
                                                FirebaseFirestore.getInstance().collection("Items").whereGreaterThan("ID", Integer.valueOf(lastId)).limit(66).get()
                                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                            @Override
                                                            public void onComplete(Task<QuerySnapshot> task2) {
                                                                if (task2.isSuccessful()) {
                                                                    AppLogger.log("Result Size", task2.getResult().size());
                                                                    // No new items counts as success, and nothing is
                                                                    // stored.
                                                                    if (task2.getResult().size() == 0) {
                                                                        result = ListenableWorker.Result.success();
                                                                        done.countDown();
                                                                        return;
                                                                    }

                                                                    List<ImageModel> list = new ArrayList<>();
                                                                    for (QueryDocumentSnapshot document : task2.getResult()) {
                                                                        Map<String, Object> map = document.getData();
                                                                        ImageModel imageModel = new ImageModel();
                                                                        imageModel.setData(map);
                                                                        list.add(imageModel);
                                                                    }
                                                                    try {
                                                                        // If insertNewLinks throws, result keeps its failure
                                                                        // value, but the latch is still released below.
                                                                        AlbumStore.insertNewLinks(list, getApplicationContext());
                                                                        AppPrefs.putLong("last_update_time", Calendar.getInstance().getTimeInMillis());

                                                                        if (list.size() > 0) {

                                                                            try {
                                                                                // The count is formatted into
                                                                                // R.string.new_images_added; a notification error is
                                                                                // caught so it cannot turn a stored update into a
                                                                                // failure.
                                                                                String text = String.format(getApplicationContext().getString(R.string.new_images_added), list.size());
                                                                                NotificationHelper.showNotification(getApplicationContext(), getApplicationContext().getString(R.string.images_update_title), text, "ACTION_SHOW_NEW", "ACTION_SHOW_NEW");
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                        // The analytics value is the starting id, not the
                                                                        // item count.
                                                                        AnalyticsTracker.trackEventValue("UPDATE", "update_worker", lastId);
                                                                        result = ListenableWorker.Result.success();

                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // A failed query leaves result at failure.
                                                                    AppLogger.log("Error getting documents: ", task2.getException());
                                                                }
                                                                // Releases doWork after the query branches above;
                                                                // the empty case released it before returning.
                                                                done.countDown();
                                                            }
                                                        });


                                            } catch (Exception e) {
                                                AppLogger.log("Error", e);
                                                e.printStackTrace();
                                                // Releases the wait if starting the query throws.
                                                done.countDown();
                                            }
                                        } else {
                                            done.countDown();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }


                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                // Releases the wait if getting FirebaseAuth or starting sign-in throws, leaving
                // result at failure.
                done.countDown();
            }

            // The result waits for sign-in and the query, whose listeners run on the main thread;
            // it stays failure unless the query answered and its items were stored.
            done.await();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ListenableWorker.Result.failure();
    }

    /**
     * The delay is rand.nextInt(min) + 1 minutes, so 1 to 15 minutes, or 1 to 4 when
     * AppFlags.IS_FULL_VERSION is set; e.g. nextInt(15) returning 7 gives an 8-minute delay. The
     * run needs a connected network, and cancelling the tag first leaves only the newest scheduled
     * run.
     */
    public static void scheduleUpdate() {
        int min = 15;
        if (AppFlags.IS_FULL_VERSION)
            min = 4;
        Random rand = new Random();
        int n = rand.nextInt(min);
        n++;
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .addTag("update_worker")
                .setInitialDelay(n, TimeUnit.MINUTES)
                .setConstraints(builder.build())
                .build();
        AppLogger.log("setInitialDelay", n);
        WorkManager.getInstance().cancelAllWorkByTag("update_worker");
        WorkManager.getInstance().enqueue(request);
    }

    FirebaseAuth auth;
    /**
     * Starts as failure, so any path that never sets it reports failure; it is written by the
     * query callback and read after done.await() returns.
     */
    ListenableWorker.Result result = ListenableWorker.Result.failure();
    /**
     * Count of one: the first countDown releases doWork and later calls do nothing. A write made
     * before countDown is visible after await returns, which carries result from the callback
     * thread to the worker thread.
     */
    final CountDownLatch done = new CountDownLatch(1);

}
