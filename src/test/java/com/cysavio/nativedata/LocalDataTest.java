/*
 * Exercises the NativeDataTools file storage and the SQLiteOpt database helpers inside a
 * Robolectric activity. A save writes save.txt in the app's files directory and also a dot-named
 * copy in a hidden folder on external storage. A read falls back to that copy and restores the
 * inner file. The SQLite test takes one table through create, insert, update, delete, query and
 * replace, then checks what the helpers return for malformed SQL or a missing table.
 */
package com.cysavio.nativedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.cysavio.json.MJsonObject;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    private CysaVioPlayerNativeActivity activity;
    private File inside;
    private File outside;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        // The copy checked as outside lives on external storage, which is marked mounted before
        // any save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        inside = new File(activity.getFilesDir(), "save.txt");
        File folder = new File(Environment.getExternalStorageDirectory(), ".com.cysavio.notify");
        outside = new File(folder, ".save.txt");
        folder.mkdirs();
    }

    @Test
    public void savedDataComesBackFromInsideOrFromTheCardCopy() {
        MJsonObject data = new MJsonObject();
        data.put("gold", 120);
        NativeDataTools.saveDataByPermanent(activity, "save", data, false);
        assertTrue(inside.exists());
        assertTrue(outside.exists());
        assertEquals(120, NativeDataTools.getMJsonDataWithPermanent(activity, "save", false).getInt("gold"));

        // With the inner file gone, the read is served from the card copy and the inner file is
        // written again from it.
        inside.delete();
        assertEquals("{\"gold\":120}", NativeDataTools.getDataWithPermanent(activity, "save", false));
        assertTrue(inside.exists());

        // The true flag appends, so "b" lands after the saved JSON text.
        NativeDataTools.saveDataByContext(activity, "save", "b", true);
        assertEquals("{\"gold\":120}b", NativeDataTools.getDataWithContext(activity, "save"));
        assertNull(NativeDataTools.getDataWithPermanent(activity, "missing", false));
        assertTrue(NativeDataTools.getMJsonDataWithContext(activity, "missing").isNull());

        // An MJsonObject built from bad text has a null toString, and no file is written for it.
        NativeDataTools.saveDataByContext(activity, "bad", new MJsonObject("not json"), false);
        assertFalse(new File(activity.getFilesDir(), "bad.txt").exists());
    }

    @Test
    public void sqliteTablesRowsAndQueries() {
        SQLiteDatabase base = SQLiteOpt.createOrOpenDatabase("game");
        assertTrue(SQLiteOpt.createTable(base, "CREATE TABLE cards (id INTEGER PRIMARY KEY, name TEXT)"));
        ContentValues values = new ContentValues();
        values.put("name", "ace");
        // insert returns the new row id: 1 for the first row, then 2.
        assertEquals(1, SQLiteOpt.insert(base, "cards", values));
        values.put("name", "king");
        assertEquals(2, SQLiteOpt.insert(base, "cards", values));
        values.put("name", "queen");
        // update and delete return the number of rows touched, one each here, which leaves only
        // row 2, renamed to queen.
        assertEquals(1, SQLiteOpt.update(base, "cards", values, "id = ?", new String[]{"2"}));
        assertEquals(1, SQLiteOpt.delete(base, "cards", "name = ?", new String[]{"ace"}));
        try (Cursor cursor = SQLiteOpt.query(base, "SELECT name FROM cards", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("queen", cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
        // Replacing cards with a new definition leaves it with no rows.
        assertTrue(SQLiteOpt.createOrReplaceTable(base, "cards", "CREATE TABLE cards (id INTEGER PRIMARY KEY)"));
        try (Cursor cursor = SQLiteOpt.query(base, "SELECT * FROM cards", null)) {
            assertEquals(0, cursor.getCount());
        }
        assertTrue(new File(activity.getDatabasePath("game.db").getPath()).exists());

        // Each failing call returns a value instead of throwing: false, -1, 0, 0 and null.
        assertFalse(SQLiteOpt.createTable(base, "CREATE TABLE"));
        assertEquals(-1, SQLiteOpt.insert(base, "nothing", values));
        assertEquals(0, SQLiteOpt.update(base, "nothing", values, null, null));
        assertEquals(0, SQLiteOpt.delete(base, "nothing", null, null));
        assertNull(SQLiteOpt.query(base, "SELECT FROM", null));
        SQLiteOpt.close(base);
        assertFalse(base.isOpen());
    }
}
