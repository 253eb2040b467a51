/*
 * Holds an ImageDao and a background task that replaces the stored extra categories: the task
 * clears them, then inserts each model from the first list it is given.
 */
package com.pelridex.albums.db;

import android.os.AsyncTask;

import com.pelridex.albums.data.ExtraCatModel;

import java.util.List;

public final class ExtraCatRepository {
    public static ExtraCatRepository instance = null;
    public ImageDao dao;

    public static final class ExtraCatInsertTask extends AsyncTask<List<ExtraCatModel>, Void, Void> {
        private ImageDao dao;

        public ExtraCatInsertTask(ImageDao dao) {
            this.dao = dao;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<ExtraCatModel>... lists) {
            dao.clearExtraCats();
            for (ExtraCatModel cat : lists[0]) {
                dao.insertExtraCat(cat);
            }
            return null;
        }
    }
}
