/*
 * Reports warnings and unreached-code events to RemoteLogger asynchronously, and holds a
 * main-thread handler that turns a message into an on-screen alert plus a system notification.
 * logWarning and logUnreached check the Warning threshold first. logInternal then builds one text
 * block from the message, details and a stack trace and sends it with logAsync. The handler picks
 * its behaviour from Message.what and expects Message.obj to be the String to show. Because it is
 * bound to the main looper, it can be posted to from any thread while dialogs and toasts still
 * appear on the UI thread.
 */
package com.draroza.base.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.draroza.base.AppResources;
import com.draroza.base.BaseApplication;
import com.draroza.base.AppContext;
import com.draroza.base.activity.TestViewerActivity;
import com.draroza.base.common.AppInfo;
import com.draroza.base.common.NotificationHelper;
import com.draroza.base.util.StringBuilderPool;

import java.text.DateFormat;
import java.util.Date;

/**
 * DebugUtils
 * for be informed all kinds of exceptions
 */
public abstract class DebugNotifier
{
	/**
	 * Values of what: 0 (exception) and 1 (assert) share one branch and differ only by dialog
	 * title. 2 shows Not Reached!, 3 shows Debug!, and 4 only toasts. Any other value does
	 * nothing.
	 */
	private static Handler uiHandler = new Handler(Looper.getMainLooper())
	{
        @Override
        public final void handleMessage(Message msg)
        {
            // Read at handling time, not post time, so the dialog attaches to whatever activity is
            // current when the message reaches the main thread; null sends the alert to a toast
            // instead.
            Activity currentActivity = BaseApplication.getCurrentActivity();

            String message = (String) msg.obj;

            // Application context is used for toasts and notifications, which need no activity; if
            // it is null, both are skipped entirely.
            Application context = AppContext.getApplication();
            switch (msg.what)
            {
                case 0: // exception
                case 1: // assert false
                {
                    // first, show dialog, if current displayed activity is valid
                    if (currentActivity != null)
                    {
                        // msg.what is 0 or 1 here, so anything other than 0 reads as an assert
                        // failure.
                        String dialogTitle = (msg.what == 0 ? "Exception!" : "Assert failed!");

                        new AlertDialog.Builder(currentActivity)
                                .setTitle(dialogTitle)
                                .setMessage(message)
                                .setCancelable(true)
                                .show();
                    }
                    else
                    {
                        if (context != null)
                        {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    // second, make android os notification
                    if (context != null)
                    {
                        // Detail text shown when the notification is opened: timestamp,
                        // maker/model, package name with version name and code, a blank line, then
                        // the message.
                        StringBuilder notifyMsg = new StringBuilder();
                        notifyMsg.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                        notifyMsg.append("\n");
                        notifyMsg.append(android.os.Build.MANUFACTURER);
                        notifyMsg.append("/");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append("\n");

                        // If the package lookup fails, the package name is already appended but
                        // the version part and its newline are not, so the message starts on the
                        // line right after the package name.
                        try
                        {
                            notifyMsg.append(context.getPackageName());
                            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            notifyMsg.append(" [");
                            notifyMsg.append(info.versionName);
                            notifyMsg.append("] (");
                            notifyMsg.append(info.versionCode);
                            notifyMsg.append(")\n");
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        notifyMsg.append("\n").append(message);

                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", notifyMsg.toString());
                        // The intent is started from the application context, not an activity,
                        // which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.hashCode(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        String title = "DebugUtils: " + AppInfo.getPackageSimpleName();
                        NotificationCompat.Builder mBuilder = new NotificationHelper.NotificationBuilder(context)
                                .setTicker(title)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setSmallIcon(AppResources.Drawables.ic_launcher);
                        // The content intent, making a tap on the notification open the detail
                        // text.
                        mBuilder.setContentIntent(pendingIntent);

                        Notification noti = mBuilder.setAutoCancel(true).build();

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notification id is the message's hash code, so a repeated identical
                        // message replaces its earlier notification instead of stacking, while
                        // different messages normally each get their own.
                        manager.notify(message.hashCode(), noti);
                    }
                    break;
                }
                // Same dialog-or-toast then notification sequence as cases 0 and 1, only with a
                // fixed Not Reached! title.
                case 2: // unreached
                {
                    if (currentActivity != null)
                    {
                        new AlertDialog.Builder(currentActivity)
                                .setTitle("Not Reached!")
                                .setMessage(message)
                                .setCancelable(true)
                                .show();
                    }
                    else if (context != null)
                    {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                    if (context != null)
                    {
                        StringBuilder notifyMsg = new StringBuilder();
                        notifyMsg.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                        notifyMsg.append("\n");
                        notifyMsg.append(android.os.Build.MANUFACTURER);
                        notifyMsg.append("/");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append("\n");

                        try
                        {
                            notifyMsg.append(context.getPackageName());
                            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            notifyMsg.append(" [");
                            notifyMsg.append(info.versionName);
                            notifyMsg.append("] (");
                            notifyMsg.append(info.versionCode);
                            notifyMsg.append(")\n");
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        notifyMsg.append("\n").append(message);

                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", notifyMsg.toString());
                        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.hashCode(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        String title = "DebugUtils: " + AppInfo.getPackageSimpleName();
                        NotificationCompat.Builder mBuilder = new NotificationHelper.NotificationBuilder(context)
                                .setTicker(title)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setSmallIcon(AppResources.Drawables.ic_launcher);
                        mBuilder.setContentIntent(pendingIntent);

                        Notification noti = mBuilder.setAutoCancel(true).build();

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(message.hashCode(), noti);
                    }
                    break;
                }
                // Same sequence again with a Debug! dialog title.
                case 3: // debug alert
                {
                    if (currentActivity != null)
                    {
                        new AlertDialog.Builder(currentActivity)
                                .setTitle("Debug!")
                                .setMessage(message)
                                .setCancelable(true)
                                .show();
                    }
                    else if (context != null)
                    {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                    if (context != null)
                    {
                        StringBuilder notifyMsg = new StringBuilder();
                        notifyMsg.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                        notifyMsg.append("\n");
                        notifyMsg.append(android.os.Build.MANUFACTURER);
                        notifyMsg.append("/");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append("\n");

                        try
                        {
                            notifyMsg.append(context.getPackageName());
                            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            notifyMsg.append(" [");
                            notifyMsg.append(info.versionName);
                            notifyMsg.append("] (");
                            notifyMsg.append(info.versionCode);
                            notifyMsg.append(")\n");
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        notifyMsg.append("\n").append(message);

                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", notifyMsg.toString());
                        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.hashCode(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        String title = "DebugUtils: " + AppInfo.getPackageSimpleName();
                        NotificationCompat.Builder mBuilder = new NotificationHelper.NotificationBuilder(context)
                                .setTicker(title)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setSmallIcon(AppResources.Drawables.ic_launcher);
                        mBuilder.setContentIntent(pendingIntent);

                        Notification noti = mBuilder.setAutoCancel(true).build();

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(message.hashCode(), noti);
                    }
                    break;
                }
                // Toast only: no dialog and no notification; as the last case it needs no break.
                case 4: // toast debug alert
                {
                    if (context != null)
                    {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

	/**
	 * Builds one report and sends it with logAsync; msgType 1 maps to Error and every other value
	 * to Warning. Tags containing _NO_SERVER_LOGGING return before anything is built, so callers
	 * can opt out per call.
	 */
	private static void logInternal(int msgType, String tag, String message, String details, Throwable throwable)
	{
		if (tag != null && tag.contains("_NO_SERVER_LOGGING"))
		{
			return;
		}

		// The builder is handed back through recycle() below, which also yields the finished
		// String, so all appends must happen before that call.
		StringBuilder stackBuilder = StringBuilderPool.obtain();

		if (message != null && message.length() > 0)
		{
			stackBuilder.append(message).append("\n");
		}

		if (details != null && details.length() > 0)
		{
			// A blank line separates details from the stack trace. Example: message "E", details
			// "D" and a throwable give "E\nD\n\n" followed by the throwable's trace and a newline.
			stackBuilder.append(details).append("\n\n");
		}

		if (throwable != null)
		{
			// Log.getStackTraceString includes the cause chain, so the sent text describes the
			// throwable rather than the current call site.
			stackBuilder.append(Log.getStackTraceString(throwable)).append("\n");
		}
		else
		{
			// Without a throwable, the current thread's stack stands in for it. Frames from the
			// capture itself and any frame whose text contains this class's package name are
			// dropped, so logging-package frames vanish and the caller's frames remain. Example:
			// getThreadStackTrace, getStackTrace, DebugNotifier.logInternal,
			// DebugNotifier.logWarning, then a caller in another package gives only the caller
			// frame, written as "  at" plus the frame.
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for (StackTraceElement element : elements)
			{
				String elementStr = element.toString();
				if (!elementStr.contains("VMStack.getThreadStackTrace")
						&& !elementStr.contains("java.lang.Thread.getStackTrace")
						&& !elementStr.contains(DebugNotifier.class.getPackage().getName())
						)
				{
					stackBuilder.append("  at ").append(elementStr).append("\n");
				}
			}
		}

		String reportText = StringBuilderPool.recycle(stackBuilder);

		LogLevel level = (msgType == 1 ? LogLevel.Error : LogLevel.Warning);

		// Defaults are applied only after the opt-out check and the text build, so RemoteLogger
		// always receives a non-null tag and message.
		if (tag == null)
		{
			tag = "NoTag";
		}

		if (message == null)
		{
			message = "";
		}

		RemoteLogger.getInstance().logAsync(level.level, tag, message, reportText, null);
	}

	/**
	 * throwable must be non-null, as its toString() becomes the message. The Warning threshold is
	 * tested before logInternal, so nothing is formatted when warnings are filtered out.
	 */
	public static void logWarning(Throwable throwable, String tag, String details)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			logInternal(0, tag, throwable.toString(), details, throwable);
		}
	}

	/**
	 * msgType 2 still maps to Warning in logInternal, so given the same arguments this produces
	 * exactly the same logAsync call as logWarning.
	 */
	public static void logUnreached(Throwable throwable, String tag, String details)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			logInternal(2, tag, throwable.toString(), details, throwable);
		}
	}

}
