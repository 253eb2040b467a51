/*
 * Robolectric tests that fill the old SQLite album store through AlbumStore, run AppMigrateService
 * and then check the Room database and the old database file. Each test starts from a new Room
 * instance and a receiver that records NEW_DATA_READY, and migrate() blocks until that broadcast
 * arrives. The first test expects every category, link and extra category to be copied and the old
 * file deleted. The second expects the old file to be kept when a category with no links yields
 * zero copied images.
 */
package com.pelridex.albums;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.db.AlbumsDbHelper;
import com.pelridex.albums.db.ExtraCatRepository;
import com.pelridex.albums.db.ImagesDatabase;
import com.pelridex.albums.svc.AppMigrateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The old SQLite database moves into Room. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /** WorkManager and Room as a new process has them (the test JVM keeps those of earlier tests). */
    @Before
    public void freshProcess() throws Exception {
        // Clears the private static singleton, so the next getInstance call builds a new database
        // instead of reusing the one an earlier test in the same JVM left open.
        Field instance = ImagesDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The repository keeps its own dao reference, which would still point at the old instance;
        // reassigning it makes repository writes and count() use the same database.
        ExtraCatRepository.instance.dao = ImagesDatabase.getInstance(app).getDao();
        // The receiver only stores action names, and migrate() polls that list, so it has to be
        // registered before any service runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("NEW_DATA_READY"));
    }

    /**
     * Counts the rows of a Room table; the name is concatenated into the SQL, and only literal
     * table names are passed.
     */
    private int count(String table) {
        // count(*) always returns exactly one row, so moveToFirst and column 0 are enough.
        try (Cursor cursor = ImagesDatabase.getInstance(app).query("SELECT count(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Robolectric only records startService, so the started services are run by hand before the
     * test waits for the broadcast the migration sends at the end.
     */
    private void migrate() throws Exception {
        app.startService(new Intent(app, AppMigrateService.class));
        NetServicesTest.runStartedServices();
        Launcher.waitFor(() -> broadcasts.contains("NEW_DATA_READY"));
    }

    /**
     * The id and ps are the same value, and the link is built from ps, so each extra category is
     * unique by its argument.
     */
    private static ExtraCatModel extraCat(String ps, String title) {
        ExtraCatModel cat = new ExtraCatModel();
        cat.id = ps;
        cat.ps = ps;
        cat.title = title;
        cat.link = "http://farm1.staticflickr.com/" + ps + "/1_a.jpg";
        return cat;
    }

    @Test
    public void theOldDatabaseMovesIntoRoomAndIsDeleted() throws Exception {
        // firstRun fills the old store with categories and links before the extra categories are
        // added.
        Launcher.firstRun();
        List<ExtraCatModel> extraCats = new ArrayList<>();
        extraCats.add(extraCat("72157001", "Sea"));
        extraCats.add(extraCat("72157002", "Sky"));
        AlbumStore.saveExtraCats(extraCats, app);
        List<CatModel> cats = AlbumStore.getCats();
        // Sums the links of every category: for example, two categories with 3 and 4 links give 7,
        // and 7 rows are then expected in images.
        int images = 0;
        for (CatModel cat : cats) {
            images += AlbumStore.getCatLinks(cat.id).size();
        }
        // Makes sure there is something to copy; with zero images, the final equality would also
        // hold if nothing were migrated.
        assertTrue(images > 0);

        migrate();
        assertFalse(app.getDatabasePath(AlbumsDbHelper.DB_NAME).exists());
        // the extra categories are in before the old database goes and NEW_DATA_READY is sent
        assertEquals(2, count("extra_cats"));
        assertEquals(cats.size(), count("cats"));
        assertEquals(images, count("images"));
    }

    @Test
    public void withNoImagesCopiedTheOldDatabaseIsKept() throws Exception {
        // One category with no links is the only data, so the migration copies no images.
        CatModel cat = new CatModel();
        cat.id = "1";
        cat.title = "Nature";
        AlbumStore.saveCats(Collections.singletonList(cat));

        migrate();
        assertEquals(1, count("cats"));
        assertEquals(0, count("images"));
        // Zero copied images leave the old file in place.
        assertTrue(app.getDatabasePath(AlbumsDbHelper.DB_NAME).exists());
        // The old store still answers reads after the migration that kept it.
        assertEquals("Nature", AlbumStore.getCats().get(0).title);
    }
}
