/*
 * Calls the boot, app-update, locale-change and notification-event receivers directly with their
 * intents and checks the results in the shadowed alarm and notification managers and the tables.
 * Boot must rearm future task alarms, show a missed alarm once and turn its alarm off, and repost
 * sticky rows. App update reposts sticky rows, locale change recreates the two notification
 * channels, and the close intent removes both the notification and its row.
 */
package com.draroza.tasks.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draroza.base.AppContext;
import com.draroza.base.ServiceLocator;
import com.draroza.base.common.NotificationHelper;
import com.draroza.base.task.UiThread;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.NotificationTable;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.NotificationDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Boot, app update, locale change and the sticky notification's Close action. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context context = AppContext.getApplication();
    private final TaskTable tasks = ServiceLocator.getOrCreate(TaskTable.class);
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Each call adds a new project holding one task with an enabled alarm at the given time and
     * flags 0.
     */
    private long task(long at) {
        AlarmSettings alarm = new AlarmSettings();
        alarm.enabled = true;
        alarm.triggerTime = at;
        alarm.alarmFlags = 0;
        return tasks.insertTask(ServiceLocator.getOrCreate(ProjectTable.class).addProject("P"), "t", null, 0, 0, 0, 0, 0, false, alarm, 0, null);
    }

    /**
     * After onReceive, waits on an empty task submitted to UiThread's executor and then idles the
     * main looper, so the checks run after that queued work.
     */
    private void boot() throws Exception {
        new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        UiThread.executor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationDto sticky() {
        // Task id 0 and a nanoTime suffix give a free-text row with a distinct title.
        return NotificationTable.TableTag.getInstance().insert("sticky " + System.nanoTime(), 0, new TaskPrefs.NotiConfig());
    }

    @Test
    public void bootReschedulesFutureAndShowsMissedOnce() throws Exception {
        long future = System.currentTimeMillis() + 3600_000L;
        long upcoming = task(future);
        long missed = task(System.currentTimeMillis() - 3600_000L);
        NotificationDto dto = sticky();
        boot();
        boolean armed = false;
        // Looks for a scheduled alarm at exactly the future trigger time.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed |= a.getTriggerAtMs() == future;
        assertTrue(armed);
        // A missed alarm is posted under its task id cast to int, and its alarm is turned off.
        assertNotNull(shadowOf(nm).getNotification((int) missed));
        assertFalse(tasks.getTask(missed).alarmOn);
        // Sticky rows are posted under row id plus 1000000, which keeps them apart from task
        // notifications for ids below that.
        assertNotNull(shadowOf(nm).getNotification((int) dto.getId() + 1000000));

        nm.cancel((int) missed);
        // Because the missed alarm is now off, a second boot must not post it again, while the
        // upcoming alarm stays on.
        boot();
        assertNull(shadowOf(nm).getNotification((int) missed));
        assertTrue(tasks.getTask(upcoming).alarmOn);
    }

    @Test
    public void appUpdateRepostsStickyNotifications() {
        NotificationDto dto = sticky();
        new AppUpdatedReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification((int) dto.getId() + 1000000));
    }

    @Test
    public void localeChangeRecreatesChannels() {
        // Deleting both channels first shows that the receiver creates them again.
        nm.deleteNotificationChannel("alarm");
        nm.deleteNotificationChannel(NotificationHelper.DEFAULT_CHANNEL_ID);
        new LocaleChangedReceiver().onReceive(context, new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertNotNull(nm.getNotificationChannel("alarm"));
        assertNotNull(nm.getNotificationChannel(NotificationHelper.DEFAULT_CHANNEL_ID));
    }

    @Test
    public void closeActionRemovesNotificationAndRow() {
        NotificationDto dto = sticky();
        int id = (int) dto.getId() + 1000000;
        // The update receiver posts the sticky notification so there is one to close.
        new AppUpdatedReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(id));
        // The cancel intent carries both the row id and the notification id; handling it must
        // remove the notification and delete the row.
        new NotificationEventReceiver().onReceive(context, NotificationEventReceiver.createCancelIntent(context, dto.getId(), id));
        assertNull(shadowOf(nm).getNotification(id));
        for (NotificationDto left : NotificationTable.TableTag.getInstance().getAll())
            assertFalse(left.getId() == dto.getId());
    }
}
