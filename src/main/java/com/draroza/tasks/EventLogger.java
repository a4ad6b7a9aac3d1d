/*
 * Sends numbered app events to VerboseLogger's debug log under the tag EventLogger.
 */
package com.draroza.tasks;

import com.draroza.base.logging.VerboseLogger;

public final class EventLogger {
    public static void log(int eventId) {
        VerboseLogger.logDebug("EventLogger", "event=%d", eventId);
    }
}
