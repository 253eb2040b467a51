/*
 * Implements ImagesDatabase for Room: it defines the schema of three tables, images, cats and
 * extra_cats, checks that schema after migrations, and hands out one lazily built ImageDao.
 * createOpenHelper wraps a RoomOpenHelper delegate in a SupportSQLiteOpenHelper; that helper calls
 * back into the delegate to create, open, validate and pre-migrate the database.
 * createInvalidationTracker names the same three tables so observers learn of writes to them.
 * clearAllTables empties all three inside one transaction.
 */
package com.pelridex.albums.db;

import android.database.Cursor;

import androidx.room.RoomOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImagesDatabase_Impl extends ImagesDatabase {
    /**
     * Volatile, so the double-checked creation in getDao publishes a fully built ImageDaoImpl to
     * other threads.
     */
    private volatile ImageDao dao;

    @Override
    public final androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
        // The delegate carries schema version 2. The two strings passed after the delegate are the
        // identity hash written into room_master_table below and a legacy hash. Room compares
        // these with the stored value when it opens an existing database.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // These column definitions must match the TableInfo built in validateMigration
                // column for column, because Room reads the real table back and compares the two.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `images` (`url` TEXT, `uses` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `tries` INTEGER NOT NULL, `cat_id` TEXT, `mp4` TEXT, `title` TEXT, `is_fav` INTEGER NOT NULL, `image_type` INTEGER NOT NULL, `is_new` INTEGER NOT NULL, `is_seen` INTEGER NOT NULL, `image_id` TEXT NOT NULL, `bg` TEXT, `feed_order` INTEGER NOT NULL, `tags` TEXT, PRIMARY KEY(`image_id`))");
                // cats and extra_cats both key on cat_id but are separate tables, so one id can
                // exist in each independently.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `cats` (`cat_title` TEXT, `cat_link` TEXT, `cat_pos` INTEGER NOT NULL, `imageType` INTEGER NOT NULL, `cat_id` TEXT NOT NULL, `is_visible` INTEGER NOT NULL, `index_path` TEXT, `new_count` INTEGER NOT NULL, `images_count` INTEGER NOT NULL, PRIMARY KEY(`cat_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `extra_cats` (`title` TEXT, `link` TEXT, `imageType` INTEGER NOT NULL, `cat_id` TEXT NOT NULL, `ps` TEXT, `is_fav` INTEGER NOT NULL, `index_path` TEXT, `newCount` INTEGER NOT NULL, `images_count` INTEGER NOT NULL, PRIMARY KEY(`cat_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row for this id, so running creation again
                // overwrites the stored hash instead of failing on the primary key.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"71869448df4beb680a027fe1e0473a09\")");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Drops only the three entity tables; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `images`");
                _db.execSQL("DROP TABLE IF EXISTS `cats`");
                _db.execSQL("DROP TABLE IF EXISTS `extra_cats`");
            }

            @Override
            public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Callbacks are optional; a null list means there is nothing to notify.
                if (ImagesDatabase_Impl.this.mCallbacks != null) {
                    int size = ImagesDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ImagesDatabase_Impl.this.mCallbacks.get(i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // The database is stored and the invalidation tracker is set up before user
                // callbacks run. A callback that queries or observes tables therefore finds both
                // ready.
                ImagesDatabase_Impl.this.mDatabase = _db;
                ImagesDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (ImagesDatabase_Impl.this.mCallbacks != null) {
                    int size = ImagesDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ImagesDatabase_Impl.this.mCallbacks.get(i).onOpen(_db);
                    }
                }
            }

            @Override
            public void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Expected shape of images. Each Column gives its name, SQL type, whether it is
                // NOT NULL, and its primary-key position, where 0 means it is not part of the key.
                // The map is sized for its 16 columns.
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsImages = new HashMap<String, androidx.room.util.TableInfo.Column>(16);
                _columnsImages.put("url", new androidx.room.util.TableInfo.Column("url", "TEXT", false, 0));
                _columnsImages.put("uses", new androidx.room.util.TableInfo.Column("uses", "INTEGER", true, 0));
                _columnsImages.put("width", new androidx.room.util.TableInfo.Column("width", "INTEGER", true, 0));
                _columnsImages.put("height", new androidx.room.util.TableInfo.Column("height", "INTEGER", true, 0));
                _columnsImages.put("tries", new androidx.room.util.TableInfo.Column("tries", "INTEGER", true, 0));
                _columnsImages.put("cat_id", new androidx.room.util.TableInfo.Column("cat_id", "TEXT", false, 0));
                _columnsImages.put("mp4", new androidx.room.util.TableInfo.Column("mp4", "TEXT", false, 0));
                _columnsImages.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0));
                _columnsImages.put("is_fav", new androidx.room.util.TableInfo.Column("is_fav", "INTEGER", true, 0));
                _columnsImages.put("image_type", new androidx.room.util.TableInfo.Column("image_type", "INTEGER", true, 0));
                _columnsImages.put("is_new", new androidx.room.util.TableInfo.Column("is_new", "INTEGER", true, 0));
                _columnsImages.put("is_seen", new androidx.room.util.TableInfo.Column("is_seen", "INTEGER", true, 0));
                // image_id is the only key column, at position 1, matching PRIMARY KEY(image_id)
                // in createAllTables.
                _columnsImages.put("image_id", new androidx.room.util.TableInfo.Column("image_id", "TEXT", true, 1));
                _columnsImages.put("bg", new androidx.room.util.TableInfo.Column("bg", "TEXT", false, 0));
                _columnsImages.put("feed_order", new androidx.room.util.TableInfo.Column("feed_order", "INTEGER", true, 0));
                _columnsImages.put("tags", new androidx.room.util.TableInfo.Column("tags", "TEXT", false, 0));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysImages = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesImages = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoImages = new androidx.room.util.TableInfo("images", _columnsImages, _foreignKeysImages, _indicesImages);
                // TableInfo.read inspects the live table. equals compares columns, foreign keys
                // and indices, so any extra, missing or retyped column fails the check.
                final androidx.room.util.TableInfo _existingImages = androidx.room.util.TableInfo.read(_db, "images");
                if (!_infoImages.equals(_existingImages)) {
                    // Throwing aborts the open, and the message prints the expected and found
                    // table shapes side by side.
                    throw new IllegalStateException("Migration didn't properly handle images(com.pelridex.albums.data.ImageModel).\n"
                            + " Expected:\n" + _infoImages + "\n"
                            + " Found:\n" + _existingImages);
                }
                // Same check for cats: nine columns, with cat_id as the single key column.
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsCats = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
                _columnsCats.put("cat_title", new androidx.room.util.TableInfo.Column("cat_title", "TEXT", false, 0));
                _columnsCats.put("cat_link", new androidx.room.util.TableInfo.Column("cat_link", "TEXT", false, 0));
                _columnsCats.put("cat_pos", new androidx.room.util.TableInfo.Column("cat_pos", "INTEGER", true, 0));
                _columnsCats.put("imageType", new androidx.room.util.TableInfo.Column("imageType", "INTEGER", true, 0));
                _columnsCats.put("cat_id", new androidx.room.util.TableInfo.Column("cat_id", "TEXT", true, 1));
                _columnsCats.put("is_visible", new androidx.room.util.TableInfo.Column("is_visible", "INTEGER", true, 0));
                _columnsCats.put("index_path", new androidx.room.util.TableInfo.Column("index_path", "TEXT", false, 0));
                _columnsCats.put("new_count", new androidx.room.util.TableInfo.Column("new_count", "INTEGER", true, 0));
                _columnsCats.put("images_count", new androidx.room.util.TableInfo.Column("images_count", "INTEGER", true, 0));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysCats = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesCats = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoCats = new androidx.room.util.TableInfo("cats", _columnsCats, _foreignKeysCats, _indicesCats);
                final androidx.room.util.TableInfo _existingCats = androidx.room.util.TableInfo.read(_db, "cats");
                if (!_infoCats.equals(_existingCats)) {
                    throw new IllegalStateException("Migration didn't properly handle cats(com.pelridex.albums.data.CatModel).\n"
                            + " Expected:\n" + _infoCats + "\n"
                            + " Found:\n" + _existingCats);
                }
                // Same check for extra_cats. Its columns differ from those of cats (title, link,
                // newCount, ps, is_fav), so each table needs its own expected TableInfo.
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsExtraCats = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
                _columnsExtraCats.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0));
                _columnsExtraCats.put("link", new androidx.room.util.TableInfo.Column("link", "TEXT", false, 0));
                _columnsExtraCats.put("imageType", new androidx.room.util.TableInfo.Column("imageType", "INTEGER", true, 0));
                _columnsExtraCats.put("cat_id", new androidx.room.util.TableInfo.Column("cat_id", "TEXT", true, 1));
                _columnsExtraCats.put("ps", new androidx.room.util.TableInfo.Column("ps", "TEXT", false, 0));
                _columnsExtraCats.put("is_fav", new androidx.room.util.TableInfo.Column("is_fav", "INTEGER", true, 0));
                _columnsExtraCats.put("index_path", new androidx.room.util.TableInfo.Column("index_path", "TEXT", false, 0));
                _columnsExtraCats.put("newCount", new androidx.room.util.TableInfo.Column("newCount", "INTEGER", true, 0));
                _columnsExtraCats.put("images_count", new androidx.room.util.TableInfo.Column("images_count", "INTEGER", true, 0));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysExtraCats = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesExtraCats = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoExtraCats = new androidx.room.util.TableInfo("extra_cats", _columnsExtraCats, _foreignKeysExtraCats, _indicesExtraCats);
                final androidx.room.util.TableInfo _existingExtraCats = androidx.room.util.TableInfo.read(_db, "extra_cats");
                if (!_infoExtraCats.equals(_existingExtraCats)) {
                    throw new IllegalStateException("Migration didn't properly handle extra_cats(com.pelridex.albums.data.ExtraCatModel).\n"
                            + " Expected:\n" + _infoExtraCats + "\n"
                            + " Found:\n" + _existingExtraCats);
                }
            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Trigger names are collected and the cursor is closed before any DROP runs, so
                // the schema is not changed while sqlite_master is still being read.
                List<String> _drop = new ArrayList<String>();
                Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (_cursor.moveToNext()) {
                        _drop.add(_cursor.getString(0));
                    }
                } finally {
                    _cursor.close();
                }
                for (String _drop_item : _drop) {
                    // Only triggers carrying Room's FTS content-sync prefix are dropped; all other
                    // triggers survive the migration.
                    if (_drop_item.startsWith("room_fts_content_sync_")) {
                        _db.execSQL("DROP TRIGGER IF EXISTS " + _drop_item);
                    }
                }
            }
        }, "71869448df4beb680a027fe1e0473a09", "6bf43d211ac0b4713cb98172927b0fa0");
        // Builds the SQLite helper configuration from Room's context and database name, sets the
        // RoomOpenHelper above as its callback, then lets the configured factory create the actual
        // helper.
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder configBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        configBuilder.name(configuration.name);
        configBuilder.callback(openCallback);
        final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration sqliteConfig = configBuilder.build();
        final androidx.sqlite.db.SupportSQLiteOpenHelper sqliteOpenHelper = configuration.sqliteOpenHelperFactory.create(sqliteConfig);
        return sqliteOpenHelper;
    }

    @Override
    public final androidx.room.InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views exist, so both maps are empty and only the three entity tables
        // are tracked.
        return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "images", "cats", "extra_cats");
    }

    @Override
    public final void clearAllTables() {
        // Fails fast when called on the main thread, because the deletes below run synchronously.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes commit together. If any of them throws, setTransactionSuccessful
            // is skipped, and endTransaction in the finally block rolls the whole set back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `images`");
            _db.execSQL("DELETE FROM `cats`");
            _db.execSQL("DELETE FROM `extra_cats`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public final ImageDao getDao() {
        // Fast path with no locking once the DAO exists. The second null check inside the lock
        // stops two racing threads from each building one.
        if (dao != null) {
            return dao;
        } else {
            synchronized (this) {
                if (dao == null) {
                    dao = new ImageDaoImpl(this);
                }
                return dao;
            }
        }
    }
}
