/*
 * Handles the broadcast that AlarmScheduler schedules for a task. It loads the task by the
 * "taskId" extra and posts the notification, with vibration and sound chosen from the task's alarm
 * flags. It then either schedules the next weekly repeat and stores its time, or clears the alarm.
 * If the task is not found, nothing happens. The wake flag briefly turns the screen on, and the
 * notify flag passes a checked task to setDone.
 */
package com.draroza.tasks.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.draroza.base.db.ValuesBuilder;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

public class TaskAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final AlarmScheduler scheduler = AlarmScheduler.getInstance();

        long taskId = intent.getLongExtra("taskId", 0);

        TaskNode task = scheduler.taskStore.getTask(taskId);
        if (task != null) {
            long[] pattern = null;
            if (AlarmSettings.isVibrateFlag(task.alarmFlags)) {
                pattern = AlarmScheduler.vibratePattern;
            }
            scheduler.showNotification(task, pattern, AlarmSettings.isSoundFlag(task.alarmFlags));

            // Repeat
            if (task.repeatFlags > 0) {
                // The next trigger keeps the old alarm's hour and minute and is searched from now.
                // If no day bit is set it is 0, which setAlarm skips as past.
                long alarmAt = AlarmTimeUtils.nextTriggerFrom(task.repeatFlags, task.alarmTime);
                scheduler.setAlarm(taskId, alarmAt);
                scheduler.taskStore.updateById(taskId, new ValuesBuilder().put(TaskTable.alarmDatetimeColumn, alarmAt).values);
            } else {
                scheduler.taskStore.clearAlarm(task);
            }

            // Wake
            if (AlarmSettings.isWakeFlag(task.alarmFlags)) {
                PowerManager powerManager = (PowerManager) scheduler.context.getSystemService(Context.POWER_SERVICE);
                if (!powerManager.isScreenOn()) {
                    @SuppressWarnings("deprecation")
                    int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(levelAndFlags, scheduler.context.getPackageName());
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; releasing
                    // it at once lets the screen time out normally.
                    wakeLock.acquire();
                    wakeLock.release();
                }
            }

            // Notify(Done)
            if (AlarmSettings.isNotifyFlag(task.alarmFlags) && task.checked) {
                scheduler.taskStore.setDone(task, false, true);
            }
        }
    }
}
