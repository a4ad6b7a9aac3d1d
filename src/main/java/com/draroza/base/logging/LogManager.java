/*
 * Logging setup whose only step, init, installs CrashReporter.
 */
package com.draroza.base.logging;

public final class LogManager
{
	public static void init()
	{
		CrashReporter.install();
	}
}
