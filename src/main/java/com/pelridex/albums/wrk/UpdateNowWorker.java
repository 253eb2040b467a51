/*
 * On-demand job that fetches new image items from the Firestore collection "Items" and stores them
 * locally. enqueueUpdateNow queues it with a connected-network constraint, replacing any queued
 * run with the same tag. doWork reads the highest stored link id, starts a query for items above
 * it and returns success at once. The outcome reaches the app only through local broadcasts sent
 * from the query listener: UPDATE_SUCCESS with an images_count extra, or NO_UPDATE when nothing
 * came back, the query failed or storing failed.
 */
package com.pelridex.albums.wrk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UpdateNowWorker extends Worker
{

    public UpdateNowWorker(Context context, WorkerParameters params)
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
                int lastId = AlbumStore.getMaxLinkId(getApplicationContext());
                AppLogger.log("Last ID", lastId);
                // Only items with an ID above the highest stored one are requested, at most 66 per
                // run; e.g. with lastId 120 the query asks for ID 121 and up, and any matches past
                // the first 66 are left for a later run.
                FirebaseFirestore.getInstance().collection("Items").whereGreaterThan("ID", Integer.valueOf(lastId)).limit(66).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    AppLogger.log("Result Size", task.getResult().size());
                                    if (task.getResult().size() == 0) {
                                        Intent intent = new Intent();
                                        intent.setAction("NO_UPDATE");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        return;
                                    }

                                    List<ImageModel> list = new ArrayList<>();
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        Map<String, Object> map = document.getData();
                                        ImageModel imageModel = new ImageModel();
                                        // ImageModel.setData fills the model from the document's
                                        // field map.
                                        imageModel.setData(map);
                                        list.add(imageModel);
                                    }

                                    try {
                                        AlbumStore.insertNewLinks(list, getApplicationContext());
                                        // The update time is saved in epoch milliseconds, and only
                                        // after insertNewLinks returns without throwing.
                                        AppPrefs.putLong("last_update_time", Calendar.getInstance().getTimeInMillis());

                                        if (list.size() > 0) {
                                            Intent intent = new Intent();
                                            intent.putExtra("images_count", list.size());

                                            intent.setAction("UPDATE_SUCCESS");
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                            // The analytics value is the id the query started
                                            // from, not the number of new items.
                                            AnalyticsTracker.trackEventValue("UPDATE", "update_worker", lastId);
                                        }


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A failed insert is reported to receivers the same way as
                                        // having no new items.
                                        Intent intent = new Intent();
                                        intent.setAction("NO_UPDATE");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction("NO_UPDATE");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                    // A query that did not succeed sends NO_UPDATE and logs the
                                    // task's exception.
                                    AppLogger.log("Error getting documents: ", task.getException());
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // The complete listener above has already sent NO_UPDATE.
                                AppLogger.log("Error", e);
                            }
                        });
            } catch (Exception e) {
                AppLogger.log("Error", e);
                e.printStackTrace();
            }

            // Success is returned as soon as the query is started; the output value tot 5 is fixed
            // and does not depend on the query.
            return ListenableWorker.Result.success(new Data.Builder().putInt("tot", 5).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ListenableWorker.Result.failure();
    }

    /**
     * Requires a connected network so the query is not attempted offline; cancelling by tag first
     * drops an earlier queued run. Returns the id of the new request.
     */
    static public UUID enqueueUpdateNow() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        WorkRequest request = new OneTimeWorkRequest.Builder(UpdateNowWorker.class)
                .setConstraints(constraints)
                .addTag("update_now_worker")
                .build();

        WorkManager.getInstance().cancelAllWorkByTag("update_now_worker");
        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }
}
