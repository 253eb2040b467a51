/*
 * Creates and maintains the app's local SQLite schema through Android's SQLiteOpenHelper. On first
 * open, onCreate builds the CATS, LINKS and HIST tables, two views that join them, the EXTRA_CAT
 * table and two indexes on LINKS. Any change of DB_VERSION in either direction runs dropAllTables
 * and then onCreate again, so stored rows do not survive a version change. Creation and dropping
 * both run inside try blocks that print errors instead of passing them to the caller.
 */
package com.pelridex.albums.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AlbumsDbHelper extends SQLiteOpenHelper {

    /**
     * Dots become underscores, so the database file is named com_pelridex_albums.
     */
    public final static String DB_NAME = "com.pelridex.albums".replace(".", "_");
    public final static String[] dbNames = new String[]{"com.pelridex.albums.db", "WP_SETTINGS", "Albums_DB", "WPLOG"};

    /**
     * Changing this number makes the platform call onUpgrade or onDowngrade on the next open; both
     * wipe and rebuild every table.
     */
    public final static int DB_VERSION = 5;

    private final String createExtraCatSql = "CREATE TABLE [EXTRA_CAT] ([ID] INTEGER  NOT NULL PRIMARY KEY ,[TITLE] TEXT  NOT NULL,[PS] TEXT  NOT NULL,[LINK] TEXT  NOT NULL)";
    private final String createVecImagesSql = "CREATE TABLE [VEC_IMAGES] ([ID] TEXT  NOT NULL,[URL] TEXT  NOT NULL,[TITLE] TEXT  NOT NULL,CAT_ID TEXT  NOT NULL,IMG_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT)";

    private final String createCatsSql = "CREATE TABLE [CATS] ([ID] INTEGER  NOT NULL PRIMARY KEY ,[TITLE] TEXT  NOT NULL,[IS_NEW] INTEGER DEFAULT 0, POS INTEGER,[INDEX_PATH] TEXT, [LINK] TEXT,[IS_VISIBLE] INTEGER DEFAULT 0)";
    /**
     * New LINKS rows default to IS_NEW 1, IS_SEEN 0, IS_FAV 0, IMAGE_TYPE 1, USES 0 and BG
     * '#EFEFEF'; TAGS and URL must be non-null.
     */
    private final String createLinksSql = "CREATE TABLE [LINKS] ([ID] INTEGER  NOT NULL PRIMARY KEY ,[URL] TEXT  NOT NULL,[CATS_ID] INTEGER, [IS_FAV] INTEGER DEFAULT 0,[IMAGE_TYPE] INTEGER DEFAULT 1,[IS_NEW] INTEGER DEFAULT 1, TAGS TEXT  NOT NULL, W TEXT, H TEXT,[IS_SEEN] INTEGER DEFAULT 0,[FEED_ORDER] INTEGER DEFAULT 0, BG TEXT DEFAULT '#EFEFEF', IMAGE_TITLE TEXT, USES INTEGER DEFAULT 0)";

    /**
     * Joins each HIST row to its LINKS row and that link's CATS row; a HIST row whose link or
     * category is missing does not appear in the view. The view's ID is the HIST id and TITLE is
     * the category title.
     */
    private final String createRecentViewSql = "CREATE VIEW [VRECENT] AS  SELECT HIST.LINK_ID, " +
            " LINKS.URL  , LINKS.CATS_ID, LINKS.IS_FAV, LINKS.IMAGE_TYPE,HIST.ID AS ID , CATS.TITLE AS TITLE FROM HIST, LINKS, CATS ON HIST.LINK_ID = LINKS.ID and LINKS.CATS_ID = CATS.ID";

    private final String createIndex1Sql = "CREATE INDEX IND1 ON LINKS (CATS_ID  ) ";
    private final String createIndex2Sql = "CREATE INDEX IND2 ON LINKS (IS_NEW  ) ";
    private final String createIndex3Sql = "CREATE INDEX IND3 ON LINKS (FEED_ORDER  ) ";

    /**
     * Shows each link together with its category's TITLE and IS_VISIBLE; because the join is
     * inner, a link whose CATS_ID matches no category is left out.
     */
    private final String createVLinksViewSql = "CREATE VIEW [VLINKS] AS  SELECT LINKS.ID AS ID, " +
            " LINKS.URL AS URL , LINKS.CATS_ID AS CATS_ID,LINKS.IS_FAV AS IS_FAV, LINKS.IMAGE_TYPE, LINKS.IS_NEW AS IS_NEW, CATS.TITLE AS TITLE " +
            ",LINKS.TAGS AS TAGS, LINKS.W AS W, LINKS.H AS H, LINKS.IS_SEEN AS IS_SEEN,LINKS.FEED_ORDER AS FEED_ORDER" +
            ", CATS.IS_VISIBLE AS IS_VISIBLE" +
            ", LINKS.BG AS BG" +
            ", LINKS.IMAGE_TITLE AS IMAGE_TITLE" +
            ", LINKS.USES AS USES" +
            " FROM LINKS, CATS ON LINKS.CATS_ID = CATS.ID";
    private Context context = null;

    public AlbumsDbHelper(Context context) {
        // Passing null as the cursor factory makes queries use the platform's default cursor.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            // Statements run in order and share one try, so the first one that fails stops every
            // later CREATE; the error is only printed. Both indexes come after LINKS, which they
            // need.
            db.execSQL(createCatsSql);
            db.execSQL(createLinksSql);
            // AUTOINCREMENT gives each history row an id larger than any used before, so ordering
            // by ID follows insertion order.
            db.execSQL("create table [HIST] ([ID] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,LINK_ID INTEGER not null);");
            db.execSQL(createRecentViewSql);
            db.execSQL(createVLinksViewSql);
            db.execSQL(createExtraCatSql);
            db.execSQL(createIndex1Sql);
            db.execSQL(createIndex2Sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // oldVersion and newVersion are ignored: every upgrade, whatever the gap, drops everything
        // and recreates the current schema empty.
        dropAllTables(db);
        onCreate(db);

    }

    /**
     * Each view and index drop has its own try so that one failure does not skip the rest, while
     * the first four table drops share the outer try, which only catches SQLException. Every
     * statement uses IF EXISTS, so repeating CATS and VRECENT or naming objects that were never
     * created does nothing. SQLite matches names without regard to case, so "Links" removes LINKS.
     */
    private static void dropAllTables(SQLiteDatabase db) {

        try {
            db.execSQL("DROP TABLE IF EXISTS Links");
            db.execSQL("DROP TABLE IF EXISTS CATS");
            db.execSQL("DROP TABLE IF EXISTS HIST");
            db.execSQL("DROP TABLE IF EXISTS EXTRA_CAT");
            try {
                db.execSQL("DROP VIEW IF EXISTS VRECENT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("DROP VIEW IF EXISTS VLINKS");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("DROP INDEX IF EXISTS IND1");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("DROP INDEX IF EXISTS IND2");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("DROP INDEX IF EXISTS IND3");
            } catch (Exception ignored) {
            }
            try {
                // IMAGES, RECENT and VIMAGES are not created by onCreate; the drops clear them
                // when an existing file still has them.
                db.execSQL("DROP TABLE IF EXISTS IMAGES");
                db.execSQL("DROP TABLE IF EXISTS CATS");
                db.execSQL("DROP TABLE IF EXISTS RECENT");
                db.execSQL("DROP VIEW IF EXISTS VRECENT");
            } catch (Exception ignored) {
            }
            try {
                db.execSQL("DROP VIEW IF EXISTS VIMAGES");
            } catch (Exception ignored) {
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The platform's default onDowngrade throws; overriding it means a file with a higher
        // version than DB_VERSION is also wiped and rebuilt rather than failing to open.
        dropAllTables(db);
        onCreate(db);

    }

}
