/*
 * Verifies which database each setting lives in and that values survive a simulated restart.
 * Ordinary TaskPrefs go to the common database, and the tab snapshot goes to the main database.
 * Each check also confirms that the key is absent from the other file.
 */
package com.draroza.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.db.SystemDatabaseProvider;
import com.draroza.base.prefs.PreferenceBase;
import com.draroza.base.task.UiThread;
import com.draroza.tasks.database.MainDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings live in common.db and survive a restart; the tab snapshot lives in main.db's common_settings. */
@RunWith(RobolectricTestRunner.class)
public class TaskPrefsTest {
    /**
     * Returns true when a row for the key exists; try-with-resources closes the cursor.
     */
    private static boolean hasKey(SQLiteDatabase db, String key) {
        try (Cursor c = db.rawQuery("SELECT value FROM common_settings WHERE id = ?", new String[]{key})) {
            return c.moveToFirst();
        }
    }

    /** Lets the async writes finish, then forgets every cached value and closes both files, as a new process would. */
    private static void restart() throws Exception {
        // Waits on an empty task on the executor so queued writes finish before the caches are
        // dropped.
        UiThread.executor().submit(() -> { }).get();
        PreferenceBase.resetAll();
        SystemDatabaseProvider.getInstance().close();
        MainDatabase.getInstance().close();
    }

    @Test
    public void prefsPersistInCommonDb() throws Exception {
        // Adding 3 makes the stored value differ from whatever was there before, so a stale read
        // fails.
        int size = TaskPrefs.textSize.getInt() + 3;
        TaskPrefs.textSize.setInt(size);
        TaskPrefs.hideDoneTask.setBoolean(true);
        TaskPrefs.setNotiConfig(TaskPrefs.NotiConfig.fromJson("{\"textSize\":21}"));
        restart();
        assertEquals(size, TaskPrefs.textSize.getInt());
        assertTrue(TaskPrefs.hideDoneTask.getBoolean());
        assertEquals(21, TaskPrefs.getNotiConfig().textSize);
        assertTrue(hasKey(SystemDatabaseProvider.getInstance().getReadableDatabase(), "text_size"));
        assertFalse(hasKey(MainDatabase.getInstance().getReadableDatabase(), "text_size"));
    }

    @Test
    public void tabSnapshotRoundTripsThroughMainDb() throws Exception {
        // The nanoTime index makes the JSON unique per run, so an older stored snapshot cannot
        // match.
        String json = "{\"tabs\":[{\"id\":1,\"name\":\"A\",\"color\":0}],\"index\":" + System.nanoTime() + "}";
        TabSnapshotSetting.getInstance().tabSnapshot.setString(json);
        restart();
        assertEquals(json, TabSnapshotSetting.getInstance().tabSnapshot.getString());
        assertTrue(hasKey(MainDatabase.getInstance().getReadableDatabase(), "tabSnapShot"));
        assertFalse(hasKey(SystemDatabaseProvider.getInstance().getReadableDatabase(), "tabSnapShot"));
    }
}
