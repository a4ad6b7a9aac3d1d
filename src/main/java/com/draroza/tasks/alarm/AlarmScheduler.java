/*
 * Schedules and cancels one exact wake-up alarm per task, and posts the notification when it
 * fires. Each alarm is a broadcast PendingIntent to TaskAlarmReceiver that uses the int-cast task
 * id as its request code and carries the full id in the "taskId" extra; cancelAlarm rebuilds the
 * same intent to find it. showNotification names the notification after the task's project and
 * uses the "alarm" channel that createAlarmChannel registers on Android O and later. A single
 * lazily built instance holds the context and the TaskTable that TaskAlarmReceiver also reads.
 */
package com.draroza.tasks.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draroza.base.AppContext;
import com.draroza.base.ServiceLocator;
import com.draroza.base.logging.Logger;
import com.draroza.base.common.NotificationHelper;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.TaskWriteActivity;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.dto.TaskNode;

/**
 * An abstraction of dispatching alarm manager request.
 */
public final class AlarmScheduler {

    /**
     * TaskAlarmReceiver also uses this context to get system services.
     */
    Context context;
    private NotificationManager notificationManager;
    /**
     * Fetched on first use by getAlarmManager and then reused.
     */
    private AlarmManager alarmManager;
    public TaskTable taskStore;

    /**
     * Vibration timings in milliseconds: wait 0, buzz 100, pause 200, buzz 300. The channel uses
     * them, and so do vibrating alarms.
     */
    public static final long[] vibratePattern = new long[]{0, 100, 200, 300};

    public static AlarmScheduler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AlarmScheduler() {
        context = AppContext.getApplication();
        taskStore = ServiceLocator.getOrCreate(TaskTable.class);
    }

    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }

    public final void setAlarm(long task_id, long atTimeMillis) {
        // A past time is only logged, so nothing is scheduled and the caller gets no signal.
        if (atTimeMillis < System.currentTimeMillis()) {
            Logger.logFormat("setAlarm time is past");
            return;
        }
        // From Marshmallow on, the exact-while-idle call lets the alarm fire during Doze; older
        // versions fall back to set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getAlarmManager().setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTimeMillis, createPendingIntent(task_id));
        } else {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, atTimeMillis, createPendingIntent(task_id));
        }
    }

    private PendingIntent createPendingIntent(long task_id) {
        // The (int) cast keeps the low 32 bits of the id as the request code. FLAG_IMMUTABLE
        // satisfies the mutability flag that newer Android versions require.
        return PendingIntent.getBroadcast(context, (int) task_id, createIntent(task_id), PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent createIntent(long task_id) {
        return new Intent(context, TaskAlarmReceiver.class).putExtra("taskId", task_id);
    }

    public final boolean cancelAlarm(long task_id) {
        // Rebuilds the request code and intent from createPendingIntent so the system matches the
        // scheduled one. With FLAG_NO_CREATE a null result returns false without calling cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) task_id, createIntent(task_id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            getAlarmManager().cancel(pendingIntent);
            return true;
        }
        return false;
    }

    public final void showNotification(
            TaskNode task,
            long[] pattern,
            boolean sound
    ) {
        // True when vibration or sound is requested; only then is the alarm channel set.
        boolean notify = pattern != null || sound;
        long projectId = task.getProjectId();
        long taskId = task.id;

        String appname = context.getString(R.string.app_name);
        String channelName = appname;
        // The project name becomes the title; the app name is kept when the project is not found.
        Project project = ServiceLocator.getOrCreate(ProjectTable.class).getProject(projectId);
        if (project != null) {
            channelName = project.name;
        }

        Intent intent = TaskWriteActivity.newFromNotificationIntent(context, projectId, taskId);
        // The request code and the notification id both use the int task id, so a later alarm for
        // the same task updates its intent and replaces its notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationHelper.NotificationBuilder(context)
                .setTicker(appname)
                .setContentTitle(channelName)
                .setContentText(task.title);
        builder.setContentIntent(pendingIntent);
        builder = builder
                .setSmallIcon(R.drawable.ic_stat_check_box)
                .setAutoCancel(true);

        // Lights
        builder.setLights(0xFF0080FF, 300, 100);

        // The shown timestamp is the task's alarm time, not the time of posting.
        builder = builder.setWhen(task.alarmTime);
        if (notify) {
            builder.setChannelId("alarm");
        }
        // On Android O and later, the channel's own vibration and sound settings apply instead of
        // these builder calls.
        if (pattern != null) {
            builder.setVibrate(pattern);
        }
        if (sound) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }

        // Fetched once and kept for later notifications.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.notify((int) taskId, builder.build());
    }

    public static void createAlarmChannel(final Context context) {
        // Channels exist only from Android O; earlier versions rely on the builder settings in
        // showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id set in showNotification.
            final String channel_id = "alarm";
            final String channel_name = context.getString(R.string.alarm);
            final NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    channel_name,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(0xFF0080FF);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratePattern);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The JVM's class initialization lock makes the single construction thread-safe without
     * synchronizing getInstance.
     */
    static final class InstanceHolder {
        // Created lazily on the first call to getInstance.
        private static final AlarmScheduler INSTANCE = new AlarmScheduler();
    }
}
