/*
 * Calls TaskAlarmReceiver.onReceive directly with an intent carrying a task id, then checks the
 * notification, the task's saved alarm and AlarmManager. task() inserts a task into a fresh Work
 * project with an enabled alarm of the given repeat flags and trigger time. With flags 0, the
 * notification has the task id as its id, the project name as title and the task name as text, and
 * alarmOn is cleared. With repeat flags, the alarm stays on, moves to a later time with the same
 * hour and minute, and is scheduled with AlarmManager.
 */
package com.draroza.tasks.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.draroza.base.ServiceLocator;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** An alarm going off: the task's notification, a one-time alarm cleared, a weekly one moved on and saved. */
@RunWith(RobolectricTestRunner.class)
public class TaskAlarmReceiverTest {
    private final TaskTable tasks = ServiceLocator.getOrCreate(TaskTable.class);
    /**
     * The context comes from the AlarmScheduler singleton rather than straight from Robolectric's
     * application.
     */
    private final Context context = AlarmScheduler.getInstance().context;

    private long task(String name, int repeatFlags, long at) {
        // Each call adds its own project, named Work, which becomes the notification title.
        long project = ServiceLocator.getOrCreate(ProjectTable.class).addProject("Work");
        AlarmSettings alarm = new AlarmSettings();
        alarm.enabled = true;
        alarm.repeatFlags = repeatFlags;
        alarm.triggerTime = at;
        alarm.alarmFlags = 0;
        return tasks.insertTask(project, name, null, 0, 0, 0, 0, 0, false, alarm, 0, null);
    }

    private void fire(long taskId) {
        new TaskAlarmReceiver().onReceive(context, new Intent(context, TaskAlarmReceiver.class).putExtra("taskId", taskId));
    }

    @Test
    public void oneTimeAlarmShowsNotificationAndIsCleared() {
        // The trigger time is now, so the receiver fires for an alarm that is already due.
        long id = task("Pay rent", 0, System.currentTimeMillis());
        fire(id);
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertEquals("Work", shadowOf(n).getContentTitle().toString());
        assertEquals("Pay rent", shadowOf(n).getContentText().toString());
        assertFalse(tasks.getTask(id).alarmOn);
    }

    @Test
    public void weeklyAlarmSchedulesAndSavesNextTime() {
        // The trigger is one minute in the past, so the next time has to be later than now while
        // keeping the fired hour and minute.
        long firedAt = System.currentTimeMillis() - 60_000L;
        long id = task("Gym", 0xFE, firedAt);
        fire(id);
        TaskNode saved = tasks.getTask(id);
        assertTrue(saved.alarmOn);
        assertTrue(saved.alarmTime > System.currentTimeMillis());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(saved.alarmTime);
        Calendar fired = Calendar.getInstance();
        fired.setTimeInMillis(firedAt);
        assertEquals(fired.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(fired.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        boolean armed = false;
        // Scans the scheduled alarms for one whose trigger time equals the saved alarmTime.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed |= a.getTriggerAtMs() == saved.alarmTime;
        assertTrue(armed);
    }
}
