/*
 * Holds a task's alarm choices. schedule always cancels the task's existing alarm first and then,
 * if enabled, sets one at triggerTime and shows a toast with the formatted time. The static
 * helpers test bits of an alarm flags value: 1 wake, 2 vibrate, 4 notify, 8 sound.
 */
package com.draroza.tasks.alarm;

import com.draroza.base.AppContext;
import com.draroza.base.common.ToastHelper;
import com.draroza.tasks.R;

public final class AlarmSettings {
    public boolean enabled;
    public int repeatFlags;
    public long triggerTime;

    /**
     * The default 3 turns on wake and vibrate.
     */
    public int alarmFlags = 3;

    public final void schedule(long taskId) {
        AlarmScheduler.getInstance().cancelAlarm(taskId);
        if (enabled) {
            AlarmScheduler.getInstance().setAlarm(taskId, triggerTime);
            ToastHelper.showToastInternal(AppContext.getApplication().getString(R.string.set_alarm_succeeded, AlarmTimeUtils.formatDateTime(triggerTime)), true);
        }
    }

    public static boolean isWakeFlag(int flag) {
        return (flag & 0x1) > 0;
    }

    public static boolean isVibrateFlag(int flag) {
        return (flag & 0x2) > 0;
    }

    public static boolean isNotifyFlag(int flag) {
        return (flag & 0x4) > 0;
    }

    public static boolean isSoundFlag(int flag) {
        return (flag & 0x8) > 0;
    }
}
