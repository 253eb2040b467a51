package com.pelridex.albums.db;

import android.database.Cursor;

import androidx.k.a.f;
import androidx.room.b_2;
import androidx.room.i;
import androidx.room.l;
import androidx.room.m;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;

/**
 * Each write runs in its own transaction. The statements are built once in the constructor.
 */
public final class ImageDaoImpl implements ImageDao {
    private final i __db;
    private final b_2 __insertionAdapterOfImageModel;
    private final b_2 __insertionAdapterOfExtraCatModel;
    private final b_2 __insertionAdapterOfCatModel;
    private final m __preparedStmtOfClearImages;
    private final m __preparedStmtOfClearExtraCats;
    private final m __preparedStmtOfClearCats;
    private final m __preparedStmtOfUpdateImageSeen;
    private final m __preparedStmtOfUpdateImageNew;
    private final m __preparedStmtOfUpdateCatNewCount;
    private final m __preparedStmtOfUpdateCatImagesCount;

    public ImageDaoImpl(i database) {
        this.__db = database;
        this.__insertionAdapterOfImageModel = new b_2(database) {
            @Override
            public final void a(f supportSQLiteStatement, Object entity) {
                // Bind indexes 1 to 16 follow the column list in the INSERT below. Adding a column
                // means changing both together.
                ImageModel imageModel = (ImageModel) entity;
                if (imageModel.url == null) {
                    // Null fields are bound as SQL NULL rather than passing null to the string
                    // binder.
                    supportSQLiteStatement.a(1);
                } else {
                    supportSQLiteStatement.a(1, imageModel.url);
                }
                supportSQLiteStatement.a(2, imageModel.uses);
                supportSQLiteStatement.a(3, imageModel.width);
                supportSQLiteStatement.a(4, imageModel.height);
                supportSQLiteStatement.a(5, imageModel.tries);
                if (imageModel.cat_id == null) {
                    supportSQLiteStatement.a(6);
                } else {
                    supportSQLiteStatement.a(6, imageModel.cat_id);
                }
                if (imageModel.mp4 == null) {
                    supportSQLiteStatement.a(7);
                } else {
                    supportSQLiteStatement.a(7, imageModel.mp4);
                }
                if (imageModel.title == null) {
                    supportSQLiteStatement.a(8);
                } else {
                    supportSQLiteStatement.a(8, imageModel.title);
                }
                // Booleans are stored as 1 or 0.
                supportSQLiteStatement.a(9, imageModel.isFav ? 1 : 0);
                supportSQLiteStatement.a(10, imageModel.image_type);
                supportSQLiteStatement.a(11, imageModel.isNew ? 1 : 0);
                supportSQLiteStatement.a(12, imageModel.isSeen ? 1 : 0);
                if (imageModel.id == null) {
                    supportSQLiteStatement.a(13);
                } else {
                    supportSQLiteStatement.a(13, imageModel.id);
                }
                if (imageModel.bg == null) {
                    supportSQLiteStatement.a(14);
                } else {
                    supportSQLiteStatement.a(14, imageModel.bg);
                }
                supportSQLiteStatement.a(15, imageModel.feed_order);
                if (imageModel.tags == null) {
                    supportSQLiteStatement.a(16);
                } else {
                    supportSQLiteStatement.a(16, imageModel.tags);
                }
            }

            @Override
            public final String a() {
                // INSERT OR IGNORE skips rows that clash with a key or constraint; an existing
                // image is not replaced.
                return "INSERT OR IGNORE INTO `images`(`url`,`uses`,`width`,`height`,`tries`,`cat_id`,`mp4`,`title`,`is_fav`,`image_type`,`is_new`,`is_seen`,`image_id`,`bg`,`feed_order`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__insertionAdapterOfExtraCatModel = new b_2(database) {
            @Override
            public final void a(f supportSQLiteStatement, Object entity) {
                ExtraCatModel extraCatModel = (ExtraCatModel) entity;
                if (extraCatModel.title == null) {
                    supportSQLiteStatement.a(1);
                } else {
                    supportSQLiteStatement.a(1, extraCatModel.title);
                }
                if (extraCatModel.link == null) {
                    supportSQLiteStatement.a(2);
                } else {
                    supportSQLiteStatement.a(2, extraCatModel.link);
                }
                supportSQLiteStatement.a(3, extraCatModel.imageType);
                if (extraCatModel.id == null) {
                    supportSQLiteStatement.a(4);
                } else {
                    supportSQLiteStatement.a(4, extraCatModel.id);
                }
                if (extraCatModel.ps == null) {
                    supportSQLiteStatement.a(5);
                } else {
                    supportSQLiteStatement.a(5, extraCatModel.ps);
                }
                supportSQLiteStatement.a(6, extraCatModel.is_fav ? 1 : 0);
                if (extraCatModel.index_path == null) {
                    supportSQLiteStatement.a(7);
                } else {
                    supportSQLiteStatement.a(7, extraCatModel.index_path);
                }
                supportSQLiteStatement.a(8, extraCatModel.newCount);
                supportSQLiteStatement.a(9, extraCatModel.images_count);
            }

            @Override
            public final String a() {
                // As with images, a duplicate cat_id is skipped and the first row is kept.
                return "INSERT OR IGNORE INTO `extra_cats`(`title`,`link`,`imageType`,`cat_id`,`ps`,`is_fav`,`index_path`,`newCount`,`images_count`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__insertionAdapterOfCatModel = new b_2(database) {
            @Override
            public final void a(f supportSQLiteStatement, Object entity) {
                CatModel catModel = (CatModel) entity;
                if (catModel.title == null) {
                    supportSQLiteStatement.a(1);
                } else {
                    supportSQLiteStatement.a(1, catModel.title);
                }
                if (catModel.link == null) {
                    supportSQLiteStatement.a(2);
                } else {
                    supportSQLiteStatement.a(2, catModel.link);
                }
                supportSQLiteStatement.a(3, catModel.pos);
                supportSQLiteStatement.a(4, catModel.imageType);
                if (catModel.id == null) {
                    supportSQLiteStatement.a(5);
                } else {
                    supportSQLiteStatement.a(5, catModel.id);
                }
                supportSQLiteStatement.a(6, catModel.isVisible() ? 1 : 0);
                if (catModel.index_path == null) {
                    supportSQLiteStatement.a(7);
                } else {
                    supportSQLiteStatement.a(7, catModel.index_path);
                }
                supportSQLiteStatement.a(8, catModel.newCount);
                supportSQLiteStatement.a(9, catModel.images_count);
            }

            @Override
            public final String a() {
                // Columns here use the cat_ prefix, unlike extra_cats.
                return "INSERT OR IGNORE INTO `cats`(`cat_title`,`cat_link`,`cat_pos`,`imageType`,`cat_id`,`is_visible`,`index_path`,`new_count`,`images_count`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__preparedStmtOfClearImages = new m(database) {
            @Override
            public final String a() {
                return "DELETE FROM images";
            }
        };
        this.__preparedStmtOfClearExtraCats = new m(database) {
            @Override
            public final String a() {
                return "DELETE FROM extra_cats";
            }
        };
        this.__preparedStmtOfClearCats = new m(database) {
            @Override
            public final String a() {
                return "DELETE FROM cats";
            }
        };
        // These prepared statements have no public method in ImageDao.
        this.__preparedStmtOfUpdateImageSeen = new m(database) {
            @Override
            public final String a() {
                return "UPDATE images set is_seen=? where image_id=?";
            }
        };
        this.__preparedStmtOfUpdateImageNew = new m(database) {
            @Override
            public final String a() {
                return "UPDATE images set is_new=? where image_id=?";
            }
        };
        this.__preparedStmtOfUpdateCatNewCount = new m(database) {
            @Override
            public final String a() {
                return "UPDATE cats set new_count=? where cat_id=?";
            }
        };
        this.__preparedStmtOfUpdateCatImagesCount = new m(database) {
            @Override
            public final String a() {
                return "UPDATE cats set images_count=? where cat_id=?";
            }
        };
    }

    @Override
    public final void insertImage(ImageModel imageModel) {
        // Begin, mark successful, end: if the insert throws, the end call rolls the transaction
        // back.
        this.__db.d();
        try {
            this.__insertionAdapterOfImageModel.a(imageModel);
            this.__db.f();
        } finally {
            this.__db.e();
        }
    }

    @Override
    public final void insertExtraCat(ExtraCatModel extraCatModel) {
        this.__db.d();
        try {
            this.__insertionAdapterOfExtraCatModel.a(extraCatModel);
            this.__db.f();
        } finally {
            this.__db.e();
        }
    }

    @Override
    public final void insertCat(CatModel catModel) {
        this.__db.d();
        try {
            this.__insertionAdapterOfCatModel.a(catModel);
            this.__db.f();
        } finally {
            this.__db.e();
        }
    }

    @Override
    public final void clearExtraCats() {
        // The statement is borrowed from the shared one and returned in finally so it can be
        // reused even if the delete fails.
        f acquire = this.__preparedStmtOfClearExtraCats.b();
        this.__db.d();
        try {
            acquire.a();
            this.__db.f();
        } finally {
            this.__db.e();
            this.__preparedStmtOfClearExtraCats.a(acquire);
        }
    }

    @Override
    public final void clearCats() {
        f acquire = this.__preparedStmtOfClearCats.b();
        this.__db.d();
        try {
            acquire.a();
            this.__db.f();
        } finally {
            this.__db.e();
            this.__preparedStmtOfClearCats.a(acquire);
        }
    }

    @Override
    public final Integer maxImageId() {
        Integer num;
        l query = l.a("SELECT max(image_id) from images", 0);
        Cursor cursor = this.__db.a(query);
        try {
            if (cursor.moveToFirst()) {
                // max() on an empty table returns one NULL row, which is reported as null.
                if (!cursor.isNull(0)) {
                    num = Integer.valueOf(cursor.getInt(0));
                    return num;
                }
            }
            num = null;
            return num;
        } finally {
            cursor.close();
            // Releases the query's bound arguments after the cursor is closed.
            query.a();
        }
    }
}
