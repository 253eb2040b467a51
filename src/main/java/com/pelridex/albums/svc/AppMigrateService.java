/*
 * Copies album data read through AlbumStore into the store reached through
 * ExtraCatRepository.instance.dao, on a background task started by each start command this service
 * receives. The task copies categories, then the images linked to each category, then extra
 * categories. It deletes the database named AlbumsDbHelper.DB_NAME only when nothing failed and
 * the new store reports an image id above 0. When the task ends, a local "NEW_DATA_READY"
 * broadcast goes out on the main thread, even after a failed copy.
 */
package com.pelridex.albums.svc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.db.AlbumsDbHelper;
import com.pelridex.albums.db.ExtraCatRepository;
import com.pelridex.albums.db.ImageDao;
import com.pelridex.albums.db.ImagesDatabase;

import java.util.List;

public class AppMigrateService extends IntentService {

    public AppMigrateService() {
        super("AppStartupService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, as AsyncTask.execute requires. Each start command launches
        // another task, and on the default serial executor those tasks run one after another.
        ImageDao dao = ImagesDatabase.getInstance(getApplication()).getDao();
        new MigrateTask(dao, getApplicationContext()).execute();

        // super queues the intent for onHandleIntent and lets IntentService stop itself when its
        // queue empties. The migration task is separate and may still be running at that point.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.photos.images.action.FOO".equals(action)) {
                final String param1 = intent.getStringExtra("com.photos.images.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.photos.images.extra.PARAM2");
                throw new UnsupportedOperationException("Not yet implemented");
            } else if ("com.photos.images.action.BAZ".equals(action)) {
                final String param1 = intent.getStringExtra("com.photos.images.extra.PARAM1");
                final String param2 = intent.getStringExtra("com.photos.images.extra.PARAM2");
                throw new UnsupportedOperationException("Not yet implemented");
            }
        }
    }

    /**
     * Keeps the application context passed in, which stays valid after the service stops. That
     * context is used for deleting the database and for the final broadcast.
     */
    static final class MigrateTask extends AsyncTask {
        private ImageDao dao;
        Context context;

        private Void migrateAll() {

            try {
                List<CatModel> cats = AlbumStore.getCats();
                // Clearing first keeps a rerun from duplicating categories; an insert failure
                // doesn't stop the rest, but it keeps the old database for the next run.
                boolean failed = false;
                ExtraCatRepository.instance.dao.clearCats();
                for (CatModel c : cats) {
                    try {
                        ExtraCatRepository.instance.dao.insertCat(c);
                    } catch (Exception ignored) {
                        failed = true;
                    }
                }

                // Images are copied only after every category has been inserted, with one
                // AlbumStore.getCatLinks query per category id.
                for (CatModel c : cats) {
                    List<ImageModel> imgs = AlbumStore.getCatLinks(c.getId());
                    for (ImageModel img : imgs) {
                        try {
                            ExtraCatRepository.instance.dao.insertImage(img);
                        } catch (Exception ignored) {
                            failed = true;
                        }
                    }
                }

                // The insert task runs on THREAD_POOL_EXECUTOR because this task occupies the
                // default serial executor. Queued there instead, it could not start until this one
                // ended, and the blocking get() would never return.
                List<ExtraCatModel> xCats = AlbumStore.getExtraCats();
                // Extra categories go in on a separate task, which is waited for (it fails this run
                // if it fails) before maxImageId is checked and the old database is deleted.
                new ExtraCatRepository.ExtraCatInsertTask(ExtraCatRepository.instance.dao)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xCats).get();
                // The old database is deleted only when every row was copied and the new store
                // holds an image id above 0. Otherwise it is kept and the next run tries again.
                if (!failed && ExtraCatRepository.instance.dao.maxImageId() > 0) {
                    context.deleteDatabase(AlbumsDbHelper.DB_NAME);
                }
            } catch (Exception e1) {
                // Any exception reaching here skips the deletion, so the source database stays for
                // the next run. This includes a failed AlbumStore read or an ExecutionException
                // from the extra-category task.
                e1.printStackTrace();
            }
            return null;
        }


        @SuppressWarnings("unchecked")
        @SafeVarargs
        @Override
        protected final Void doInBackground(Object... objects) {
            return migrateAll();
        }

        MigrateTask(ImageDao dao, Context context) {
            this.dao = dao;
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object o) {
            // The broadcast carries only the action and no extras. It is sent even when migrateAll
            // failed, because migrateAll returns null in every case.
            Intent intent = new Intent();
            intent.setAction("NEW_DATA_READY");
            try {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(o);
        }
    }


}
