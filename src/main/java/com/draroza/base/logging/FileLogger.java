/*
 * Appends debug lines to files/log.txt of the app; only in a debuggable build.
 */
package com.draroza.base.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.draroza.base.AppContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public final class FileLogger
{
	public static boolean isEnabled()
	{
		// True only when the app's ApplicationInfo has FLAG_DEBUGGABLE. log does not consult this,
		// so callers check it first.
		return (AppContext.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Synchronized, so lines from several threads are appended whole. The file is reopened in
	 * append mode on each call.
	 */
	public static synchronized void log(String tag, String msgFmt, Object... params)
	{
		Context context = AppContext.getApplication();
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log.txt"), true))
		{
			writer.write(DateFormat.getDateTimeInstance().format(new Date()) + " " + tag + ": " + String.format(msgFmt, params) + "\n");
		}
		catch (IOException e)
		{
			// An I/O failure is only reported to logcat, under the same tag.
			Log.w(tag, e);
		}
	}
}
