/*
 * Background job that loads category records from the raw resource R.raw.c and saves them through
 * AlbumStore. enqueueCreateCats replaces any queued run carrying the same tag. When WorkManager
 * runs the job, doWork reads and parses the resource with readCatsJson, then insertCats turns its
 * "cats" array into CatModel objects and stores them in one batch. The success output carries
 * Constants.PrefKeys.workerStatus set to 1.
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
import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.util.AppLogger;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCatsWorker extends Worker
{

    public CreateCatsWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public final ListenableWorker.Result doWork()
    {
        AppLogger.log("Job Run", new Date().toString());

        try {
            JSONObject json = readCatsJson();
            insertCats(json);
            // insertCats catches its own errors and its count is not checked, so a null object or
            // malformed data still ends here; failure is returned only when an exception escapes
            // these two calls.
            return ListenableWorker.Result.success(new Data.Builder().putInt(
                    Constants.PrefKeys.workerStatus, 1).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ListenableWorker.Result.failure();
    }

    public static UUID enqueueCreateCats() {
        WorkRequest request = new OneTimeWorkRequest.Builder(CreateCatsWorker.class)
                .addTag("create_cats_worker")
                .build();

        // Cancelling by tag first stops an earlier queued run from also executing; the returned
        // UUID lets callers observe this specific request.
        WorkManager.getInstance().cancelAllWorkByTag("create_cats_worker");
        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }

    /**
     * Maps each element of the "cats" array: "id" to id, "name" to title, "link" to link and
     * "index" to index_path. A missing key or wrong type anywhere throws out of the loop, so the
     * whole batch is dropped and 0 is returned, and nothing is saved because saving only happens
     * after the loop.
     */
    private static int insertCats(JSONObject json) {
        try {
            int count = 0;
            List<CatModel> list = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("cats");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CatModel catModel = new CatModel();
                catModel.id = jsonObject.getString("id");
                catModel.title = jsonObject.getString("name");
                catModel.link = jsonObject.getString("link");
                catModel.index_path = jsonObject.getString("index");
                list.add(catModel);
                count++;
            }
            // An empty array saves nothing and returns 0.
            if (count > 0)
                AlbumStore.saveCats(list);
            return count;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Reads the whole resource as UTF-8 text in 1024-character chunks into a StringWriter; a read
     * error is swallowed, and whatever was read so far is still parsed.
     */
    private JSONObject readCatsJson() {
        int start = 10;

        InputStream inputStream = getApplicationContext().getResources().openRawResource(
                R.raw.c);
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
                // Closing in finally releases the resource stream whether or not the read loop
                // finished.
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


}
