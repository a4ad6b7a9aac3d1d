/*
 * Summarises the outcome of a runtime permission request for one activity. granted is true only
 * when results arrived and every entry is PERMISSION_GRANTED. rationaleNeeded is true when the
 * platform advises explaining at least one of the requested permissions.
 */
package com.draroza.base.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public final class PermissionResult {
    private final Activity activity;
    public boolean granted = true;
    public final int requestCode;
    public boolean rationaleNeeded = false;

    public PermissionResult(Activity activity,
                            int requestCode, String[] permissions, int[] grantResults) {
        this.activity = activity;
        this.requestCode = requestCode;
        // an interrupted request comes back with no results and grants nothing
        granted = grantResults.length > 0;

        for (int rst : grantResults) {
            if (rst != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // Stops at the first permission that needs a rationale, since one is enough to set the
        // flag.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                rationaleNeeded = true;
                break;
            }
        }
    }

    /**
     * Compares by identity, so a recreated instance of the same activity does not match.
     */
    public final boolean isForActivity(Activity activity) {
        return this.activity == activity;
    }
}
