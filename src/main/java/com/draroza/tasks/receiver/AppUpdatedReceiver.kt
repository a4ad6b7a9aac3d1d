/*
 * Re-posts every stored task notification through TaskNotifier when this app's package is
 * replaced. A null intent or any other action falls through and does nothing.
 */
package com.draroza.tasks.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draroza.tasks.activity.main.TaskNotifier

/**
 * 앱이 업데이트되면 알림들을 다시 띄운다.
 */
internal class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                TaskNotifier(context).postAllNotifications()
            }

            else -> {
                // ignored
            }
        }
    }
}
