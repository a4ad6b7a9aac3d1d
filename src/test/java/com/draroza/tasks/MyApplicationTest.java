/*
 * Checks the Application's startup work as seen after Robolectric builds it: the database instance
 * type, two notification channels looked up by id, and the default night mode.
 */
package com.draroza.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.common.NotificationHelper;
import com.draroza.tasks.database.MainDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's Application starts: main.db reachable through AppDatabaseProvider, channels made, night mode set. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void onCreateJoinsDatabaseChannelsAndNightMode() {
        // Robolectric has already created the manifest's Application and run its onCreate before
        // the test body starts.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertTrue(AppDatabaseProvider.getDatabase() instanceof MainDatabase);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("alarm"));
        assertNotNull(nm.getNotificationChannel(NotificationHelper.DEFAULT_CHANNEL_ID));
        // The night mode must equal the stored darkMode setting, read as an int.
        assertEquals(TaskPrefs.darkMode.getInt(), AppCompatDelegate.getDefaultNightMode());
    }
}
