/*
 * Tests the task table against a fresh project per test instance: insert at the end or at the top,
 * reading a whole project or one parent's children, field edits, reordering, marking done and
 * undone with their effect on alarms, subtree delete, cloning into another project, and text and
 * hashtag search. The tree helper rebuilds parent-child links from the flat read, which is what
 * the done, clone and delete tests hand back to the table.
 */
package com.draroza.tasks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.draroza.base.AppContext;
import com.draroza.base.ServiceLocator;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.tasks.R;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tasks: insert, tree read, edits, done/undone with alarms, reorder, delete, clone, search, hashtags. */
@RunWith(RobolectricTestRunner.class)
public class TaskTableTest {
    private final TaskTable table = ServiceLocator.getOrCreate(TaskTable.class);
    /**
     * JUnit makes a new instance for each test, so each test gets its own project and queries by
     * project see only that test's rows.
     */
    private final long project = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");

    /**
     * Colour, style and size are passed as 0 and memo is "memo " plus the name; the search test
     * relies on that memo text.
     */
    private long add(String name, long parent, int depth, boolean top, String tags) {
        return table.insertTask(project, name, "memo " + name, depth, parent, 0, 0, 0, top, new AlarmSettings(), 0, tags);
    }

    private List<String> names(List<TaskNode> list) {
        List<String> names = new ArrayList<>();
        for (TaskNode t : list) names.add(t.title);
        return names;
    }

    /** Builds the tree the way TaskListController's loader does: parents are read before children. */
    private List<TaskNode> tree(long projectId) {
        Map<Long, TaskNode> map = new HashMap<>();
        List<TaskNode> roots = new ArrayList<>();
        for (TaskNode t : table.getTasksByProject(projectId, -1)) {
            if (t.parentId == 0) roots.add(t); else map.get(t.parentId).addChild(t);
            map.put(t.id, t);
        }
        return roots;
    }

    @Test
    public void insertAtEndOrTopAndReadTree() {
        long a = add("a", 0, 0, false, null);
        add("b", 0, 0, false, null);
        add("top", 0, 0, true, null);
        add("a1", a, 1, false, null);
        // Parent -1 reads the whole project: the task inserted with top=true comes before the
        // earlier roots, and the child a1 follows all roots, giving top, a, b, a1.
        List<TaskNode> all = table.getTasksByProject(project, -1);
        assertEquals(Arrays.asList("top", "a", "b", "a1"), names(all));
        assertEquals(Arrays.asList("a1"), names(table.getTasksByProject(project, a)));
        // Index 1 is a because top sits at index 0.
        assertEquals("a1", tree(project).get(1).children.get(0).title);
    }

    @Test
    public void updateFieldsReorderAndUncheckAll() {
        TaskNode a = table.getTask(add("a", 0, 0, false, null));
        TaskNode b = table.getTask(add("b", 0, 0, false, null));
        table.updateById(a.id, new ValuesBuilder().put(TaskTable.nameColumn, "renamed").values);
        // Each value follows a true flag, so all four are written: colour 0xFF112233, text size 4,
        // style 3 and background 0xFF445566, on both tasks.
        table.updateFields(Arrays.asList(a, b), true, 0xFF112233, true, 4, true, 3, true, 0xFF445566);
        table.setExpanded(a, false);
        table.setDepth(a, 2);
        TaskNode read = table.getTask(a.id);
        assertEquals("renamed", read.title);
        assertEquals(0xFF112233, read.color);
        assertEquals(4, read.textSize);
        assertEquals(3, read.style);
        assertEquals(0xFF445566, table.getTask(b.id).bgColor);
        assertFalse(read.expanded);
        assertEquals(2, read.depth);

        // updateAll stores the list's order, so passing b before a reverses them; parent 0 then
        // reads only the roots.
        assertTrue(table.updateAll(Arrays.asList(b, a)));
        assertEquals(Arrays.asList("b", "renamed"), names(table.getTasksByProject(project, 0)));

        // completeTasks takes the rebuilt tree and marks its tasks checked.
        table.completeTasks(tree(project));
        assertTrue(table.getTask(a.id).checked);
        // setProjectUndone clears checked across the whole project.
        assertTrue(table.setProjectUndone(project));
        assertFalse(table.getTask(a.id).checked);
    }

    @Test
    public void doneClearsOneTimeAlarmButKeepsAutoUncheckOne() {
        // A future one-hour alarm with flags 0; schedule registers it so the count taken below
        // includes it.
        AlarmSettings alarm = new AlarmSettings();
        alarm.enabled = true;
        alarm.triggerTime = System.currentTimeMillis() + 3600_000L;
        alarm.alarmFlags = 0;
        long id = table.insertTask(project, "alarm", null, 0, 0, 0, 0, 0, false, alarm, 0, null);
        alarm.schedule(id);
        AlarmManager am = (AlarmManager) AppContext.getApplication().getSystemService(Context.ALARM_SERVICE);
        int scheduled = shadowOf(am).getScheduledAlarms().size();

        assertTrue(table.setDone(table.getTask(id), true));
        // Idling the main looper runs the work queued for it, such as the toast, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(table.getTask(id).alarmOn);
        // Marking done both turns the alarm off in the row and removes exactly one scheduled
        // alarm.
        assertEquals(scheduled - 1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(AppContext.getApplication().getString(R.string.alarm_was_removed), ShadowToast.getTextOfLatestToast());

        // Same alarm settings with flags 4: setDone must leave this alarm on.
        alarm.alarmFlags = 4;
        long notify = table.insertTask(project, "notify", null, 0, 0, 0, 0, 0, false, alarm, 0, null);
        table.setDone(table.getTask(notify), true);
        assertTrue(table.getTask(notify).alarmOn);
    }

    @Test
    public void deleteRemovesHiddenSubtreeAndItsAlarm() {
        long parent = add("parent", 0, 0, false, null);
        long doneChild = add("done child", parent, 1, false, null);
        // The child is done before the grandchild is added under it.
        table.setDone(table.getTask(doneChild), true);
        AlarmSettings alarm = new AlarmSettings();
        alarm.enabled = true;
        alarm.triggerTime = System.currentTimeMillis() + 3600_000L;
        // Depth 2 under the done child, with its own alarm scheduled just below.
        long grandChild = table.insertTask(project, "grand child", null, 2, doneChild, 0, 0, 0, false, alarm, 0, null);
        alarm.schedule(grandChild);
        AlarmManager am = (AlarmManager) AppContext.getApplication().getSystemService(Context.ALARM_SERVICE);
        int scheduled = shadowOf(am).getScheduledAlarms().size();

        // With "hide done tasks" the loader never attaches the done child, so the parent has no children in memory.
        assertTrue(table.deleteTask(table.getTask(parent)));
        // The node passed to deleteTask has no children attached, yet both descendants go and the
        // grandchild's alarm is cancelled, so the delete must find the subtree from the stored
        // rows.
        assertNull(table.getTask(doneChild));
        assertNull(table.getTask(grandChild));
        assertEquals(scheduled - 1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void cloneTreeIntoAnotherProject() {
        // Tag "x" on the root checks that hashtags are copied.
        long a = add("a", 0, 0, false, "x");
        long a1 = add("a1", a, 1, false, null);
        table.setDone(table.getTask(a1), true);
        // The tree helper attaches done children, so sub is a with a1 under it.
        TaskNode sub = tree(project).get(0);
        long other = ServiceLocator.getOrCreate(ProjectTable.class).addProject("Other");

        // Copies the subtree under the root of the other project; the source project is left as it
        // was.
        table.insertTaskTree(other, 0, sub, 0);

        List<TaskNode> cloned = table.getTasksByProject(other, -1);
        assertEquals(Arrays.asList("a", "a1"), names(cloned));
        assertEquals(0, cloned.get(0).depth);
        assertEquals(1, cloned.get(1).depth);
        // The copy's parentId points at the new copy of a, not at the original, and depths and the
        // done state are kept.
        assertEquals(cloned.get(0).id, cloned.get(1).parentId);
        assertTrue(cloned.get(1).checked);
        assertEquals("x", cloned.get(0).hashtag);
    }

    @Test
    public void searchTextAndTagAndFrequentTags() {
        add("buy milk", 0, 0, false, "shop food");
        add("call mom", 0, 0, false, "family");
        add("buy bread", 0, 0, false, "shop");
        // Including the project id makes the word unlikely to appear in any other row, so exact
        // results are possible.
        String stamp = "zq" + project;
        add("note " + stamp, 0, 0, false, stamp);

        // The second argument picks text search (false) or hashtag search (true); the stamp is
        // both title word and tag.
        assertEquals(Arrays.asList("note " + stamp), names(table.searchTasks(stamp, false)));
        assertEquals(Arrays.asList("note " + stamp), names(table.searchTasks(stamp, true)));
        // At least two because "memo buy" matches the memos of both buy tasks; other rows may
        // match as well.
        assertTrue(table.searchTasks("memo buy", false).size() >= 2);
        assertTrue(names(table.searchTasks("shop", true)).containsAll(Arrays.asList("buy milk", "buy bread")));
        // Hashtag search matches whole tags, so "sho" does not find "shop".
        assertFalse(names(table.searchTasks("sho", true)).contains("buy milk"));
        // "shop" is on two rows, more than any other tag added here, so it must rank first.
        String[] tags = table.getFrequentWords();
        assertEquals("shop", tags[0]);
    }
}
