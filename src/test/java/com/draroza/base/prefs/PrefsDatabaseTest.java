/*
 * Checks the typed preference classes against the settings table in the shared database. Unset
 * values fall back to their defaults, and set values survive a cache reset and are stored as rows.
 * Writing one key twice keeps the last value. Writes are queued, so each test waits on the UI
 * executor before reading back.
 */
package com.draroza.base.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.draroza.base.BaseApplication;
import com.draroza.base.db.SystemDatabaseProvider;
import com.draroza.base.task.UiThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PrefsDatabaseTest {
    /**
     * Blocks until an empty task, queued behind earlier writes on the same executor, has run, so
     * those writes are expected to be done.
     */
    private static void flushWrites() throws Exception {
        UiThread.executor().submit(() -> { }).get();
    }

    @Test
    public void typedPrefsPersistInCommonDbAndFallBackToDefaults() throws Exception {
        StringPref name = new StringPref("test_name", "none");
        IntPref size = new IntPref("test_size", 16);
        BooleanPref flag = new BooleanPref("test_flag", true);
        // No default is given here, and the test expects 0.
        LongPref time = new LongPref("test_time");
        assertEquals("none", name.get());
        assertEquals(16, size.get());
        assertTrue(flag.get());
        assertEquals(0L, time.get());
        assertFalse(name.hasValue());

        name.set("abc");
        size.set(20);
        flag.set(false);
        time.set(123456789L);
        flushWrites();
        // Drops the cached values, so the reads below must come from the database.
        PreferenceBase.resetAll();

        assertEquals("abc", name.get());
        assertEquals(20, size.get());
        assertFalse(flag.get());
        assertEquals(123456789L, time.get());
        // Reads the raw row to prove the value is stored in common_settings and not only cached.
        Cursor c = SystemDatabaseProvider.getInstance().rawQuery("SELECT value FROM common_settings WHERE id = 'test_name'");
        assertTrue(c.moveToFirst());
        assertEquals("abc", c.getString(0));
        c.close();
    }

    @Test
    public void writingAnExistingKeyReplacesItsValue() throws Exception {
        PrefsDatabase store = new StringPref("test_key", "").getStore();
        store.putValue("test_key", "first");
        store.putValue("test_key", "second");
        flushWrites();

        assertEquals("second", store.getValue("test_key", null));
        assertTrue(store.hasKey("test_key"));
        // A key that was never written yields the default passed in.
        assertEquals("dflt", store.getValue("missing", "dflt"));
    }
}
