/*
 * Checks the upgrade path: a version 1 database built by hand, whose entries table has no orden
 * column, must be at version 2 once the app starts, keep its row and give it orden 0.
 */
package com.alnonia.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DBTest {

    @Test
    public void appStartsOverVersionOneDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // The databases folder doesn't exist before the app has opened a database, so
        // openOrCreateDatabase needs it made first.
        app.getDatabasePath(DB.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE users ( id INTEGER PRIMARY KEY, username VARCHAR(150), imageurl VARCHAR(200) )");
        old.execSQL("CREATE TABLE entries ( id INTEGER PRIMARY KEY, ownerid INTEGER NOT NULL, caption TEXT, "
                + "imageurl VARCHAR(200), videourl VARCHAR(200), bigurl VARCHAR(200) NOT NULL, "
                + "downloaded TINYINT(1) DEFAULT 0)");
        old.execSQL("INSERT INTO entries (id, ownerid, caption, imageurl, videourl, bigurl) "
                + "VALUES (7, 3, 'old', 'i', '', 'b')");
        // Because the file already exists, MainActivity skips startUp and DB sees version 1, so
        // the upgrade has to add what is missing.
        old.setVersion(1);
        old.close();

        MainActivity main = Fixture.startApp().get();
        // The old entry, id 7, shows in the pending grid.
        assertEquals("7", main.adapter.data.get(0).getId());
        DB db = new DB(app);
        Cursor c = db.getReadableDatabase().rawQuery("SELECT orden FROM entries WHERE id = 7", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
        assertEquals(2, db.getReadableDatabase().getVersion());
    }
}
