/*
 * Drives backup, restore and account reset through MainActivity's Google Drive menu against a
 * local DriveServer that keeps its files in a temp folder and is reached through the drive.server
 * system property. Each test adds a project with one task "Before", opens the activity on that
 * project, picks a menu item, then waits for a toast, dialog or list rows. The Drive work finishes
 * off the test thread, so the waits alternate idling the main looper with short sleeps. Files the
 * server stores, other than .properties ones, are the uploaded backups.
 */
package com.draroza.tasks.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.draroza.base.ServiceLocator;
import com.draroza.server.DriveServer;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.main.MainActivity;
import com.draroza.tasks.activity.main.TaskListTest;
import com.draroza.tasks.activity.main.tabs.ProjectTabFragment;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.MainDatabase;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Google Drive backup and restore of the database, against the Drive stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    Context app;
    File folder;
    DriveServer server;
    TaskTable tasks;
    long projectId;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("drive").toFile();
        // Port 0 lets the system pick a free port, which server.port() reports for the URL.
        server = new DriveServer(0, folder);
        System.setProperty("drive.server", "http://127.0.0.1:" + server.port() + "/");
        // Granted so backup goes straight to the account picker; one test denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        tasks = ServiceLocator.getOrCreate(TaskTable.class);
        projectId = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");
        add("Before");
        // The extra opens the activity on the new project, whose tab shownTitles later reads.
        Intent intent = new Intent(app, MainActivity.class).putExtra("activate_project_id", projectId);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("drive.server");
    }

    void add(String title) {
        tasks.insertTask(projectId, title, "", 0, 0, 0, 0, 0, false, new AlarmSettings(), 0, "");
    }

    @Test
    public void backupUploadsDatabaseAndRestoreBringsItBack() throws Exception {
        driveMenu(R.string.backup_google_drive);
        // no account yet: the account picker answers with one
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // 1000 is the request code the account picker is started with; the reset test checks for
        // it too.
        assertEquals(1000, picker.requestCode);
        // authAccount is the account-name key that account picker results use.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));
        await(() -> app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));

        File dbFile = new File(MainDatabase.getInstance().getReadableDatabase().getPath());
        // Exactly one backup file, byte for byte equal to the database file on disk.
        File[] stored = folder.listFiles((dir, name) -> !name.endsWith(".properties"));
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(dbFile.toPath()), Files.readAllBytes(stored[0].toPath()));

        // A task added after the backup must be gone once restore replaces the database.
        add("After");
        // Clears the earlier "done" toast so the next wait sees only restore's.
        ShadowToast.reset();
        driveMenu(R.string.restore_google_drive);
        await(() -> app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        // The list reloads asynchronously, so the titles are polled until rows appear.
        assertEquals(List.of("Before"), awaitValue(this::shownTitles));
        // Restore leaves the server with the same single backup.
        assertEquals(1, folder.listFiles((dir, name) -> !name.endsWith(".properties")).length);
    }

    @Test
    public void resetForgetsTheAccount() {
        // A stored account name makes backup skip the picker.
        controller.get().getPreferences(Context.MODE_PRIVATE).edit().putString("accountName", "me@example.com").apply();
        driveMenu(R.string.backup_google_drive);
        await(() -> app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        driveMenu(R.string.reset_google_drive_account_name);
        // Reset removes the stored name, so the next backup asks for an account again.
        assertNull(controller.get().getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
        driveMenu(R.string.backup_google_drive);
        assertEquals(1000, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void accountPermissionIsAskedBeforeThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        driveMenu(R.string.backup_google_drive);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        // the only activity started is the permission request, not the account picker
        assertEquals(1003, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // a denial that the system asks to explain shows why the permission is needed
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        // Delivers the denial straight to the activity, as the system would after the permission
        // dialog.
        controller.get().onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.need_contacts_permission), message.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A grant now continues to the account picker.
        controller.get().onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1000, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void restoreWithoutBackupChangesNothingAndServerErrorIsShown() {
        // An account is set but the server holds no backup.
        controller.get().getPreferences(Context.MODE_PRIVATE).edit().putString("accountName", "me@example.com").apply();
        driveMenu(R.string.restore_google_drive);
        await(() -> app.getString(R.string.there_is_no_data).equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped the upload fails.
        server.stop();
        driveMenu(R.string.backup_google_drive);
        // the error alert carries the failure's message
        await(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return ShadowDialog.getLatestDialog().isShowing() && message != null && message.getText().length() > 0;
        });
        // The folder is empty, with no backup or .properties file, so neither call stored
        // anything.
        assertEquals(0, folder.listFiles().length);
    }

    /** Titles of the rows the open project tab shows, once it has loaded some. */
    List<String> shownTitles() {
        // Returns null while no project tab has a view or its list is empty, which keeps
        // awaitValue polling.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ProjectTabFragment && f.getView() != null) {
                ListAdapter adapter = ((DragSortListView) f.getView().findViewById(R.id.list_view)).getInputAdapter();
                List<String> titles = new ArrayList<>();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    titles.add(((TaskNode) adapter.getItem(i)).title);
                }
                return titles.isEmpty() ? null : titles;
            }
        }
        return null;
    }

    /** Opens the Google Drive menu and picks the item with this label. */
    void driveMenu(int label) {
        MainActivity activity = controller.get();
        // Selects the toolbar's Drive item as a tap would, idles so the resulting menu appears,
        // then hands the label to TaskListTest.choose.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        activity.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_backup_restore_google_drive));
        idle();
        TaskListTest.choose(label);
    }

    /**
     * Polls up to 500 rounds of main-looper idle and a 10 ms sleep, about five seconds plus idling
     * time; the final assert fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            sleep();
        }
        assertEquals(true, done.getAsBoolean());
    }

    /**
     * Same polling as await, stopping at the first non-null value; assertNotNull fails the test if
     * none came.
     */
    static <T> T awaitValue(Supplier<T> value) {
        T result = null;
        for (int i = 0; i < 500 && (result = value.get()) == null; i++) {
            idle();
            sleep();
        }
        assertNotNull(result);
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep() {
        try {
            // Interruption is rethrown unchecked so callers need no throws clause.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
