/*
 * Tests the notification table through its shared instance: upsert with the same project and task
 * id updates one row in place, insert adds a row with no task, getAll lists the rows, and
 * deleteById removes one. System.nanoTime serves as a task id that an existing row is unlikely to
 * have.
 */
package com.draroza.tasks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.dto.NotificationDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sticky-notification rows: upsert per task, free-text insert, list oldest first, remove. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTableTest {
    /**
     * Scans getAll instead of reading one row by id, so the check covers what the listing returns.
     */
    private boolean listed(long id) {
        for (NotificationDto dto : NotificationTable.TableTag.getInstance().getAll())
            if (dto.getId() == id) return true;
        return false;
    }

    @Test
    public void upsertInsertListRemove() {
        NotificationTable table = NotificationTable.TableTag.getInstance();
        TaskPrefs.NotiConfig config = new TaskPrefs.NotiConfig();
        long taskId = System.nanoTime();
        NotificationDto first = table.upsert(7, taskId, "first", 1, config);
        config.centerAlign = true;
        // Same project 7 and task id as the first call, so the second upsert must reuse the first
        // row's id and carry the new title and the config as changed in between.
        NotificationDto second = table.upsert(7, taskId, "second", 2, config);
        assertEquals(first.getId(), second.getId());
        assertEquals("second", second.getTitle());
        assertEquals(7, second.getProjectId());
        // The config comes back as JSON; parsing it shows centerAlign was true when the second
        // upsert ran.
        assertTrue(TaskPrefs.NotiConfig.fromJson(second.getNotiConfig()).centerAlign);

        NotificationDto note = table.insert("free text", 3, config);
        assertEquals("free text", note.getTitle());
        // A free-text row has no task, stored as task id 0.
        assertEquals(0, note.getTaskId());
        assertTrue(listed(first.getId()) && listed(note.getId()));

        table.deleteById(note.getId());
        assertFalse(listed(note.getId()));
    }
}
