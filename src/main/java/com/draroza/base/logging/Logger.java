/*
 * Deprecated assertion and diagnostic helper that sends assert failures and unreached-code reports
 * to RemoteLogger asynchronously, always with the caller's current stack trace attached. The
 * public check and log methods first test RemoteLogger's threshold, then call log(). log() formats
 * optional details with String.format, appends the filtered stack via appendStackTrace, and picks
 * level and tag from msgType. A main-looper handler here maps Message.what 1 to 4 to dialogs,
 * toasts and notifications in the same way as DebugNotifier's, with Message.obj as the String to
 * show.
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

@Deprecated
public abstract class Logger
{
	/**
	 * Handles what 1 (assert), 2 (unreached), 3 (debug) and 4 (toast only); unlike DebugNotifier
	 * there is no case 0, so such messages are ignored. It runs on the main thread, so it can be
	 * posted to from anywhere.
	 */
	private static Handler uiHandler = new Handler(Looper.getMainLooper())
	{
        @Override
        public final void handleMessage(Message msg)
        {
            // Looked up when the message is handled; a null activity falls back to a toast on the
            // application context.
            Activity currentActivity = BaseApplication.getCurrentActivity();

            String message = (String) msg.obj;

            // Application context for toasts and notifications; when it is null, only an activity
            // dialog can appear.
            Application context = AppContext.getApplication();
            switch (msg.what)
            {
                case 1: // assert false
                {
                    // This branch handles only what 1, so its title is fixed.
                    String dialogTitle = "Assert failed!";

                    // first, show dialog, if current displayed activity is valid
                    if (currentActivity != null)
                    {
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
                        // Header differs from DebugNotifier's: maker, model and build display
                        // string are separated by spaces.
                        StringBuilder notifyMsg = new StringBuilder();
                        notifyMsg.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                        notifyMsg.append("\n");
                        notifyMsg.append(android.os.Build.MANUFACTURER);
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.DISPLAY);
                        notifyMsg.append("\n");

                        // On NameNotFoundException the package name stays but the version part is
                        // dropped; the alert and notification are still posted.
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

                        // The detail intent carries the bare message text.
                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", message);
                        // Needed because the activity is started from the application context
                        // rather than from an activity.
                        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.hashCode(), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        String title = "DebugUtils: " + AppInfo.getPackageSimpleName();
                        NotificationCompat.Builder mBuilder = new NotificationHelper.NotificationBuilder(context)
                                .setTicker(title)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setSmallIcon(AppResources.Drawables.ic_launcher);
                        // The content intent, so tapping the notification fires the detail intent.
                        mBuilder.setContentIntent(pendingIntent);

                        Notification noti = mBuilder.setAutoCancel(true).build();

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Equal messages share a hash code and so replace one another's
                        // notification; distinct messages usually post separately.
                        manager.notify(message.hashCode(), noti);
                    }
                    break;
                }
                // Same alert-then-notification steps as the assert case, titled Not Reached!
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

                    // The notification step runs whenever the application context exists, whether
                    // or not a dialog or toast was shown.
                    if (context != null)
                    {
                        StringBuilder notifyMsg = new StringBuilder();
                        notifyMsg.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
                        notifyMsg.append("\n");
                        notifyMsg.append(android.os.Build.MANUFACTURER);
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.DISPLAY);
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

                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", message);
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
                // Same steps again under a Debug! title.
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
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.MODEL);
                        notifyMsg.append(" ");
                        notifyMsg.append(android.os.Build.DISPLAY);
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

                        Intent detailIntent = TestViewerActivity.createTextIntent(context, "DebugUtils", message);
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
                // Only a toast, and only when the application context exists.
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
	 * Appends the current thread's stack one frame per line as "  at" plus the frame. It skips the
	 * two frames of the capture itself and every frame whose text contains this class's package
	 * name. Since log() and the public helpers live in that package, the first frames kept are the
	 * caller's. Example: Thread.getStackTrace, Logger.appendStackTrace, Logger.log,
	 * Logger.checkTrue, then a caller in another package leaves only the caller's line.
	 */
	private static void appendStackTrace(StringBuilder stackBuilder)
	{
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : elements)
		{
			String elementStr = element.toString();
			if (!elementStr.contains("VMStack.getThreadStackTrace")
					&& !elementStr.contains("java.lang.Thread.getStackTrace")
					&& !elementStr.contains(Logger.class.getPackage().getName())
					)
			{
				stackBuilder.append("  at ").append(elementStr).append("\n");
			}
		}
	}

	/**
	 * msgType 1 gives Error level with tag ASSERT; any other value gives Warning with tag NOT
	 * Reached. details is a format pattern applied to params, so a literal % in it must be doubled
	 * or String.format throws; null or empty details skips formatting entirely. No shouldLog check
	 * happens here, so callers do that first.
	 */
	public static void log(int msgType, String message, String details, Object... params)
	{
		StringBuilder stackBuilder = StringBuilderPool.obtain();

		if (message != null && message.length() > 0)
		{
			stackBuilder.append(message).append("\n");
		}

        // A single newline follows details here, unlike DebugNotifier's blank line before the
        // stack.
        if (details != null && details.length() > 0)
        {
            stackBuilder.append(String.format(details, params)).append("\n");
        }

        // The stack is always the current call site, even when message came from a throwable; the
        // throwable's own trace is never added.
        appendStackTrace(stackBuilder);

		// recycle() gives back the built text that is sent below.
		String reportText = StringBuilderPool.recycle(stackBuilder);

		LogLevel level = (msgType == 1 ? LogLevel.Error : LogLevel.Warning);

		String tag = (msgType == 1 ? "ASSERT" : "NOT Reached");

		// A null message, as from logFormat, is sent as an empty string.
		if (message == null)
		{
			message = "";
		}

		RemoteLogger.getInstance().logAsync(level.level, tag, message, reportText, null);
	}

	/**
	 * Reports only a failed check, at Error level with tag ASSERT, carrying the fixed text and the
	 * caller's stack; nothing is thrown, so execution continues past the failed check.
	 */
	public static void checkNotNull(Object object)
	{
		if (object == null)
		{
			if (RemoteLogger.getInstance().shouldLog(LogLevel.Error))
			{
				log(1, "check notNull failed!", "");
			}
		}
	}

	/**
	 * Same reporting as checkNotNull, triggered when bValue is false.
	 */
	public static void checkTrue(boolean bValue)
	{
		if (!bValue)
		{
			if (RemoteLogger.getInstance().shouldLog(LogLevel.Error))
			{
				log(1, "check True failed!", "");
			}
		}
	}

	/**
	 * Gated on the Warning threshold, while msgType 1 makes log() send it at Error with tag
	 * ASSERT. The throwable must be non-null.
	 */
	public static void assertThrowable(Throwable throwable)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			log(1, throwable.toString(), null);
		}
	}

	/**
	 * Sends an empty message; the report is just the tag NOT Reached and the caller's stack.
	 */
	public static void logUnreached()
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			log(2, "", "");
		}
	}

	/**
	 * msgFmt is the format pattern and message is null, so the sent text is the formatted string
	 * plus the stack, with an empty message field.
	 */
	@Deprecated
	public static void logFormat(String msgFmt, Object... params)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			log(2, null, msgFmt, params);
		}
	}

	/**
	 * Sends throwable.toString() with the current stack, not the throwable's trace; throwable must
	 * be non-null.
	 */
	public static void logThrowable(Throwable throwable)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			log(2, throwable.toString(), null);
		}
	}

	/**
	 * Like logThrowable, with msgFmt formatted against params and placed between the throwable
	 * line and the stack.
	 */
	public static void logThrowableMessage(Throwable throwable, String msgFmt, Object... params)
	{
		if (RemoteLogger.getInstance().shouldLog(LogLevel.Warning))
		{
			log(2, throwable.toString(), msgFmt, params);
		}
	}
}
