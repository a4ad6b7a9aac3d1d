package com.draroza.tasks.drive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

// Placeholder until the Drive client jars are on the shared class path (tasks-drive).
public final class DriveBackupHelper {
    public final Activity activity;
    public final Context context;
    public final Credential credential = new Credential();
    public boolean backupMode;

    public DriveBackupHelper(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public void startSync() {
    }

    public void showError(String message) {
    }

    public static final class Credential {
        public void setSelectedAccountName(String name) {
        }
    }

    public static final class PermissionRequestListener implements DialogInterface.OnClickListener {
        public PermissionRequestListener(DriveBackupHelper helper) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
