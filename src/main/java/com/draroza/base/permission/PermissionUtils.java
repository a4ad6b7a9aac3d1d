/*
 * Checks and requests Android runtime permissions and opens the app's system details screen. Below
 * API 23 every permission counts as granted, because permissions are then granted at install. The
 * request methods return true when nothing was missing. False means a system request was started,
 * and its outcome arrives later through the activity's permission result callback, which
 * PermissionResult can summarise.
 */
package com.draroza.base.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draroza.base.AppContext;
import com.draroza.base.logging.Logger;

/**
 * Runtime permission Utils for Marshmallow
 */
public final class PermissionUtils {
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 지정된 권한들이 허용되었는지 체크한다
     *
     * @param permissions 권한 배열
     * @return 지정된 permission 중 하나라도 허용되지 않았으면 false
     */
    @Deprecated
    public static boolean hasPermissions(String[] permissions) {
        Application context = AppContext.getApplication();
        // Returns false at the first denied permission; an empty array counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(context, permission);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean requestPermissions(Activity activity,
                                             String[] permissions, int requestCode) {
        // Only the missing case starts a request. requestCode comes back with the result so
        // callers can tell requests apart.
        boolean granted = hasPermissions(permissions);
        if (!granted) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return granted;
    }

    public static boolean requestPermission(Activity activity,
                                            String permission) {
        boolean granted;
        Application context = AppContext.getApplication();
        // Same check as hasPermissions, applied to a single permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = ContextCompat.checkSelfPermission(
                    context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = true;
        }

        if (!granted) {
            // Uses the fixed request code 1003, which the result handler must match.
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission}, 1003);
        }
        return granted;
    }

    public static boolean hasStoragePermissions() {
        return hasPermissions(storagePermissions);
    }

    /**
     * Targets this package through a package: URI. Failures such as no matching settings activity
     * are logged, not thrown.
     */
    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Opens the same screen, but started for a result under request code 101, so the activity is
     * called back when the user returns.
     */
    public static void openAppSettingsForResult(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 101);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

}
