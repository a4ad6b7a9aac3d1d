/*
 * Maps five log severities to android.util.Log priorities, which shouldLog compares.
 */
package com.draroza.base.logging;

import android.util.Log;

public enum LogLevel
{
	Verbose(Log.VERBOSE), Debug(Log.DEBUG), Warning(Log.WARN), Error(Log.ERROR), Fatal(Log.ASSERT);

	public final int level;

	LogLevel(int level)
	{
		this.level = level;
	}
}
