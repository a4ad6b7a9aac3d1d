/*
 * Exercises one project tab's task list inside a real MainActivity under Robolectric. setUp seeds
 * a new project with root tasks A (expanded, with depth-1 children A1 and A2) and B. launch opens
 * the activity on that project, takes the tab's TaskListController and waits until its background
 * load has filled rootTasks. Tests act through row views, toolbar menu items and dialogs, idling
 * the main looper after each step. They then check both the database through TaskTable and the
 * adapter's visible rows. TaskNotifierTest reuses these helpers through an instance of this class,
 * so setUp has to run before launch.
 */
package com.draroza.tasks.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.draroza.base.ServiceLocator;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.TaskWriteActivity;
import com.draroza.tasks.activity.main.tabs.ProjectTabFragment;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The task list of one project tab, driven through the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    Context app;
    TaskTable tasks;
    /**
     * Row ids of the seeded project and tasks: a is the parent of a1 and a2, and b is a second
     * root task.
     */
    long projectId, a, a1, a2, b;
    /**
     * Both this and list are set only by launch, and every view helper below reads them.
     */
    MainActivity activity;
    TaskListController list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the app's database stays open across tests, so the prefs these tests change go back to their defaults
        TaskPrefs.completeTaskByClick.set(true);
        TaskPrefs.cannotCheckUnlessAllChecked.set(false);
        TaskPrefs.checkParentAllChecked.set(false);
        TaskPrefs.uncheckParentWhenChildUnchecked.set(false);
        TaskPrefs.completeChildTaskListAlso.set(false);
        TaskPrefs.moveTaskBottomWhenCompleted.set(false);
        tasks = ServiceLocator.getOrCreate(TaskTable.class);
        // Each setUp adds a fresh project named P, so this tab shows only the four tasks seeded
        // here.
        projectId = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");
        a = add("A", 0, 0);
        a1 = add("A1", a, 1);
        a2 = add("A2", a, 1);
        b = add("B", 0, 0);
        // Expanding A makes A1 and A2 appear as adapter rows at launch; row lookups for the
        // children and the collapse tests depend on it.
        tasks.setExpanded(tasks.getTask(a), true);
    }

    /**
     * The caller gives the title, parent id and depth (0 and 0 for a root, a and 1 for a child);
     * every other argument is zero, empty or a default AlarmSettings.
     */
    long add(String title, long parent, int depth) {
        return tasks.insertTask(projectId, title, "", depth, parent, 0, 0, 0, false, new AlarmSettings(), 0, "");
    }

    void launch() {
        // The activate_project_id extra selects this project's tab when the activity opens.
        Intent intent = new Intent(app, MainActivity.class).putExtra("activate_project_id", projectId);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The list controller is taken from the ProjectTabFragment whose project id matches the
        // one seeded in setUp.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProjectTabFragment && ((ProjectTabFragment) f).getProjectId() == projectId) {
                list = ((ProjectTabFragment) f).getListController();
            }
        }
        await();
    }

    void reload() {
        // Clearing rootTasks first lets await tell the fresh load from the old one; otherwise
        // await would return at once with stale rows.
        list.rootTasks = null;
        list.refresh();
        await();
    }

    /** Waits for the list's background load to reach the UI. */
    void await() {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 seconds in all,
        // before asserting that the load arrived.
        for (int i = 0; i < 300 && list.rootTasks == null; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertNotNull(list.rootTasks);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(String title) {
        // Builds a fresh row view from the adapter, not a laid-out ListView child, so the view
        // reflects the adapter's current state; the title has to be visible.
        return list.adapter.getView(position(title), null, list.listView);
    }

    int position(String title) {
        // Linear search of the visible adapter rows by title, where titles are unique. The -1
        // result lets tests assert that a row is hidden by a collapse or gone after a delete.
        for (int i = 0; i < list.adapter.getTaskCount(); i++) {
            if (title.equals(list.adapter.getTask(i).title)) return i;
        }
        return -1;
    }

    TaskNode node(String title) {
        return list.adapter.getTask(position(title));
    }

    MenuItem menu(int id) {
        // The options menu is read from the toolbar found by the appcompat action_bar id.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        Menu m = bar.getMenu();
        return m.findItem(id);
    }

    void select(int id) {
        // Calls onOptionsItemSelected directly instead of clicking, then idles so that any dialog
        // or posted work has run.
        activity.onOptionsItemSelected(menu(id));
        idle();
    }

    /** Picks the item with this label in the latest list dialog. */
    public static void choose(int label) {
        // Matches the label text against String.valueOf of each adapter item and clicks the first
        // match. If nothing matches, it throws an AssertionError that names the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = dialog.getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void longPress(String title) {
        // Calls the long-click listener directly with a freshly built row view; the id argument is
        // 0.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, row(title), position(title), 0);
        idle();
    }

    static String toast() {
        // Idles first so that a toast posted to the main looper has been shown before its text is
        // read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editModeShowsHandlesAndDeleteButtons() {
        launch();
        // Outside edit mode the drag handle is hidden.
        assertEquals(View.GONE, row("B").findViewById(R.id.drag_icon).getVisibility());
        select(R.id.action_edit);
        assertTrue(list.listView.isDragEnabled());
        // The action_edit title flips between edit and done, and it is the only visible sign of
        // the mode.
        assertEquals(app.getString(R.string.done), menu(R.id.action_edit).getTitle().toString());
        View r = row("B");
        assertEquals(View.VISIBLE, r.findViewById(R.id.drag_icon).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.add_sub_task).getVisibility());
        select(R.id.action_edit);
        assertFalse(list.listView.isDragEnabled());
        assertEquals(View.GONE, row("B").findViewById(R.id.delete).getVisibility());
        assertEquals(app.getString(R.string.edit), menu(R.id.action_edit).getTitle().toString());
    }

    @Test
    public void tapTogglesDoneOrOpensEditor() {
        launch();
        // completeTaskByClick is true from setUp, so a tap on the row checks the task and also
        // selects its checkbox layout.
        list.listView.performItemClick(row("B"), position("B"), 0);
        assertTrue(tasks.getTask(b).checked);
        assertTrue(row("B").findViewById(R.id.checkbox_layout).isSelected());

        // With the pref off, the same tap starts TaskWriteActivity and leaves B checked rather
        // than toggling it back.
        TaskPrefs.completeTaskByClick.set(false);
        list.listView.performItemClick(row("B"), position("B"), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskWriteActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(tasks.getTask(b).checked);
    }

    @Test
    public void checkboxRulesForChildrenAndParents() {
        // While A1 and A2 are still open, checking A is refused with a toast and A stays
        // unchecked.
        TaskPrefs.cannotCheckUnlessAllChecked.set(true);
        launch();
        row("A").findViewById(R.id.checkbox_layout).performClick();
        assertEquals(app.getString(R.string.all_tasks_must_be_completed_first), toast());
        assertFalse(tasks.getTask(a).checked);

        TaskPrefs.cannotCheckUnlessAllChecked.set(false);
        TaskPrefs.checkParentAllChecked.set(true);
        // checkParentAllChecked: A is checked only once both of its children are done.
        row("A1").findViewById(R.id.checkbox_layout).performClick();
        assertFalse(tasks.getTask(a).checked);
        row("A2").findViewById(R.id.checkbox_layout).performClick();
        assertTrue(tasks.getTask(a).checked);

        TaskPrefs.uncheckParentWhenChildUnchecked.set(true);
        // Clicking A1 again unchecks it, and with uncheckParentWhenChildUnchecked set, A follows.
        row("A1").findViewById(R.id.checkbox_layout).performClick();
        assertFalse(tasks.getTask(a1).checked);
        assertFalse(tasks.getTask(a).checked);
    }

    @Test
    public void completingParentCompletesChildrenAndMovesItDown() {
        TaskPrefs.completeChildTaskListAlso.set(true);
        TaskPrefs.moveTaskBottomWhenCompleted.set(true);
        launch();
        row("A").findViewById(R.id.checkbox_layout).performClick();
        assertTrue(tasks.getTask(a1).checked);
        assertTrue(tasks.getTask(a2).checked);
        // After A is moved down, rootTasks is ordered B then A; reload shows the order was saved
        // to the database, not only held in memory.
        assertEquals("A", list.rootTasks.get(1).title);
        assertTrue(position("A") > position("B"));
        reload();
        assertEquals("A", list.rootTasks.get(1).title);
    }

    @Test
    public void expandAndCollapseOneAndAll() {
        launch();
        // The expand button toggles A's stored expanded flag; while collapsed, A1 has no row and
        // position returns -1.
        row("A").findViewById(R.id.expand).performClick();
        assertFalse(tasks.getTask(a).expanded);
        assertEquals(-1, position("A1"));
        row("A").findViewById(R.id.expand).performClick();
        assertTrue(tasks.getTask(a).expanded);
        assertTrue(position("A1") > 0);

        select(R.id.action_expand_collapse_all);
        choose(R.string.collapse_all);
        assertFalse(tasks.getTask(a).expanded);
        assertEquals(-1, position("A2"));
        select(R.id.action_expand_collapse_all);
        choose(R.string.expand_all);
        assertTrue(tasks.getTask(a).expanded);
        assertTrue(position("A2") > 0);
    }

    @Test
    public void taskMenuStylesCopyShareDelete() {
        launch();
        longPress("A1");
        // Sibling styles apply to A1 and its sibling A2 but not to their parent A; the bold toggle
        // sets bit 0 of style.
        choose(R.string.change_sibling_tasks_styles);
        choose(R.string.bold_toggle);
        assertEquals(1, tasks.getTask(a1).style & 1);
        assertEquals(1, tasks.getTask(a2).style & 1);
        assertEquals(0, tasks.getTask(a).style & 1);
        // The style dialog stays open after a choice, so text_size_larger (textSize 0 to 1) is
        // picked in the same dialog, and cancel closes it.
        choose(R.string.text_size_larger);
        assertEquals(1, tasks.getTask(a2).textSize);
        choose(R.string.cancel);

        longPress("A");
        choose(R.string.copy_task_name);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying A also copies its children, each child line prefixed with a dot, with lines
        // joined by a newline.
        assertEquals("A\n.A1\n.A2", cm.getPrimaryClip().getItemAt(0).getText().toString());

        longPress("B");
        choose(R.string.share_task);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(share);

        longPress("A");
        choose(R.string.delete);
        // Delete asks for confirmation; removing A also removes A1, which leaves B as the only
        // row.
        confirm();
        assertNull(tasks.getTask(a));
        assertNull(tasks.getTask(a1));
        assertEquals(-1, position("A1"));
        assertEquals(1, list.adapter.getTaskCount());
    }

    @Test
    public void textAndBackgroundColourFromTaskMenu() {
        launch();
        longPress("B");
        choose(R.string.change_color);
        pickColour(1);
        // Picker index 1 stores 0xFFE53935 as the text colour; index 5 below stores 0xFF00897B as
        // bgColor, which the row also paints as its ColorDrawable background.
        assertEquals(0xFFE53935, tasks.getTask(b).color);
        longPress("B");
        choose(R.string.choose_bg_color);
        pickColour(5);
        assertEquals(0xFF00897B, tasks.getTask(b).bgColor);
        assertEquals(0xFF00897B, ((ColorDrawable) row("B").getBackground()).getColor());
    }

    /** Picks the colour at this index of the colour picker. */
    static void pickColour(int index) {
        // Clicks by index, unlike choose, which clicks by label; the index is also passed as the
        // item id.
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        idle();
    }

    @Test
    public void cloneToNewProjectMakesTheTaskTopLevel() {
        launch();
        longPress("A1");
        // Clone first asks for a destination; new_project then opens a name input whose editText
        // gets Copy.
        choose(R.string.clone_task);
        choose(R.string.new_project);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("Copy");
        confirm();
        List<Project> projects = ServiceLocator.getOrCreate(ProjectTable.class).getAllProjects();
        // The new project is expected to be the last one in getAllProjects.
        Project copy = projects.get(projects.size() - 1);
        assertEquals("Copy", copy.name);
        List<TaskNode> cloned = tasks.getTasksByProject(copy.id, -1);
        assertEquals(1, cloned.size());
        assertEquals("A1", cloned.get(0).title);
        // Only A1 is cloned, without its parent, and it lands at depth 0.
        assertEquals(0, cloned.get(0).depth);
    }

    @Test
    public void longPressOnShortMemoOpensTaskMenu() {
        // The memo is written straight to the database before launch, so B's row is built with a
        // memo view.
        tasks.updateById(b, new ValuesBuilder().put(TaskTable.memoColumn, "short memo").values);
        launch();
        View memo = null;
        // Searches the ListView's laid-out children, so the long click goes to the view that holds
        // the real listener; memo stays null if B is not laid out.
        for (int i = 0; i < list.listView.getChildCount(); i++) {
            TextView name = list.listView.getChildAt(i).findViewById(R.id.name);
            if (name != null && "B".contentEquals(name.getText())) memo = list.listView.getChildAt(i).findViewById(R.id.memo);
        }
        idle();
        assertNotNull(node("B").displaySubtitle);
        memo.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        // The task menu is recognised by rename_task as its first item.
        assertEquals(app.getString(R.string.rename_task), String.valueOf(menu.getListView().getAdapter().getItem(0)));
    }

    @Test
    public void uncheckAllAndDeleteDoneTasks() {
        launch();
        row("B").findViewById(R.id.checkbox_layout).performClick();
        row("A2").findViewById(R.id.checkbox_layout).performClick();
        // Uncheck-all needs confirmation; the result is checked both in the database and in the
        // adapter's node.
        select(R.id.action_uncheck_all_tasks);
        confirm();
        assertFalse(tasks.getTask(b).checked);
        assertFalse(node("B").checked);

        row("B").findViewById(R.id.checkbox_layout).performClick();
        row("A2").findViewById(R.id.checkbox_layout).performClick();
        // Deleting done tasks removes the checked B and A2 but keeps A, which is unchecked; reload
        // rebuilds the rows from the database before B's absence is checked.
        select(R.id.action_delete_done_tasks);
        confirm();
        assertNull(tasks.getTask(b));
        assertNull(tasks.getTask(a2));
        assertNotNull(tasks.getTask(a));
        reload();
        assertEquals(-1, position("B"));
    }
}
