/*
 * Builds project P with a task A that has a memo and a child A1, expands A, and opens MainActivity
 * on that project through its activate_project_id extra. Each test picks an entry from the
 * Export/Import dialog by label, then answers the folder picker or file chooser. It then checks
 * the written JSON or CSV file, the Share chooser intent, or the tasks imported into another
 * project. Files go to a new folder on external storage whose name includes System.nanoTime, so
 * each run starts in an empty folder.
 */
package com.draroza.tasks.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.draroza.base.ServiceLocator;
import com.draroza.base.activity.SelectDirectoryActivity;
import com.draroza.base.common.FileUtils;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskJson;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Export of the open project to a JSON or CSV file with Share, and import of a JSON file, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    Context app;
    TaskTable tasks;
    long projectId;
    File folder;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tasks = ServiceLocator.getOrCreate(TaskTable.class);
        projectId = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");
        long a = tasks.insertTask(projectId, "A", "memo", 0, 0, 0, 0, 0, false, new AlarmSettings(), 0, "");
        tasks.insertTask(projectId, "A1", "", 1, a, 0, 0, 0, false, new AlarmSettings(), 0, "");
        tasks.setExpanded(tasks.getTask(a), true);
        folder = new File(Environment.getExternalStorageDirectory(), "export" + System.nanoTime());
        assertTrue(folder.mkdirs());
        Intent intent = new Intent(app, MainActivity.class).putExtra("activate_project_id", projectId);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The project's tasks load off the main thread. The loop waits up to about 3 seconds, 300
        // rounds of idle plus 10 ms, for the current project and its root tasks.
        for (int i = 0; i < 300 && (activity.getCurrentProject() == null || activity.getCurrentProject().rootTasks == null); i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(activity.getCurrentProject().rootTasks);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu Export/Import, then the item with this label. */
    void exportImport(int label) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        activity.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_export_import_project));
        idle();
        // Items are matched by their label text, not by position, so the helper works whatever
        // order the dialog uses. A missing label fails the test.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (app.getString(label).equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(label));
    }

    /** Exports with this label, answering the folder picker with the test folder; returns the written file. */
    File export(int label, int requestCode) {
        exportImport(label);
        ShadowActivity shadow = shadowOf(activity);
        // The export first asks for a folder through an activity started for a result. The request
        // code tells the exports apart: these tests expect 6 for JSON and 4 for CSV.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        // The picker's answer is given directly as an Intent that holds the folder in its path
        // extra.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("path", folder.getAbsolutePath()));
        idle();
        // The dialog shown after writing contains the written file's full path. The file is found
        // as the one folder entry whose absolute path appears in that message, and exactly one
        // must match.
        String message = String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        File[] files = folder.listFiles((dir, name) -> message.contains(new File(dir, name).getAbsolutePath()));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void exportJsonWritesUniqueFilesAndShares() throws Exception {
        // The file name is the project name plus the format's extension.
        File first = export(R.string.export_to_json_file, 6);
        assertEquals("P.json", first.getName());
        // The file parses back through TaskJson into the same tree: A at the root with A1 as its
        // first child.
        List<TaskNode> tree = TaskJson.fromJson(new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
        assertEquals("A", tree.get(0).title);
        assertEquals("A1", tree.get(0).children.get(0).title);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the result dialog shares the file. The started intent is a
        // chooser that wraps an ACTION_SEND in EXTRA_INTENT, and its stream is a content URI under
        // the app's FileProvider authority, not a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.draroza.tasks.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/P.json"));

        // Exporting again to the same folder keeps the first file and finds a free name by adding
        // ~2 before the extension.
        File second = export(R.string.export_to_json_file, 6);
        assertEquals("P~2.json", second.getName());
        assertTrue(first.exists());
    }

    @Test
    public void exportToThePickersFirstFolderSharesAContentLink() throws Exception {
        // Storage permissions are granted so the real directory picker can list folders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        exportImport(R.string.export_to_json_file);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker intent is run in a real SelectDirectoryActivity, given about a second of
        // looper flushes and sleeps to load, and then confirmed with its select item. That item
        // returns the directory it had open at start.
        SelectDirectoryActivity select = Robolectric.buildActivity(SelectDirectoryActivity.class, picker).setup().get();
        for (int i = 0; i < 100; i++) {
            idle();
            Thread.sleep(10);
        }
        select.onOptionsItemSelected(new RoboMenuItem(com.draroza.base.R.id.menu_select_directory));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        // That directory is the first one from FileUtils.getExternalFilesDirs, and P.json must now
        // exist there. Sharing still hands out a content URI.
        assertTrue(new File(FileUtils.getExternalFilesDirs()[0], "P.json").exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Uri stream = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/P.json"));
    }

    @Test
    public void sharePlainTextSendsTheIndentedCheckList() {
        exportImport(R.string.share_project_plain_text);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Each line is an unchecked box followed by the title, with four spaces in front for each
        // depth level.
        assertEquals("⬜A\n    ⬜A1\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportCsvWritesTheTabIndentedTree() throws Exception {
        File csv = export(R.string.export_to_csv_file, 4);
        assertEquals("P.csv", csv.getName());
        // The CSV uses one tab per depth level instead, and A's memo follows its title after a tab
        // on the same line.
        assertEquals("⬜A\tmemo\n\t⬜A1\n", new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    /** Import from JSON through the file chooser, with the storage permission held. */
    void importFile(File file) {
        // With READ_EXTERNAL_STORAGE already granted, Import must not ask for it again and goes
        // straight to the file chooser. The chooser is a framework android.app.AlertDialog, not
        // one of the AppCompat dialogs used elsewhere.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        exportImport(R.string.import_from_json_file);
        assertNull("a held permission is asked again", shadowOf(activity).getLastRequestedPermission());
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // open the test folder, then the file
        for (File step : new File[]{file.getParentFile(), file}) {
            ListView lv = chooser.getListView();
            int index = -1;
            // The entries are File objects matched by equality. If several match, the last one is
            // used, and no match fails the test.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (step.equals(lv.getAdapter().getItem(i))) index = i;
            }
            assertTrue("no entry " + step, index >= 0);
            lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
            idle();
        }
    }

    @Test
    public void importJsonOffersCloneAndInsertsTheTree() throws Exception {
        // Q is the import target, and the JSON holds R with one child R1.
        long target = ServiceLocator.getOrCreate(ProjectTable.class).addProject("Q");
        TaskNode root = new TaskNode();
        root.title = "R";
        TaskNode child = new TaskNode();
        child.title = "R1";
        root.addChild(child);
        File file = new File(folder, "in.json");
        Files.write(file.toPath(), TaskJson.toJson(Collections.singletonList(root)).getBytes(StandardCharsets.UTF_8));
        importFile(file);

        // After the file is read, a dialog lists the projects to copy into, and Q is found in it
        // by name.
        AlertDialog clone = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = clone.getListView();
        int q = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if ("Q".equals(String.valueOf(lv.getAdapter().getItem(i)))) q = i;
        }
        lv.performItemClick(lv.getAdapter().getView(q, null, lv), q, q);
        idle();

        // As used here, a parent of -1 lists every task in the project and a task id lists that
        // task's children. So both R and R1 must land in Q, with R1 under R.
        List<String> titles = new ArrayList<>();
        for (TaskNode node : tasks.getTasksByProject(target, -1)) {
            titles.add(node.title);
        }
        assertEquals(List.of("R", "R1"), titles);
        List<TaskNode> children = tasks.getTasksByProject(target, tasks.getTasksByProject(target, 0).get(0).id);
        assertEquals("R1", children.get(0).title);
    }

    @Test
    public void importAsksStoragePermissionThenOpensTheChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        exportImport(R.string.import_from_json_file);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With the permission denied, Import asks for it with request code 0 and shows no chooser
        // yet.
        assertEquals(0, request.requestCode);
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting the permission and reporting the result for the same request code opens the
        // chooser.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void importRefusesJsonOfAnotherApp() throws Exception {
        File file = new File(folder, "other.json");
        // Every occurrence of this app's package name in the JSON is swapped for another one, and
        // the import must then fail with the generic error toast.
        String json = TaskJson.toJson(Collections.singletonList(new TaskNode())).replace(app.getPackageName(), "com.other.app");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        importFile(file);
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        // no clone dialog: the latest dialog is still the closed chooser
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
