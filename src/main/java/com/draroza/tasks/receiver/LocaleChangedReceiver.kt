/*
 * Re-runs the setup of the alarm notification channel and the default notification channel when
 * the device locale changes. Any other broadcast action is ignored.
 */
package com.draroza.tasks.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draroza.base.common.NotificationHelper
import com.draroza.tasks.alarm.AlarmScheduler

internal class LocaleChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_LOCALE_CHANGED -> {
                AlarmScheduler.createAlarmChannel(context)
                NotificationHelper.createDefaultChannel(context)
            }

            else -> {
                // ignored
            }
        }
    }
}
