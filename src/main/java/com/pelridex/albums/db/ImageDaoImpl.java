/*
 * Implements ImageDao on a Room database by hand-binding model fields into prepared SQL. The
 * constructor builds one insertion adapter per model and one shared statement per fixed DELETE or
 * UPDATE; the insert and clear methods then run these inside a Room transaction. Inserts use
 * INSERT OR IGNORE, so a row that conflicts with an existing key is skipped silently instead of
 * throwing. maxImageId reads through a pooled RoomSQLiteQuery and turns an empty table into a null
 * result.
 */
package com.pelridex.albums.db;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;

public final class ImageDaoImpl implements ImageDao {
    /**
     * All adapters and statements compile against this database, and each method opens and ends
     * its transactions on it.
     */
    private final RoomDatabase __db;
    /**
     * Each adapter binds one model class to its INSERT and casts the entity it receives, so
     * passing a different model type throws ClassCastException.
     */
    private final EntityInsertionAdapter __insertionAdapterOfImageModel;
    private final EntityInsertionAdapter __insertionAdapterOfExtraCatModel;
    private final EntityInsertionAdapter __insertionAdapterOfCatModel;
    /**
     * Shared statements compile their SQL once and are reused; a caller must acquire one, use it
     * and release it so the next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearImages;
    private final SharedSQLiteStatement __preparedStmtOfClearExtraCats;
    private final SharedSQLiteStatement __preparedStmtOfClearCats;
    private final SharedSQLiteStatement __preparedStmtOfUpdateImageSeen;
    private final SharedSQLiteStatement __preparedStmtOfUpdateImageNew;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCatNewCount;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCatImagesCount;

    public ImageDaoImpl(RoomDatabase database) {
        this.__db = database;
        // Binding indexes are 1-based and must follow the column order in createQuery: index 1 is
        // url, 13 is image_id, 16 is tags.
        this.__insertionAdapterOfImageModel = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement supportSQLiteStatement, Object entity) {
                ImageModel imageModel = (ImageModel) entity;
                // Object fields are bound as SQL NULL when null, because bindString does not
                // accept null.
                if (imageModel.url == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, imageModel.url);
                }
                // Numeric fields are bound as long values with no null check, so they are never
                // NULL in the row.
                supportSQLiteStatement.bindLong(2, imageModel.uses);
                supportSQLiteStatement.bindLong(3, imageModel.width);
                supportSQLiteStatement.bindLong(4, imageModel.height);
                supportSQLiteStatement.bindLong(5, imageModel.tries);
                if (imageModel.cat_id == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, imageModel.cat_id);
                }
                if (imageModel.mp4 == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, imageModel.mp4);
                }
                if (imageModel.title == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, imageModel.title);
                }
                // Booleans are stored as 1 or 0; for example isFav true binds 1 to is_fav.
                supportSQLiteStatement.bindLong(9, imageModel.isFav ? 1 : 0);
                supportSQLiteStatement.bindLong(10, imageModel.image_type);
                supportSQLiteStatement.bindLong(11, imageModel.isNew ? 1 : 0);
                supportSQLiteStatement.bindLong(12, imageModel.isSeen ? 1 : 0);
                // The model's id fills the image_id column, the same column maxImageId and the
                // UPDATE statements match on.
                if (imageModel.id == null) {
                    supportSQLiteStatement.bindNull(13);
                } else {
                    supportSQLiteStatement.bindString(13, imageModel.id);
                }
                if (imageModel.bg == null) {
                    supportSQLiteStatement.bindNull(14);
                } else {
                    supportSQLiteStatement.bindString(14, imageModel.bg);
                }
                supportSQLiteStatement.bindLong(15, imageModel.feed_order);
                if (imageModel.tags == null) {
                    supportSQLiteStatement.bindNull(16);
                } else {
                    supportSQLiteStatement.bindString(16, imageModel.tags);
                }
            }

            @Override
            public final String createQuery() {
                // With OR IGNORE, inserting an image whose key already exists leaves the stored
                // row unchanged rather than updating it.
                return "INSERT OR IGNORE INTO `images`(`url`,`uses`,`width`,`height`,`tries`,`cat_id`,`mp4`,`title`,`is_fav`,`image_type`,`is_new`,`is_seen`,`image_id`,`bg`,`feed_order`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds ExtraCatModel fields to the extra_cats columns in createQuery order; the model's
        // id goes to cat_id at index 4.
        this.__insertionAdapterOfExtraCatModel = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement supportSQLiteStatement, Object entity) {
                ExtraCatModel extraCatModel = (ExtraCatModel) entity;
                if (extraCatModel.title == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, extraCatModel.title);
                }
                if (extraCatModel.link == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, extraCatModel.link);
                }
                supportSQLiteStatement.bindLong(3, extraCatModel.imageType);
                if (extraCatModel.id == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, extraCatModel.id);
                }
                if (extraCatModel.ps == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, extraCatModel.ps);
                }
                // is_fav becomes 1 or 0.
                supportSQLiteStatement.bindLong(6, extraCatModel.is_fav ? 1 : 0);
                if (extraCatModel.index_path == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, extraCatModel.index_path);
                }
                // newCount and images_count are bound without a null check and fill the last two
                // columns.
                supportSQLiteStatement.bindLong(8, extraCatModel.newCount);
                supportSQLiteStatement.bindLong(9, extraCatModel.images_count);
            }

            @Override
            public final String createQuery() {
                return "INSERT OR IGNORE INTO `extra_cats`(`title`,`link`,`imageType`,`cat_id`,`ps`,`is_fav`,`index_path`,`newCount`,`images_count`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds CatModel fields to the cats columns, where title, link and pos go to the
        // cat_title, cat_link and cat_pos columns.
        this.__insertionAdapterOfCatModel = new EntityInsertionAdapter(database) {
            @Override
            public final void bind(SupportSQLiteStatement supportSQLiteStatement, Object entity) {
                CatModel catModel = (CatModel) entity;
                if (catModel.title == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, catModel.title);
                }
                if (catModel.link == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, catModel.link);
                }
                supportSQLiteStatement.bindLong(3, catModel.pos);
                supportSQLiteStatement.bindLong(4, catModel.imageType);
                if (catModel.id == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, catModel.id);
                }
                // Visibility comes from the isVisible() method rather than a field and is stored
                // as 1 or 0.
                supportSQLiteStatement.bindLong(6, catModel.isVisible() ? 1 : 0);
                if (catModel.index_path == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, catModel.index_path);
                }
                supportSQLiteStatement.bindLong(8, catModel.newCount);
                supportSQLiteStatement.bindLong(9, catModel.images_count);
            }

            @Override
            public final String createQuery() {
                // OR IGNORE means a category whose key is already stored keeps its old title,
                // position and counts.
                return "INSERT OR IGNORE INTO `cats`(`cat_title`,`cat_link`,`cat_pos`,`imageType`,`cat_id`,`is_visible`,`index_path`,`new_count`,`images_count`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        // Deletes every row of a table in one statement; these have no WHERE clause and no bound
        // arguments.
        this.__preparedStmtOfClearImages = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM images";
            }
        };
        this.__preparedStmtOfClearExtraCats = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM extra_cats";
            }
        };
        this.__preparedStmtOfClearCats = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "DELETE FROM cats";
            }
        };
        // The two placeholders are filled in order: index 1 takes the new value and index 2 the
        // image_id to match.
        this.__preparedStmtOfUpdateImageSeen = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE images set is_seen=? where image_id=?";
            }
        };
        this.__preparedStmtOfUpdateImageNew = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE images set is_new=? where image_id=?";
            }
        };
        // Index 1 is the new count and index 2 the cat_id; a cat_id that matches no row changes
        // nothing.
        this.__preparedStmtOfUpdateCatNewCount = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE cats set new_count=? where cat_id=?";
            }
        };
        this.__preparedStmtOfUpdateCatImagesCount = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                return "UPDATE cats set images_count=? where cat_id=?";
            }
        };
    }

    @Override
    public final void insertImage(ImageModel imageModel) {
        // The insert runs in its own transaction; a throwing insert skips
        // setTransactionSuccessful, so endTransaction rolls it back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfImageModel.insert(imageModel);
            // Marking success before endTransaction is what makes endTransaction commit; leaving
            // this out rolls back the insert.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public final void insertExtraCat(ExtraCatModel extraCatModel) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfExtraCatModel.insert(extraCatModel);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public final void insertCat(CatModel catModel) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfCatModel.insert(catModel);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public final void clearExtraCats() {
        // The statement is acquired before the transaction opens and released only after the
        // transaction ends, so it is held for the whole delete.
        SupportSQLiteStatement statement = this.__preparedStmtOfClearExtraCats.acquire();
        this.__db.beginTransaction();
        try {
            // Removes every extra_cats row; on an already empty table it deletes nothing and still
            // commits.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Release runs in finally so the shared statement returns to reuse even when the
            // delete throws.
            this.__preparedStmtOfClearExtraCats.release(statement);
        }
    }

    @Override
    public final void clearCats() {
        SupportSQLiteStatement statement = this.__preparedStmtOfClearCats.acquire();
        this.__db.beginTransaction();
        try {
            // Removes every cats row inside the transaction; a failure rolls back so no rows are
            // lost.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearCats.release(statement);
        }
    }

    @Override
    public final Integer maxImageId() {
        // The 0 says the query has no bound arguments; the acquired query comes from a pool and
        // must be released.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT max(image_id) from images", 0);
        Cursor cursor = this.__db.query(query);
        try {
            // max() always yields one row, so moveToFirst succeeds even on an empty table.
            if (cursor.moveToFirst()) {
                // On an empty table max(image_id) is NULL, which isNull catches; for rows with
                // image_id 5 and 9 the result is 9.
                if (!cursor.isNull(0)) {
                    return Integer.valueOf(cursor.getInt(0));
                }
            }
            // Reached when max was NULL, so callers must handle a null result for an empty images
            // table.
            return null;
        } finally {
            // The cursor is closed and the query returned to its pool on every path, including the
            // early return.
            cursor.close();
            query.release();
        }
    }
}
