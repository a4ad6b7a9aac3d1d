/*
 * Replaces the process-wide default uncaught-exception handler with one that writes the throwable
 * to logcat, reports it at Fatal level through RemoteLogger unless disabled, and then always
 * passes the same thread and throwable on to the handler that was the default before install().
 * install() must run before an uncaught exception for any of this to happen. disable() only turns
 * off the reporting step, not the logcat line or the chaining.
 */
package com.draroza.base.logging;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.draroza.base.AppContext;
import com.draroza.base.common.AppInfo;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UncaughtExceptionHandler
 * get all exception by the {@link Thread.UncaughtExceptionHandler}
 * and send to {@link RemoteLogger}
 */
public final class CrashReporter
{
	/**
	 * Default handler captured by install(); every uncaught exception is forwarded to it last, so
	 * whatever that handler does still happens after reporting.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler;
	private static Class<? extends Activity> activityClass;
	/**
	 * Cleared only by disable(); nothing here turns it back on.
	 */
	private static boolean enabled = true;

	private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public final void uncaughtException(Thread thread, Throwable throwable)
		{
			Log.e("Crash", "", throwable);

			// When disabled, the handler only writes to logcat and then chains.
			if (enabled)
			{
				Context context = AppContext.getApplication();

				StringBuilder buffer = new StringBuilder();
				buffer.append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
				buffer.append("\n");
				buffer.append(Build.MANUFACTURER);
				buffer.append(" ");
				buffer.append(Build.MODEL);
				buffer.append(" ");
				buffer.append(Build.DISPLAY);
				buffer.append("\n");

				try
				{
					buffer.append("App: ").append(context.getPackageName());
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					buffer.append(" ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
					buffer.append("Build datetime:").append(AppInfo.getBuildDate()).append("\n");
					buffer.append("OS Version:").append(Build.VERSION.SDK_INT).append("\n");
					buffer.append("OS Locale: ").append(Locale.getDefault().toString()).append("\n");
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(buffer.toString());
				stringBuilder.append(Log.getStackTraceString(throwable));

				// The RemoteLogger call runs synchronously on the failing thread and finishes
				// before control reaches the previous handler below.
				if (RemoteLogger.getInstance().shouldLog(LogLevel.Fatal))
				{
					RemoteLogger.getInstance().logBlocking(LogLevel.Fatal.level, "CRASH", throwable.toString(), stringBuilder.toString());
				}
			}

			previousHandler.uncaughtException(thread, throwable);
		}
	};

	public static void install()
	{
		activityClass = null;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	public static void disable()
	{
		enabled = false;
	}

	public static Class<? extends Activity> getActivityClass()
	{
		return activityClass;
	}
}
