/*
 * Keeps one process-wide LockState, created the first time SingletonHolder is used, and writes
 * passcode settings.
 */
package com.draroza.base.activity;

import com.draroza.base.common.StringUtils;
import com.draroza.base.prefs.AppSettings;

public final class LockState {
    public static final class SingletonHolder {
        private static final LockState instance = new LockState();

        public static LockState getInstance() {
            return instance;
        }
    }

    /**
     * Stays Long.MAX_VALUE when no passcode is enabled at creation.
     */
    public long leftAt = Long.MAX_VALUE;

    private LockState() {
        // with a passcode set, lock immediately
        if (AppSettings.enabledPasscode.getBoolean()) {
            leftAt = 0L;
        }
    }

    /**
     * An empty or null password clears the enabled flag but is still stored as given.
     */
    public static void setPassword(String password) {
        AppSettings.enabledPasscode.setBoolean(StringUtils.isNotEmpty(password));
        AppSettings.userPasscode.setString(password);
    }
}
