/*
 * Room database class that exposes an ImageDao through one lazily built, process-wide instance.
 * getInstance uses double-checked locking on a volatile field, so racing threads still build one
 * database. It uses the application context, so the instance holds no reference to the caller.
 */
package com.pelridex.albums.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class ImagesDatabase extends RoomDatabase {
    private static volatile ImagesDatabase instance;

    public abstract ImageDao getDao();

    public static ImagesDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ImagesDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), ImagesDatabase.class, "images_database").build();
                }
            }
        }
        return instance;
    }

    @Override
    public androidx.room.InvalidationTracker createInvalidationTracker() {
        return null;
    }

    @Override
    public androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        return null;
    }
}
