/*
 * Checks main.db from both ends: a database built by the provider must report version 9 and
 * include the four named tables and task_idx, and a version-1 schema built by hand in memory and
 * passed through onUpgrade(1, 9) must gain the same index and tables plus the newer task columns.
 * A small helper gathers the first column of a query into a set, so both tests compare names
 * without depending on row order.
 */
package com.draroza.tasks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.AppDatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** main.db: version 9 schema on creation, and the step-by-step migration from version 1. */
@RunWith(RobolectricTestRunner.class)
public class MainDatabaseTest {
    /**
     * Collects column 0 of every row of sql into a set; an empty result gives an empty set, and
     * the try block closes the cursor even if reading throws.
     */
    private static Set<String> names(SQLiteDatabase db, String sql) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void createsVersion9Schema() {
        SQLiteDatabase db = AppDatabaseProvider.getDatabase().getReadableDatabase();
        // The version is read straight from the opened database, so this fails if creation stamps
        // any other number.
        assertEquals(9, db.getVersion());
        Set<String> tables = names(db, "SELECT name FROM sqlite_master WHERE type='table'");
        assertTrue(tables.containsAll(java.util.Arrays.asList("project", "task", "common_settings", "notifications")));
        assertTrue(names(db, "SELECT name FROM sqlite_master WHERE type='index'").contains("task_idx"));
    }

    @Test
    public void migratesFromVersion1() {
        // create(null) gives an in-memory database, so the old schema is written by hand and never
        // touches the app's own database file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE project (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, color INTEGER NOT NULL, order1 INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE task (id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER NOT NULL, depth INTEGER NOT NULL, parent_id INTEGER NOT NULL, name TEXT NOT NULL, done INTEGER DEFAULT 0, style INTEGER DEFAULT 0, text_size INTEGER DEFAULT 0, color INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, expand INTEGER DEFAULT 1, order1 INTEGER NOT NULL)");
        // One row with color -1 shows how the migration treats existing data: after the upgrade
        // both color and the new bg_color must read 0.
        db.execSQL("INSERT INTO task (project_id, depth, parent_id, name, color, order1) VALUES (1, 0, 0, 'old', -1, 1)");

        // One call with old version 1 and new version 9 must apply every step in between to this
        // database.
        MainDatabase.getInstance().onUpgrade(db, 1, 9);

        assertTrue(names(db, "SELECT name FROM sqlite_master").containsAll(java.util.Arrays.asList("task_idx", "common_settings", "notifications")));
        assertTrue(names(db, "SELECT name FROM pragma_table_info('task')").containsAll(java.util.Arrays.asList(
                "is_alarm", "repeat_alarm_flag", "alarm_datetime", "alarm_flag", "bg_color", "memo", "attachment", "createdAt", "hashtag")));
        try (Cursor c = db.rawQuery("SELECT color, bg_color FROM task", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(0, c.getInt(1));
        }
        // Closing discards the in-memory database.
        db.close();
    }
}
