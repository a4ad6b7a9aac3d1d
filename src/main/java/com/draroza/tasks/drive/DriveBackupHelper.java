/*
 * Uploads or restores the app's database through Drive. startSync first makes sure an account is
 * chosen, then runs sync on a background task whose result message is shown as a toast, or as an
 * error dialog on failure. sync finds the database file by name in the app data space, then either
 * uploads the local file or downloads the copy over the local database. backupMode picks the
 * direction and must be set before startSync. A successful restore recreates the activity.
 */
package com.draroza.tasks.drive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.permission.PermissionUtils;
import com.draroza.base.task.BackgroundTask;
import com.draroza.tasks.R;
import com.draroza.tasks.database.MainDatabase;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Backs up the app's database to the app data folder of the user's Google Drive and restores it.
 * The system property "drive.server" points the client at another server root.
 */
public final class DriveBackupHelper {
    /**
     * Drive's name for the hidden per-app space, used both as the list space and as the parent of
     * new files.
     */
    private static final String APP_DATA_FOLDER = "appDataFolder";

    public final Activity activity;
    public final Context context;
    public final GoogleAccountCredential credential;
    /**
     * True uploads and false restores. It is read on the background thread in sync and again in
     * onPostExecute.
     */
    public boolean backupMode;

    public DriveBackupHelper(Activity activity) {
        this.activity = activity;
        this.context = activity;
        // The DRIVE_APPDATA scope reaches only the app data space.
        credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_APPDATA));
    }

    public void startSync() {
        // With no account chosen, chooseAccount runs instead and calls startSync again once a
        // stored name is found.
        if (credential.getSelectedAccountName() == null) {
            chooseAccount();
            return;
        }
        SyncTask task = new SyncTask();
        task.attach(activity);
        task.executeForResult();
    }

    private void chooseAccount() {
        // request 1003 comes back to MainActivity.handlePermissionResult
        if (!PermissionUtils.requestPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
            return;
        }
        // A name kept in the activity's preferences is reused without showing a chooser.
        String accountName = activity.getPreferences(Context.MODE_PRIVATE).getString("accountName", null);
        if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            startSync();
        } else {
            // The chooser's result arrives in the activity's onActivityResult with request code
            // 1000.
            activity.startActivityForResult(credential.newChooseAccountIntent(), 1000);
        }
    }

    public void showError(String message) {
        Dialogs.showAlert(context, message);
    }

    private int sync() throws IOException {
        // The system property drive.server replaces the root URL; otherwise Drive.DEFAULT_ROOT_URL
        // is used.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty("drive.server", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getPackageName())
                .build();
        MainDatabase database = MainDatabase.getInstance();
        // Opening the database here is how its file path is learned.
        java.io.File dbFile = new java.io.File(database.getReadableDatabase().getPath());
        List<File> files = drive.files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setQ("name = '" + dbFile.getName() + "'")
                .execute().getFiles();
        // When several files match the name, only the first is used; a null or empty list means no
        // backup exists.
        File backup = files == null || files.isEmpty() ? null : files.get(0);

        if (backupMode) {
            // closing checkpoints the journal into the file
            database.close();
            FileContent content = new FileContent("application/x-sqlite3", dbFile);
            if (backup == null) {
                drive.files().create(new File().setName(dbFile.getName())
                        .setParents(Collections.singletonList(APP_DATA_FOLDER)), content).execute();
            } else {
                // Empty metadata keeps the file's name and parent and replaces only its content.
                drive.files().update(backup.getId(), new File(), content).execute();
            }
            return R.string.done;
        }

        if (backup == null) {
            // A restore with no backup returns a message and leaves the local database untouched.
            return R.string.there_is_no_data;
        }
        java.io.File download = new java.io.File(context.getCacheDir(), dbFile.getName());
        // Downloading to the cache first means a failed download throws before the live database
        // is closed or touched.
        try (OutputStream out = new FileOutputStream(download)) {
            drive.files().get(backup.getId()).executeMediaAndDownloadTo(out);
        }
        database.close();
        // The WAL, shared-memory and rollback journal files are removed so SQLite does not apply
        // stale changes to the restored file.
        new java.io.File(dbFile.getPath() + "-wal").delete();
        new java.io.File(dbFile.getPath() + "-shm").delete();
        new java.io.File(dbFile.getPath() + "-journal").delete();
        FileUtils.copyFile(download, dbFile);
        download.delete();
        return R.string.done;
    }

    final class SyncTask extends BackgroundTask.ResultTask<Integer> {
        @Override
        protected Integer compute() {
            try {
                return sync();
            } catch (IOException e) {
                // The IOException is wrapped in an unchecked one, because compute declares none.
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        @Override
        protected void onPostExecute(Integer messageId) {
            // A null result marks failure, and the task's stored exception message is shown, or
            // null if there is none.
            if (messageId == null) {
                showError(exception == null ? null : exception.getMessage());
                return;
            }
            ToastHelper.showResourceToastDefault(messageId);
            // Only a completed restore recreates the activity; a restore that found no data does
            // not.
            if (!backupMode && messageId == R.string.done) {
                // reload the projects and tabs from the restored database
                activity.recreate();
            }
        }
    }

    /**
     * A dialog button listener that opens the system settings page for the helper's context.
     */
    public static final class PermissionRequestListener implements DialogInterface.OnClickListener {
        private final DriveBackupHelper helper;

        public PermissionRequestListener(DriveBackupHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // the account permission was refused for good: only the app settings can grant it now
            PermissionUtils.openAppSettings(helper.context);
        }
    }
}
