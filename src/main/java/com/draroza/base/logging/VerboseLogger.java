/*
 * Passes debug messages to FileLogger when Debug clears a fixed Verbose minimum and FileLogger
 * reports itself enabled.
 */
package com.draroza.base.logging;

public abstract class VerboseLogger
{
	private static LogLevel minLevel = LogLevel.Verbose;

	public static void logDebug(String tag, String msgFmt, Object... params)
	{
		if (LogLevel.Debug.level >= minLevel.level)
		{
			String message = String.format(msgFmt, params);

			if (FileLogger.isEnabled())
			{
				FileLogger.log(tag, msgFmt, params);
			}
		}
	}
}
