/*
 * Returns the process Application, cached after the first lookup; it comes from BaseApplication's
 * instance, so calls made before BaseApplication.onCreate throw.
 */
package com.draroza.base;

import android.app.Application;

public final class AppContext {
    private static Application application;

    public static Application getApplication() {
        if (application != null)
            return application;

        application = BaseApplication.getInstance();

        if (application == null)
            throw new RuntimeException("getApplication() is null");

        return application;
    }
}
