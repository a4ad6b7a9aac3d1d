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
                long now = System.currentTimeMillis();
                for (TaskNode node : taskNodes) {
                    if (node.nextTime < now) {
                        scheduler.showNotification(node, null, false);
                        if (node.repeatInterval > 0) {
                            // Repeating alarm: move it to its next occurrence.
                            long nextTime
                                    = AlarmTimeUtils.nextTriggerFrom(
                                    node.repeatInterval, node.nextTime);
                            TaskTable taskTable =
                                    scheduler.taskStore;
                            long remoteId = node.remoteId;
                            boolean result;
                            ContentValues values
                                    = new ValuesBuilder()
                                    .put(TaskTable.alarmDatetimeColumn, nextTime)
                                    .values;
                            result = taskTable.updateById(remoteId, values) > 0;
                            if (result) {
                                node.nextTime = nextTime;
                            }
                            if (result) {
                                Object[] args = new Object[1];
                                args[0] = node.remoteId;
                                scheduler.setAlarm(node.remoteId, nextTime);
                            }
                        } else {
                            scheduler.taskStore.clearAlarm(node);
                        }
                    } else {
                        Object[] args = new Object[1];
                        args[0] = node.remoteId;
                        scheduler.setAlarm(node.remoteId, node.nextTime);
                    }
                }
                new TaskNotifier(context).postAllNotifications();

            }
        });
    }
}
