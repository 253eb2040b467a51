/*
 * Stores and queries the album catalogue in SQLite. Image links live in LINKS, categories in CATS
 * and extra entries in EXTRA_CAT; link reads go through VLINKS, while link writes go to LINKS
 * directly. Each method that touches the database opens its own AlbumsDbHelper, does its work and
 * closes it, and swallows or logs exceptions, so a failure gives the caller an empty list, zero,
 * null or a silent no-op. Link rows carry IS_NEW, IS_SEEN, IS_FAV and USES values. The insert
 * methods set them, refreshNewCounts and markSeen rewrite them, and the page queries read them
 * back through cursorToImage, which builds each ImageModel.
 */
package com.pelridex.albums.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelridex.albums.AppFlags;
import com.pelridex.albums.R;
import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.TopicModel;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class AlbumStore {

    /**
     * Context used by every method that takes no Context argument. fillImageCounts, markSeen and
     * the link helpers also use it even when their caller was given a Context, so it must be
     * assigned before any of them runs.
     */
    public static Context appContext;

    /**
     * Returns the largest ID in VLINKS, or 0 when anything throws. MAX gives a single row, and the
     * loop keeps the value of the last row it visits.
     */
    public static int getMaxLinkId(Context context) {
        int id = 0;
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String selectQuery = "SELECT  MAX(ID) FROM [VLINKS]";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
        }
        return id;
    }

    /**
     * Replaces the whole LINKS table with the given links and returns how many inserts produced a
     * positive row id. An empty list returns 0 before the database is opened, so the existing rows
     * survive. The delete and all the inserts share one transaction and commit together once
     * setTransactionSuccessful is reached. An insert that throws stops the loop, but the rows
     * inserted before it are still committed. Every row gets IS_NEW "0", so a full replacement
     * never marks links as new.
     */
    public static int replaceLinks(List<ImageModel> links, Context context) {
        int newFeedsCount = 0;
        String table = "LINKS";
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            if (links.isEmpty()) {
                return 0;
            }

            dbHelper = new AlbumsDbHelper(context);
            db = dbHelper.getWritableDatabase();

            try {
                // SQLite cannot run VACUUM inside a transaction, so it is issued before
                // beginTransaction and again after endTransaction. Each VACUUM has its own try, so
                // a failure there does not abort the replace.
                db.execSQL("VACUUM");
            } catch (Exception ex) {
            }
            db.beginTransaction();

            db.delete(table, null, null);

            // nextInt(count + 1) gives a uniform value from 0 to count inclusive. With CACHE_LIMIT
            // 0, for example, USES falls in 0..1600. A fresh Random is created for each link.
            final int count = 1600 + AppFlags.CACHE_LIMIT;
            for (ImageModel link : links) {
                Random rand = new Random();
                int uses = rand.nextInt((count - 0) + 1) + 0;
                ContentValues cv1 = new ContentValues();

                cv1.put("URL", link.url);
                cv1.put("CATS_ID", link.cat_id);
                cv1.put("W", String.valueOf(link.width));
                cv1.put("IS_NEW", "0");
                cv1.put("H", String.valueOf(link.height));
                cv1.put("IMAGE_TYPE", link.image_type);
                cv1.put("BG", link.bg);
                cv1.put("TAGS", link.tags);

                cv1.put("ID", link.id);
                cv1.put("FEED_ORDER", link.feed_order);
                cv1.put("IMAGE_TITLE", link.title);
                cv1.put("USES", uses);
                long feedID = 0;
                try {
                    feedID = db.insert(table, null, cv1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                // SQLiteDatabase.insert reports failure by returning -1 rather than by throwing,
                // so only rows with a positive id are counted.
                if (feedID > 0) {
                    newFeedsCount += 1;
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            try {
                db.execSQL("VACUUM");
            } catch (Exception ex) {
            }

            dbHelper.close();
            if (db.isOpen())
                db.close();

            AppLogger.log("-----------Adding " + table, newFeedsCount);

        } catch (Exception ex) {
        }

        return newFeedsCount;
    }

    /**
     * Adds links without clearing the table and marks only this batch as new. It first sets IS_NEW
     * to "0" on every LINKS and CATS row. It then inserts each link with IS_NEW "1" and adds one
     * to the is_new counter of its category. Unlike replaceLinks it uses no transaction, so each
     * statement commits on its own. Returns the number of inserts that gave a positive row id.
     */
    public static int insertNewLinks(List<ImageModel> links, Context context) {
        String table = "LINKS";
        int newFeedsCount = 0;
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {


            if (links.isEmpty()) {
                return 0;
            }

            dbHelper = new AlbumsDbHelper(context);
            db = dbHelper.getWritableDatabase();

            try {
                db.execSQL("VACUUM");
            } catch (Exception ex) {
            }


            // This reset must come before the loop. The category counters below then start from
            // zero, so after the call each one reflects only this batch.
            ContentValues cv = new ContentValues();
            cv.put("IS_NEW", "0");
            db.update("LINKS", cv, null, null);
            db.update("CATS", cv, null, null);

            // Same range rule as in replaceLinks, but with a base of 500, so USES is drawn from
            // 0..500 + CACHE_LIMIT.
            final int count = 500 + AppFlags.CACHE_LIMIT;
            for (ImageModel link : links) {
                Random rand = new Random();
                int uses = rand.nextInt((count - 0) + 1) + 0;
                ContentValues cv1 = new ContentValues();

                cv1.put("URL", link.url);
                cv1.put("CATS_ID", link.cat_id);
                cv1.put("W", String.valueOf(link.width));
                cv1.put("IS_NEW", "1");
                cv1.put("H", String.valueOf(link.height));
                cv1.put("IMAGE_TYPE", link.image_type);
                cv1.put("BG", link.bg);
                cv1.put("TAGS", link.tags);

                cv1.put("ID", link.id);
                cv1.put("FEED_ORDER", link.feed_order);
                cv1.put("USES", uses);
                cv1.put("IMAGE_TITLE", link.title);
                long feedID = 0;
                String catID = link.cat_id;

                try {
                    feedID = db.insert(table, null, cv1);
                    if (feedID > 0)
                        newFeedsCount += 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                // Runs after every insert attempt that did not throw, whether or not a row id came
                // back. For example, three links with cat_id "7" leave CATS row 7 with is_new 3.
                db.execSQL("update CATS set is_new=is_new+1 where id=? ", new String[]{catID});

            }
            try {
                db.execSQL("VACUUM");
            } catch (Exception ex) {
            }
            dbHelper.close();
            if (db.isOpen())
                db.close();

            AppLogger.log("-----------Adding " + table, newFeedsCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.log("Error", ex);
        }

        return newFeedsCount;
    }

    /**
     * Recomputes the new markers for each category returned by loadCats. It reads the five newest
     * links by ID, stores their count (0 to 5) as that category's IS_NEW, and sets IS_NEW "1" on
     * those links. No link is cleared here, so links that were already flagged stay flagged.
     * Categories left out by fillImageCounts inside loadCats are skipped.
     */
    public static void refreshNewCounts(Context context) {
        try {

            AlbumsDbHelper dbHelper = new AlbumsDbHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // loadCats and loadLinksForCat open their own helpers, while this db stays open for
            // the updates below.
            List<CatModel> cats = loadCats(context);
            for (CatModel cat : cats) {
                // The limit is bound as the string "5". A category with only 2 links gets IS_NEW
                // "2".
                List<ImageModel> links = loadLinksForCat(context, cat.id, "5");

                ContentValues cv = new ContentValues();
                cv.put("IS_NEW", Integer.toString(links.size()));
                db.update("CATS", cv, "ID=?", new String[]{cat.id});

                for (ImageModel model : links) {
                    ContentValues newValue = new ContentValues();
                    newValue.put("IS_NEW", "1");
                    db.update("LINKS", newValue, "ID=?", new String[]{model.id});
                }
            }


            dbHelper.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads up to limit links of one category, newest ID first, by column position rather than by
     * name. It therefore depends on the VLINKS column order: 0 id, 1 url, 2 cat_id, 3 isFav, 5
     * isNew, 6 cat_title, 7 tags, 9 bg. It does not use cursorToImage, so urls are neither
     * resolved nor rewritten. An exception outside the per-column try blocks ends the loop, and
     * the models read so far are returned.
     */
    private static List<ImageModel> loadLinksForCat(Context context, String catId, String limit) {
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");
            sb.append(" WHERE  ");
            sb.append(" CATS_ID = ?");
            sb.append("  ORDER BY ID DESC ");
            sb.append(" limit  ?");

            Cursor cursor = db.rawQuery(sb.toString(), new String[]{catId, limit});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ImageModel model = new ImageModel();
                    model.id = (cursor.getString(0));
                    model.url = (cursor.getString(1));
                    model.cat_id = (cursor.getString(2));
                    // A null in column 3 throws here. This read has no inner try, so the exception
                    // ends the whole read.
                    model.isFav = cursor.getString(3).equals("1");
                    // Every model from this path gets image type 1, whatever the row holds.
                    model.image_type = 1;

                    try {
                        model.bg = (cursor.getString(9));
                    } catch (Exception ex) {
                    }

                    try {
                        model.isNew = cursor.getString(5).equals("1");
                    } catch (Exception ex) {
                    }
                    try {
                        model.cat_title = (cursor.getString(6));
                    } catch (Exception ex) {
                    }
                    try {
                        model.tags = (cursor.getString(7));
                    } catch (Exception ex) {
                    }
                    list.add(model);
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Draws up to limit visible, unseen links across all categories in random order, using image
     * type 6, and returns all of them. For example, with limit "30" and enough matches, 30 come
     * back but 20 keep IS_SEEN 0 and can appear in a later draw. markSeen runs after the finally
     * block has closed the database, and it also runs when the query failed and the list is empty.
     */
    public static List<ImageModel> getRandomUnseenImages(String limit) {
        List<ImageModel> list = new ArrayList<ImageModel>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new AlbumsDbHelper(appContext);
            db = dbHelper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");

            sb.append(" WHERE");
            sb.append(" IS_VISIBLE = 1");
            sb.append(" AND IS_SEEN=0 ");

            sb.append(" ORDER BY RANDOM() ");
            sb.append("  limit  ?");

            Cursor cursor = db.rawQuery(sb.toString(), new String[]{limit});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 6));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
        } finally {
            try {
                if (dbHelper != null)
                    dbHelper.close();
                if (db != null)
                    db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // only the first ten returned images are marked as seen
        List<ImageModel> newList = new ArrayList<>();
        for (ImageModel model : list) {
            newList.add(model);
            if (newList.size() == 10)
                break;
        }

        markSeen(newList);
        return list;
    }

    /**
     * Sets IS_SEEN "1" on each listed link by ID inside one transaction, so the updates commit
     * together. An empty list commits an empty transaction. Failures are swallowed, and the links
     * then stay unseen.
     */
    private static void markSeen(List<ImageModel> list) {
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("IS_SEEN", "1");
            for (ImageModel imageModel : list) {
                sqLiteDatabase.update("LINKS", values, "ID=?", new String[]{imageModel.id});
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();

            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears IS_SEEN on every LINKS row, so getRandomUnseenImages and the random page mode can
     * return any link again.
     */
    public static void resetSeen() {
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("IS_SEEN", 0);
            sqLiteDatabase.update("LINKS", values, null, null);
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns up to 200 of the newest links whose IS_NEW is 1, built with image type 5. The flags
     * come from insertNewLinks or refreshNewCounts.
     */
    public static List<ImageModel> getNewImages() {
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");

            sb.append(" WHERE IS_NEW = 1 ");

            sb.append(" ORDER BY id desc limit 200 ");

            Cursor cursor = db.rawQuery(sb.toString(), null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 5));
                } while (cursor.moveToNext());
            }

            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        }

        return list;
    }

    /**
     * Stores the flag as text, e.g. 1 becomes "1". cursorToImage treats only the string "1" as a
     * favourite.
     */
    public static void setFavorite(String id, int isFav) {
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("IS_FAV", Integer.toString(isFav));

            sqLiteDatabase.update("LINKS", values, "ID=?", new String[]{id});
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the link's USES by one in the direction of its favourite flag: a favourite with uses
     * 10 becomes 11, and a non-favourite with 10 becomes 9. The new value is then written to
     * LINKS. The passed model is changed before the write, so it keeps the new value even if the
     * update fails.
     */
    public static void updateUses(ImageModel link) {
        try {
            if (link.isFav)
                link.uses += 1;
            else
                link.uses -= 1;


            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();


            ContentValues values = new ContentValues();
            values.put("USES", link.uses);

            sqLiteDatabase.update("LINKS", values, "ID=?", new String[]{link.id});
            try {
                dbHelper.close();
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets IS_VISIBLE on CATS rows in one transaction. The show list is applied first and the hide
     * list second, so an id present in both ends up hidden. Ids with no row update nothing. VACUUM
     * follows the transaction because it cannot run inside one.
     */
    public static void updateCatVisibility(List<String> show, List<String> hide) {
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            for (String id : show) {
                ContentValues values = new ContentValues();
                values.put("IS_VISIBLE", 1);
                sqLiteDatabase.update("CATS", values, "ID=?", new String[]{id});
            }
            for (String id : hide) {
                ContentValues values = new ContentValues();
                values.put("IS_VISIBLE", 0);
                sqLiteDatabase.update("CATS", values, "ID=?", new String[]{id});
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();

            try {
                sqLiteDatabase.execSQL("VACUUM");
            } catch (Exception e) {
            }
            dbHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one TopicModel per CATS row: the id from column 0, the title from column 1 and
     * selected from IS_VISIBLE. saveCats depends on this shape, since it casts every item back to
     * TopicModel to recover the visibility.
     */
    public static List<RecyclerItem> getTopics() {
        List<RecyclerItem> list = new ArrayList<>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new AlbumsDbHelper(appContext);
            db = dbHelper.getWritableDatabase();

            String selectQuery = "SELECT  * FROM [CATS] ";
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    TopicModel model = new TopicModel();
                    model.topic_id = cursor.getString(0);
                    model.selected = (cursor.getInt(cursor.getColumnIndex("IS_VISIBLE")) == 1);
                    model.topic_text = cursor.getString(1);
                    // The LINK value read here is overwritten on the next line by an address built
                    // from the topic id, so the stored link never reaches the model.
                    model.topic_image = cursor.getString(cursor.getColumnIndex("LINK"));
                    model.topic_image = "http://cdn.example/ar_new/cats/c" + model.topic_id + ".jpg";
                    list.add(model);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        } finally {
            try {
                if (dbHelper != null)
                    dbHelper.close();
                if (db != null)
                    db.close();
            } catch (Exception ex) {
            }
        }
        return list;
    }

    /**
     * Same row mapping as getCats, but opens the database with the given context. The result still
     * passes through fillImageCounts, which uses appContext.
     */
    private static List<CatModel> loadCats(Context context) {
        List<CatModel> list = new ArrayList<CatModel>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(context);
            db = dbHelper.getWritableDatabase();

            String selectQuery = "SELECT  * FROM [CATS] ";
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CatModel model = new CatModel();

                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    model.link = model.getLink();

                    // POS and IS_VISIBLE are read by name. The id, title, IS_NEW and INDEX_PATH
                    // are read by positions 0, 1, 2 and 4.
                    model.pos = cursor.getInt(cursor.getColumnIndex("POS"));
                    model.setVisible(cursor.getInt(cursor.getColumnIndex("IS_VISIBLE")) == 1);
                    // parseInt throws on a null or non-numeric IS_NEW. The outer catch logs it,
                    // and the categories read before that row still go on to fillImageCounts.
                    model.newCount = Integer.parseInt(cursor.getString(2));//IS_NEW coloumn

                    model.index_path = (cursor.getString(4));
                    list.add(model);
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        }

        // Only categories that get a count row come back. If fillImageCounts throws before its
        // loop, the result is empty even when rows were read.
        return fillImageCounts(list);
    }

    /**
     * Reads every CATS row in table order and sets its link from model.getLink(), its position,
     * visibility, new count and index path. images_count is then filled from VLINKS by
     * fillImageCounts.
     */
    public static List<CatModel> getCats() {
        List<CatModel> list = new ArrayList<CatModel>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(appContext);
            db = dbHelper.getWritableDatabase();

            String selectQuery = "SELECT  * FROM [CATS] ";
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CatModel model = new CatModel();
                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    model.link = model.getLink();
                    model.pos = cursor.getInt(cursor.getColumnIndex("POS"));
                    model.setVisible(cursor.getInt(cursor.getColumnIndex("IS_VISIBLE")) == 1);
                    model.newCount = Integer.parseInt(cursor.getString(2));//IS_NEW coloumn
                    model.index_path = (cursor.getString(4));
                    list.add(model);
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        }

        return fillImageCounts(list);
    }

    /**
     * Like getCats, but ordered by POS. Each category gets up to three random image urls as
     * previews, and categories without links are dropped. Each category triggers its own
     * getRandomLinks query on a separate helper while this cursor stays open.
     */
    public static List<CatModel> getCatsWithImages() {
        List<CatModel> list = new ArrayList<>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(appContext);
            db = dbHelper.getWritableDatabase();

            String selectQuery = "SELECT  * FROM [CATS] ORDER BY POS";
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CatModel model = new CatModel();
                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    // The LINK column is read and then overwritten by getLink() on the next line.
                    model.link = cursor.getString(cursor.getColumnIndex("LINK"));
                    model.link = model.getLink();

                    model.pos = cursor.getInt(cursor.getColumnIndex("POS"));
                    model.newCount = Integer.parseInt(cursor.getString(2));//IS_NEW coloumn
                    model.index_path = (cursor.getString(4));
                    model.imageType = 1;
                    model.setVisible(cursor.getInt(cursor.getColumnIndex("IS_VISIBLE")) == 1);
                    List<ImageModel> links = getRandomLinks(model.id, "3");
                    for (ImageModel link : links) {
                        model.images.add(link.url);
                    }
                    list.add(model);
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        }
        // In this method images_count is set only by fillImageCounts, so the filter below must
        // come after this call.
        list = fillImageCounts(list);
        // only return cats with images
        List<CatModel> listWithImages = new ArrayList<>();
        for (CatModel model : list) {
            if (model.images_count > 0)
                listWithImages.add(model);
        }
        return listWithImages;
    }

    /**
     * Lists categories from the SQL text of the fav_cat resource. Column 4 of that query's result
     * is taken as images_count. Each entry gets up to three of the newest favourite urls as
     * previews, image type 2 and newCount 0. Unlike the other category readers, it does not go
     * through fillImageCounts.
     */
    public static List<CatModel> getFavoriteCats(Context context) {
        List<CatModel> list = new ArrayList<>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(context);
            db = dbHelper.getWritableDatabase();

            String selectQuery = context.getString(R.string.fav_cat);
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CatModel model = new CatModel();
                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    model.link = cursor.getString(cursor.getColumnIndex("LINK"));
                    model.newCount = 0;//IS_NEW coloumn

                    model.images_count = cursor.getInt(4);
                    model.imageType = 2;
                    List<ImageModel> links = getFavoriteLinksPage(model.id, "0", "3");
                    for (ImageModel link : links) {
                        model.images.add(link.url);
                    }

                    list.add(model);
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.log(ex.getMessage());
        }

        return list;
    }

    /**
     * Returns null when the id matches no row or when anything fails. The query text comes from
     * the fav_cat_by_id resource, with the id bound to its parameter.
     */
    public static CatModel getCatById(Context context, String id) {
        CatModel model = null;
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(context);
            db = dbHelper.getWritableDatabase();
            // Integer.valueOf rejects a non-numeric id with NumberFormatException, which the outer
            // catch turns into a null result. A numeric id is formatted into the template and is
            // also bound as the query parameter.
            String query = String.format(Locale.ENGLISH, context.getString(R.string.fav_cat_by_id), Integer.valueOf(id));
            cursor = db.rawQuery(query, new String[]{id});
            // looping through all rows, the last one wins
            if (cursor.moveToFirst()) {
                do {
                    model = new CatModel();
                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    model.link = cursor.getString(cursor.getColumnIndex("LINK"));
                    model.newCount = 0;//IS_NEW coloumn

                    // Column 4 is taken as images_count, as in getFavoriteCats.
                    model.images_count = cursor.getInt(4);
                    model.imageType = 2;
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.log(ex.getMessage());
        }

        return model;
    }

    /**
     * Returns a new list of each input category whose count query yields a row, with images_count
     * set to its number of VLINKS rows. COUNT without GROUP BY always yields one row, so normally
     * every category is kept, including those with zero links. If opening the database or a query
     * throws, the categories processed so far are returned.
     */
    private static List<CatModel> fillImageCounts(List<CatModel> list) {
        List<CatModel> listCatModel = new ArrayList<CatModel>();
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = null;
            for (CatModel catModel : list) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT  count(ID) FROM [VLINKS] ");
                sb.append(" WHERE CATS_ID = ?");
                cursor = db.rawQuery(sb.toString(), new String[]{catModel.id});
                if (cursor.moveToFirst()) {
                    catModel.images_count = (cursor.getInt(0));
                    listCatModel.add(catModel);
                }
                try {
                    cursor.close();
                } catch (Exception ex) {
                }

            }

            dbHelper.close();
        } catch (Exception ex) {
        }
        return listCatModel;
    }

    /**
     * Replaces all CATS rows with the given list inside one transaction, then re-applies the
     * visibility chosen before. getTopics has to run before the delete, because afterwards the old
     * IS_VISIBLE values are gone. Inserted rows carry only ID, TITLE, INDEX_PATH, LINK and POS, so
     * IS_VISIBLE and IS_NEW start at the table's column defaults. An insert that throws is logged
     * and skipped, and the transaction is still committed.
     */
    public static void saveCats(List<CatModel> list) {
        List<RecyclerItem> visible = getTopics();
        AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            String tbl_name = "CATS";
            db.delete(tbl_name, null, null);
            for (CatModel cat : list) {
                ContentValues cv = new ContentValues();
                cv.put("ID", cat.id);
                cv.put("TITLE", cat.title);
                cv.put("INDEX_PATH", cat.index_path);
                cv.put("LINK", cat.link);
                cv.put("POS", cat.pos);
                long feedID = 0;
                try {
                    feedID = db.insert(tbl_name, null, cv);
                    AppLogger.log("New Cat Added " + cat.title, feedID);
                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage());
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        } finally {
            dbHelper.close();
        }

        // restore the visibility the user had chosen before the cats were replaced
        if (!visible.isEmpty()) {
            try {
                List<String> show = new ArrayList<>();
                List<String> hide = new ArrayList<>();
                for (RecyclerItem item : visible) {
                    TopicModel cat = (TopicModel) item;
                    if (cat.selected)
                        show.add(cat.topic_id);
                }
                // Previously selected ids that are absent from the new list match no row and are
                // ignored.
                updateCatVisibility(show, hide);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads every EXTRA_CAT row by position: 0 id, 1 title, 2 ps, 3 link.
     */
    public static List<ExtraCatModel> getExtraCats() {
        List<ExtraCatModel> list = new ArrayList<ExtraCatModel>();
        AlbumsDbHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            dbHelper = new AlbumsDbHelper(appContext);
            db = dbHelper.getWritableDatabase();

            String selectQuery = "SELECT  * FROM [EXTRA_CAT]";
            cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ExtraCatModel model = new ExtraCatModel();

                    model.id = cursor.getString(0);
                    model.title = cursor.getString(1);
                    model.ps = cursor.getString(2);
                    model.link = cursor.getString(3);

                    list.add(model);
                } while (cursor.moveToNext());
            }

            try {
                cursor.close();
                dbHelper.close();
                db.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        }

        return list;
    }

    /**
     * Replaces all EXTRA_CAT rows in one transaction, writing the four columns that getExtraCats
     * reads back. It uses the given context rather than appContext.
     */
    public static void saveExtraCats(List<ExtraCatModel> list, Context context) {
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            db.delete("EXTRA_CAT", null, null);
            for (ExtraCatModel cat : list) {
                ContentValues cv = new ContentValues();
                cv.put("ID", cat.id);
                cv.put("TITLE", cat.title);
                cv.put("PS", cat.ps);
                cv.put("LINK", cat.link);
                try {
                    db.insert("EXTRA_CAT", null, cv);
                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage());
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();
            AppLogger.log("addExtraCat", "Done");
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage());
        }
    }

    /**
     * Takes cat_id minus one as a number and replaces every occurrence of that number followed by
     * "_". With cat_id "5" the number is 4, so each "4_" becomes "_" when the url contains
     * "staticflickr", and "-" otherwise. The match is plain text, so "14_" also becomes "1_". A
     * non-numeric cat_id or a null url is caught, and the model is returned unchanged.
     */
    private static ImageModel fixThumbUrl(ImageModel model) {
        try {
            int cat_number = Integer.parseInt(model.cat_id)-1;
            if (model.url.contains("staticflickr")) {
                model.url = model.url.replace(Integer.toString(cat_number) + "_", "_");
            } else {
                model.url = model.url.replace(Integer.toString(cat_number) + "_", "-");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }

    /**
     * Maps the current row by column name, so it works with any SELECT that includes these
     * columns. ID, URL, CATS_ID and IS_FAV are read without a guard, so a null IS_FAV throws into
     * the calling query's catch, which ends that read. Every other field sits in its own try, so a
     * failure there leaves only that field unset.
     */
    private static ImageModel cursorToImage(Cursor cursor, int images_type) {
        ImageModel model = new ImageModel();
        model.id = (cursor.getString(cursor.getColumnIndex("ID")));

        model.url = (cursor.getString(cursor.getColumnIndex("URL")));
        model.cat_id = (cursor.getString(cursor.getColumnIndex("CATS_ID")));
        model.isFav = cursor.getString(cursor.getColumnIndex("IS_FAV")).equals("1");
        model.image_type = images_type;
        try {
            model.bg = (cursor.getString(cursor.getColumnIndex("BG")));
            // Stored colours may lack the leading '#': "ff0000" becomes "#ff0000", while "#ff0000"
            // is kept as it is.
            if (!model.bg.startsWith("#"))
                model.bg = "#" + model.bg;
        } catch (Exception ex) {
        }

        try {
            model.isNew = cursor.getString(cursor.getColumnIndex("IS_NEW")).equals("1");
        } catch (Exception ex) {
        }
        try {
            // Both titles share one try, so a failure on TITLE also leaves IMAGE_TITLE unset.
            model.cat_title = (cursor.getString(cursor.getColumnIndex("TITLE")));
            model.title = (cursor.getString(cursor.getColumnIndex("IMAGE_TITLE")));
        } catch (Exception ex) {
        }
        try {
            model.tags = (cursor.getString(cursor.getColumnIndex("TAGS")));
        } catch (Exception ex) {
        }

        try {
            // getColumnIndexOrThrow makes a missing USES column throw here. The catch then leaves
            // uses unchanged.
            model.uses = (cursor.getInt(cursor.getColumnIndexOrThrow("USES")));
        } catch (Exception ex) {
        }

        try {
            // The insert methods store H and W as text, and they are parsed back here. Height is
            // parsed first, so a bad H also skips W.
            model.height = Integer.parseInt(cursor.getString(cursor.getColumnIndex("H")));
            model.width = Integer.parseInt(cursor.getString(cursor.getColumnIndex("W")));
        } catch (Exception ex) {
        }

        // extra3 keeps the url as stored, and url takes the AppPrefs.resolveUrl form. fixThumbUrl
        // then applies its replacement to that resolved form.
        model.extra3 = model.url;
        model.url = AppPrefs.resolveUrl(model.extra3);

        return fixThumbUrl(model);
    }

    /**
     * Returns every link of one category, newest ID first, with image type 1 and no limit. On
     * failure, the rows read so far are returned.
     */
    public static List<ImageModel> getCatLinks(String cat_id) {
        AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");
            sb.append(" WHERE CATS_ID = ?");
            sb.append("   ORDER BY id desc   ");

            Cursor cursor = db.rawQuery(sb.toString(), new String[]{cat_id});

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 1));
                } while (cursor.moveToNext());
            }

            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        } finally {
            dbHelper.close();
        }
        return list;
    }

    /**
     * Pages are keyed on id. lastID "0" gives the first page, and any other value gives the rows
     * with a smaller id. When random mode is on, the call is handed to getUnseenLinksPage.
     */
    public static List<ImageModel> getLinksPage(String cat_id, String lastID, String limit) {
        // The preference is read on every call. getUnseenLinksPage may switch it off, after which
        // calls take the id-ordered path below.
        if (AppPrefs.getBoolean("SHOW_IMAGES_RANDOMLY", false)) {
            return getUnseenLinksPage(cat_id, lastID, limit);
        }
        AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");
            sb.append(" WHERE CATS_ID = ?");
            sb.append("   ORDER BY id desc");
            sb.append(" limit  ?");
            String[] args = new String[]{cat_id, limit};

            // page after the given id
            if (!lastID.equals("0")) {
                sb = new StringBuilder();
                sb.append("SELECT  * FROM [VLINKS] ");
                sb.append(" WHERE CATS_ID = ?");
                sb.append(" and id < ?");
                sb.append("  ORDER BY id desc");
                sb.append(" limit  ?");
                args = new String[]{cat_id, lastID, limit};
            }
            Cursor cursor = db.rawQuery(sb.toString(), args);

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        } finally {
            dbHelper.close();
        }
        return list;
    }

    /**
     * Returns unseen links of the category, newest first, and ignores lastID. Its first ten
     * results are then marked seen.
     */
    private static List<ImageModel> getUnseenLinksPage(String cat_id, String lastID, String limit) {
        AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");

            sb.append(" WHERE CATS_ID = ?");
            sb.append(" AND IS_SEEN=0 ");

            sb.append(" ORDER BY id desc");
            sb.append(" limit  ?");
            Cursor cursor = db.rawQuery(sb.toString(), new String[]{cat_id, limit});

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        } finally {
            dbHelper.close();
        }

        // everything in this cat was seen: turn random mode off and start over
        if (list.size() == 0) {
            // The flag is cleared before getLinksPage is called, so that call takes the id-ordered
            // path instead of coming back here. The IS_SEEN reset below touches only this
            // category.
            AppPrefs.putBoolean("SHOW_IMAGES_RANDOMLY", false);
            try {
                AlbumsDbHelper dbHelper2 = new AlbumsDbHelper(appContext);
                SQLiteDatabase sqLiteDatabase = dbHelper2.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("IS_SEEN", 0);
                sqLiteDatabase.update("LINKS", values, "CATS_ID = ?", new String[]{cat_id});

                sqLiteDatabase.close();
            } catch (Exception e) {
            }
            // lastID is passed through, so when it is not "0" the fallback returns the page after
            // it rather than the first page.
            list = getLinksPage(cat_id, lastID, limit);
        }

        // With limit "20" and 20 unseen rows, rows 11 to 20 keep IS_SEEN 0 and can be returned
        // again by the next call.
        List<ImageModel> newList = new ArrayList<>();
        for (ImageModel model : list) {
            newList.add(model);
            if (newList.size() == 10)
                break;
        }

        markSeen(newList);

        return list;
    }

    /**
     * Returns up to limit links of one category in random order, with image type 1.
     * getCatsWithImages uses them as preview urls.
     */
    private static List<ImageModel> getRandomLinks(String cat_id, String limit) {
        AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");
            sb.append(" WHERE CATS_ID = ?");
            sb.append("   ORDER BY RANDOM()");
            sb.append(" limit  ?");
            Cursor cursor = db.rawQuery(sb.toString(), new String[]{cat_id, limit});

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 1));
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        } finally {
            dbHelper.close();
        }
        return list;
    }

    /**
     * Returns a keyset page of favourite links in one category, newest first, with image type 2.
     * It follows getLinksPage's lastID rule: "0" gives the first page, and any other value gives
     * the ids below it. Unlike getLinksPage it has no random mode.
     */
    public static List<ImageModel> getFavoriteLinksPage(String cat_id, String lastID, String limit) {
        List<ImageModel> list = new ArrayList<ImageModel>();
        try {
            AlbumsDbHelper dbHelper = new AlbumsDbHelper(appContext);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT  * FROM [VLINKS] ");
            sb.append(" WHERE IS_FAV=1 AND CATS_ID = ?");
            sb.append("   ORDER BY id desc");
            sb.append(" limit  ?");
            String[] args = new String[]{cat_id, limit};

            if (!lastID.equals("0")) {
                sb = new StringBuilder();
                sb.append("SELECT  * FROM [VLINKS] ");
                sb.append(" WHERE IS_FAV=1 AND CATS_ID = ?");
                sb.append(" and id < ?");
                sb.append("   ORDER BY id desc");
                sb.append(" limit  ?");
                args = new String[]{cat_id, lastID, limit};
            }

            Cursor cursor = db.rawQuery(sb.toString(), args);

            if (cursor.moveToFirst()) {
                do {
                    list.add(cursorToImage(cursor, 2));
                } while (cursor.moveToNext());
            }

            cursor.close();
            dbHelper.close();
        } catch (Exception ex) {
        }

        return list;
    }
}
