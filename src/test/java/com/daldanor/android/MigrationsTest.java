/*
 * Checks the schema and data migrations by turning a fresh install's database and stored files
 * back into older shapes, then restarting the application or the library and asserting the new
 * shape. Each schema migration records completion as a boolean in default shared preferences under
 * its own name. The tests clear or keep those flags to control which migrations run. Raw schema
 * changes go through an SQLiteDatabase opened on the file directly, while rows are read back
 * through the model classes.
 */
package com.daldanor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.models.File;
import com.daldanor.android.models.FileContainerUtils;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.Product;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.daldanor.android.TestApp.list;
import static com.daldanor.android.TestApp.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The schema migrations the application applies when it starts, and the one-time migrations of
 * locally stored data the library runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUpNavigation.class)
public class MigrationsTest {

    @After
    public void settle() {
        TestApp.settle();
    }

    /**
     * Names of the three schema migrations, each also the preference key set to true once that
     * migration is done.
     */
    private static final String[] MIGRATIONS = {"add_owner_is_product_to_update",
            "add_url_redirect_external_id_to_update", "add_epub_section_id_to_consumption_event"};

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) columns.add(cursor.getString(1));
        }
        return columns;
    }

    @Test
    public void schemaMigrationsAddTheirColumnsToAnOldDatabaseOnce() {
        DaldanorApplication app = DaldanorApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // On a new install the tables already have the columns: each migration fails and is marked done.
        for (String migration : MIGRATIONS) assertTrue(preferences.getBoolean(migration, false));

        // The database of a version before the migrations.
        SQLiteDatabase db = app.openOrCreateDatabase("daldanor.db", Context.MODE_PRIVATE, null);
        // Dropping the columns and clearing the flags together recreate an old install. With the
        // flags still set, the restart would skip the migrations.
        db.execSQL("alter table GR_UPDATE drop column OWNER_IS_PRODUCT");
        db.execSQL("alter table GR_UPDATE drop column URL_REDIRECT_EXTERNAL_ID");
        db.execSQL("alter table CONSUMPTION_EVENT drop column EPUB_SECTION_ID");
        // A row written in the old shape must survive the migrations, which the lookup at the end
        // checks.
        db.execSQL("insert into GR_UPDATE (EXTERNAL_ID, NAME) values (?, ?)", new Object[] {"up-old", "Old update"});
        SharedPreferences.Editor editor = preferences.edit();
        for (String migration : MIGRATIONS) editor.remove(migration);
        // commit writes synchronously, so the flags are gone before the application restarts.
        editor.commit();

        // The handle is closed before the restart, so no open connection overlaps the migrations.
        db.close();
        app.onTerminate();
        // onCreate applies the migrations again; only those whose flags were removed add their
        // columns.
        app.onCreate();
        db = app.openOrCreateDatabase("daldanor.db", Context.MODE_PRIVATE, null);
        assertTrue(columns(db, "GR_UPDATE").containsAll(Arrays.asList("OWNER_IS_PRODUCT", "URL_REDIRECT_EXTERNAL_ID")));
        assertTrue(columns(db, "CONSUMPTION_EVENT").contains("EPUB_SECTION_ID"));
        for (String migration : MIGRATIONS) assertTrue(preferences.getBoolean(migration, false));
        db.close();
        assertEquals("Old update", GRUpdate.findByExternalId("up-old").getName());
    }

    /**
     * Calls save() after setting the redirect id and the from-user flag, so both fields are
     * stored.
     */
    private static Product product(String name, String permalink, String urlRedirect, boolean fromUser) {
        Product product = TestApp.product(name, permalink, 2015, Calendar.MARCH, 10, false);
        product.setUrlRedirectExternalId(urlRedirect);
        product.setFromUser(fromUser);
        product.save();
        return product;
    }

    @Test
    public void theLibraryMigratesStoredDataOnce() throws IOException {
        Product songs = product("Harbour Songs", "hSng", "rd-songs-61b5aa", true);
        // With no redirect id and not from the user, this product is a placeholder that the
        // library's data migration deletes, as the null lookup below shows.
        Product placeholder = product("Sampler", "sMpl", null, false);
        // A file stored when files named their product by its redirect id.
        File track = new File();
        track.setExternalId("pf-songs-1");
        track.setName("01 Morning Tide.wav");
        track.setFiletype("wav");
        track.safeSave();
        // Raw SQL writes the redirect id into PRODUCT_EXTERNAL_ID after safeSave, giving the row
        // the old shape that the migration looks for.
        SugarRecord.executeQuery("update FILE set PRODUCT_EXTERNAL_ID = ? where ID = ?", "rd-songs-61b5aa",
                String.valueOf(track.getId()));
        // Its download, in the flat layout of an older version.
        java.io.File old = new java.io.File(FileContainerUtils.getFilesDirFromRoot(songs), "pf-songs-1wav");
        // The download is named by the external id followed directly by the type, placed straight
        // under the product's files directory.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());

        TestApp.deepLinked();
        // Deep-linked and signed out, the launcher stays on the library, whose start runs the data
        // migrations.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get();
        assertEquals(Collections.singletonList("Harbour Songs"), rows(list(library)));
        assertNull(Product.findById(Product.class, placeholder.getId()));
        track = File.findByExternalId("pf-songs-1");
        // The product reference is rewritten from the redirect id to the product's permalink.
        assertEquals("hSng", track.getProductUniquePermalink());
        // The move found the container through the permalink owner, which then turned into the product's row id.
        assertEquals(String.valueOf(songs.getId()), track.getOwnerIdentifier());
        assertEquals("Harbour Songs", track.getContainer().getName());
        // The flat file was moved, not copied: the old path is gone and the file counts as
        // downloaded in its new place.
        assertFalse(old.exists());
        assertTrue(track.isDownloaded());

        // Done once: a placeholder and an old-layout download stored later stay.
        product("Sampler", "sMpl", null, false);
        assertTrue(old.createNewFile());
        // A second start must not run the migrations again. The new placeholder survives, giving 2
        // products, and the recreated flat file stays where it is.
        library = Robolectric.buildActivity(LibraryActivity.class, TestApp.launcherIntent()).setup().get();
        assertFalse(rows(list(library)).isEmpty());
        assertEquals(2, Product.count(Product.class, null, null));
        assertTrue(old.exists());
    }
}
