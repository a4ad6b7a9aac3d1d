/*
 * Version, name and build date of the running app, and its store page.
 */
package com.draroza.base.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.draroza.base.AppContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

public final class AppInfo {
    /**
     * Queries the PackageManager anew on every call. A NameNotFoundException for the app's own
     * package is rethrown as IllegalStateException, never returned as null.
     */
    private static PackageInfo packageInfo() {
        Context context = AppContext.getApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    /** Last part of the package name, e.g. "tasks". */
    public static String getPackageSimpleName() {
        // With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole name comes back,
        // e.g. "app" stays "app".
        String packageName = AppContext.getApplication().getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /** Time of the apk's classes.dex, empty when it can't be read. */
    public static String getBuildDate() {
        // Any failure falls to the catch and returns the empty string. That includes a missing
        // classes.dex entry, whose null getEntry result throws on getTime. The try-with-resources
        // closes the zip either way.
        try (ZipFile apk = new ZipFile(AppContext.getApplication().getApplicationInfo().sourceDir)) {
            return DateFormat.getDateTimeInstance().format(new Date(apk.getEntry("classes.dex").getTime()));
        } catch (Exception e) {
            return "";
        }
    }

    public static void openMarket(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme is tried first; the web store URL opens only when no activity
            // handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
