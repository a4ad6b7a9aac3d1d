/*
 * Handles cancel requests built by createCancelIntent: it dismisses the posted system notification
 * and deletes the matching stored row from NotificationTable. The intent carries a type extra plus
 * two separate ids, one for the system notification and one for the table row. An intent with a
 * missing or different type does nothing.
 */
package com.draroza.tasks.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draroza.tasks.database.NotificationTable

class NotificationEventReceiver : BroadcastReceiver() {
    companion object ReceiverTag {
        @JvmStatic
        fun createCancelIntent(context: Context, notiDtoId: Long, notificationId: Int): Intent {
            return Intent(context, NotificationEventReceiver::class.java)
                .putExtra(EXTRA_KEY_TYPE, TYPE_CANCEL_NOTIFICATION)
                .putExtra(EXTRA_KEY_NOTIFICATION_ID, notificationId)
                .putExtra(NOTIDTO_ID, notiDtoId)
        }

        private const val EXTRA_KEY_TYPE = "type"

        private const val TYPE_CANCEL_NOTIFICATION = "type_cancel_notification"

        private const val EXTRA_KEY_NOTIFICATION_ID = "notification_id"
        private const val NOTIDTO_ID = "notidto_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(EXTRA_KEY_TYPE)) {
            TYPE_CANCEL_NOTIFICATION -> {
                // Missing extras fall back to 0 for both the notification id and the row id.
                val notificationId = intent.getIntExtra(EXTRA_KEY_NOTIFICATION_ID, 0)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)

                val notiDtoId = intent.getLongExtra(NOTIDTO_ID, 0)
                NotificationTable.instance.deleteById(notiDtoId)
            }
        }
    }
}
