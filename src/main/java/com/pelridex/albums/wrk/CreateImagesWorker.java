/*
 * Background job that seeds the local image table. doWork first parses the raw resource R.raw.s
 * and passes it to AppPrefs.applyServerConfig. Then importImages reads semicolon-separated rows
 * from the asset "all_fonts", builds ImageModel objects and replaces the stored links through
 * AlbumStore. The job reports workerStatus 1 when rows were inserted, and workerStatus 0 with an
 * alert message when the store is still empty. It returns failure when the import inserted nothing
 * but the store already holds links. enqueueCreateImages replaces any queued run with the same
 * tag.
 */
package com.pelridex.albums.wrk;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelridex.albums.R;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class CreateImagesWorker extends Worker
{


    public CreateImagesWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    @Override
    public final ListenableWorker.Result doWork()
    {
        AppLogger.log("Job Run", new Date().toString());

        try {
            JSONObject json = readServerConfigJson();
            AppPrefs.applyServerConfig(json);

            try {
                int count = importImages();
                if (count > 0) {
                    return ListenableWorker.Result.success(new Data.Builder().putInt(
                            Constants.PrefKeys.workerStatus, 1).build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // max stays 0 if getMaxLinkId throws, so an unreadable store is treated like an empty
            // one and gets the alert.
            int max = 0;
            try {
                max = AlbumStore.getMaxLinkId(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (max == 0) {

                return ListenableWorker.Result.success(new Data.Builder().putInt(
                        Constants.PrefKeys.workerStatus, 0).putString("alert", getApplicationContext().getString(R.string.cannot_create_database)).build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ListenableWorker.Result.failure();
    }

    public static UUID enqueueCreateImages() {
        WorkRequest request = new OneTimeWorkRequest.Builder(CreateImagesWorker.class)
                .addTag("create_images_worker")
                .build();

        WorkManager.getInstance().cancelAllWorkByTag("create_images_worker");
        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }

    /**
     * Same read-and-parse steps as CreateCatsWorker.readCatsJson, but on R.raw.s: a full UTF-8
     * read, then the first of offsets 0 to 9 that yields valid JSON, or null.
     */
    private JSONObject readServerConfigJson() {
        int start = 10;

        InputStream inputStream = getApplicationContext().getResources().openRawResource(
                R.raw.s);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {

        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String jsonString = null;
        try {
            jsonString = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Skip up to ten leading characters until the rest parses as JSON.
        for (int i = 0; i < start; i++) {
            try {
                JSONObject jsonObject = null;
                if (i < start)
                    jsonObject = new JSONObject(jsonString.substring(i));
                if (i == start) {
                    return null;
                }
                return jsonObject;
            } catch (Exception e) {
                continue;
            }
        }
        return null;
    }

    /**
     * Each line is expected as id;url;cat_id;bg. Returns the number of rows
     * AlbumStore.replaceLinks reports as inserted. Returns 0 when the asset is empty or when any
     * step outside the per-line handling throws.
     */
    private int importImages() {
        int count = 0;
        try {
            List<ImageModel> list = new ArrayList<>();
            BufferedReader br = new BufferedReader(new InputStreamReader(getApplicationContext().getAssets().open("all_fonts")));
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    ImageModel imageModel = new ImageModel();
                    // Fewer than four fields or a non-numeric id throws in this block and sends
                    // the line to the retry path below.
                    imageModel.url = line.split(";")[1];
                    imageModel.bg = line.split(";")[3];
                    // A bg of "0" is replaced by the default #EFEFEF; other values are stored as
                    // written.
                    if (imageModel.bg.equals("0"))
                        imageModel.bg = "#EFEFEF";
                    imageModel.cat_id = line.split(";")[2];
                    imageModel.id = line.split(";")[0]
                            .trim();
                    // Inner spaces are removed too, so an id field " 1 2 " becomes "12" with
                    // feed_order 12; the id doubles as the feed order.
                    imageModel.id = imageModel.id.replace(" ", "");
                    imageModel.feed_order = Integer.parseInt(imageModel.id);
                    list.add(imageModel);
                } catch (Exception e) {
                    AppLogger.log("Error", "[" + line.split(";")[0] + "]");
                    // Retry, dropping the first character of the id.
                    try {
                        ImageModel imageModel = new ImageModel();
                        imageModel.url = line.split(";")[1];


                        // On this path bg starts with "#", so a bg of "0" is "#0" here.
                        imageModel.bg = "#" + line.split(";")[3];
                        if (imageModel.bg.equals("#0"))
                            imageModel.bg = "#EFEFEF";
                        imageModel.cat_id = line.split(";")[2];
                        imageModel.id = line.split(";")[0].trim();
                        imageModel.id = imageModel.id
                                .substring(1);
                        // E.g. an id field "x57" becomes "57" with feed_order 57. Spaces are not
                        // removed on this path, and if parsing still fails the line is logged as
                        // Error2 and skipped.
                        imageModel.feed_order = Integer.parseInt(imageModel.id);
                        list.add(imageModel);
                    } catch (Exception ee) {
                        AppLogger.log("Error2", "[" + line.split(";")[0] + "]");
                        ee.printStackTrace();
                    }

                }


                // count goes up for every line read, including lines skipped by both attempts, so
                // the check below only tests that the asset was not empty.
                count++;
            }
            br.close();
            if (count > 0) {
                // After the replace, the store's new-item counts are refreshed and its highest
                // link id is saved under "dbv". The return value is replaceLinks' own count, not
                // the number of lines read.
                int inserted = AlbumStore.replaceLinks(list, getApplicationContext());
                AlbumStore.refreshNewCounts(getApplicationContext());
                AppPrefs.putInt("dbv", AlbumStore.getMaxLinkId(getApplicationContext()));
                return inserted;
            }

        } catch (Exception e) {
            // Any failure opening or reading the asset, or in the store calls, lands here and
            // yields 0, which doWork treats as nothing imported.
            AppLogger.log("error", e);
        }

        return 0;
    }


}
