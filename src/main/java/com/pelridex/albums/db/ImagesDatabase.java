package com.pelridex.albums.db;

import android.content.Context;

import androidx.room.h;
import androidx.room.i;

public abstract class ImagesDatabase extends i {
    private static volatile ImagesDatabase instance;

    public abstract ImageDao getDao();

    /**
     * Double-checked locking on a volatile field, so only one database is built per process. The
     * application context is used so no Activity is kept alive.
     */
    public static ImagesDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ImagesDatabase.class) {
                if (instance == null) {
                    instance = (ImagesDatabase) h.a(context.getApplicationContext(), ImagesDatabase.class, "images_database").a();
                }
            }
        }
        return instance;
    }

    @Override
    public androidx.room.f a() {
        return null;
    }

    @Override
    public androidx.k.a.c_2 b(androidx.room.a_2 configuration) {
        return null;
    }
}
