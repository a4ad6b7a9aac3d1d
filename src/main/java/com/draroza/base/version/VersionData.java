/*
 * Holds version and logging thresholds as public mutable fields, with no validation.
 */
package com.draroza.base.version;

public final class VersionData {
    public int code;
    public String description;
    public String logAcceptVersion;
    public int logSampling;
    public String logLevel;
    public int minVersion;
    public int recommendIntervalDay;
    public int recommendVersion;
    public int currentVersion;

    @Override
    public final String toString() {
        return "VersionData{minVersion=" + minVersion + ", currentVersion=" + currentVersion + ", recommendVersion=" + recommendVersion + ", recommendIntervalDay=" + recommendIntervalDay + ", description='" + description + "', logLevel='" + logLevel + "', logAcceptVersion='" + logAcceptVersion + "', logSampling=" + logSampling + ", code=" + code + "}";
    }
}
