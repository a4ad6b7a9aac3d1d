/*
 * The app's default notification channel, named after the app, and a builder that posts to it.
 */
package com.draroza.base.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class NotificationHelper {
    public static final String DEFAULT_CHANNEL_ID = "default";

    /** Creates the channel, or renames it after a locale change. */
    public static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static class NotificationBuilder extends NotificationCompat.Builder {
        public NotificationBuilder(Context context) {
            super(context, DEFAULT_CHANNEL_ID);
        }
    }
}
