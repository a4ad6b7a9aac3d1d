/*
 * Reschedules task alarms when the broadcast arrives, working inside a Runnable handed to
 * UiThread.execute. Each task from getAlarmTasks is compared with the current time. A missed alarm
 * raises a notification, then a repeating one is moved to its next trigger time and re-armed,
 * while a one-off one is cleared. A future alarm is simply re-armed, and task notifications are
 * posted once at the end.
 */
package com.draroza.tasks.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.logging.VerboseLogger;
import com.draroza.base.task.UiThread;
import com.draroza.tasks.activity.main.TaskNotifier;
import com.draroza.tasks.alarm.AlarmScheduler;
import com.draroza.tasks.alarm.AlarmTimeUtils;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

import java.util.List;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        VerboseLogger.logDebug("BootCompletedReceiver", "action=%s", intent.getAction());
        UiThread.execute(new Runnable() {
            @Override
            public void run() {
                AlarmScheduler scheduler = AlarmScheduler.getInstance();
                List<TaskNode> taskNodes = scheduler.taskStore.getAlarmTasks();
                // Captured once, so every task is compared against the same instant.
                long now = System.currentTimeMillis();
                for (TaskNode node : taskNodes) {
                    // Only a time strictly before now counts as missed; a time equal to now takes
                    // the else branch and is re-armed.
                    if (node.alarmTime < now) {
                        scheduler.showNotification(node, null, false);
                        if (node.repeatFlags > 0) {
                            // Repeating alarm: move it to its next occurrence.
                            long nextTime
                                    = AlarmTimeUtils.nextTriggerFrom(
                                    node.repeatFlags, node.alarmTime);
                            ContentValues values
                                    = new ValuesBuilder()
                                    .put(TaskTable.alarmDatetimeColumn, nextTime)
                                    .values;
                            // The new time is applied in memory and armed only if the update
                            // changed at least one row. If it changed none, this task gets no
                            // alarm at all.
                            boolean result = scheduler.taskStore.updateById(node.id, values) > 0;
                            if (result) {
                                node.alarmTime = nextTime;
                            }
                            if (result) {
                                scheduler.setAlarm(node.id, nextTime);
                            }
                        } else {
                            // A missed one-off alarm has no later occurrence, so its stored alarm
                            // is cleared instead of re-armed.
                            scheduler.taskStore.clearAlarm(node);
                        }
                    } else {
                        scheduler.setAlarm(node.id, node.alarmTime);
                    }
                }
                // Runs after the loop, once for the whole set, so it reflects the rescheduled and
                // cleared alarms.
                new TaskNotifier(context).postAllNotifications();

            }
        });
    }
}
