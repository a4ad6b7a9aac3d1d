/*
 * Opens SelectParentActivity for task A1 in a tree A > A1 > A1x with a top-level B beside it. It
 * waits for the candidate list, then checks which taps are refused and what the accepted tap does
 * to the table. A refused tap shows a toast and keeps the screen open, while an accepted one
 * finishes with RESULT_OK.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.draroza.base.ServiceLocator;
import com.draroza.tasks.R;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Moving a task with its subtree under another parent. */
@RunWith(RobolectricTestRunner.class)
public class SelectParentActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    final TaskTable tasks = ServiceLocator.getOrCreate(TaskTable.class);
    final long project = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");
    SelectParentActivity activity;
    ListView list;

    long add(String title, long parent, int depth) {
        return tasks.insertTask(project, title, "", depth, parent, 0, 0, 0, false, new AlarmSettings(), 0, "");
    }

    /**
     * Clicks the first row whose title matches and runs the posted work; an AssertionError names
     * any title that is not listed.
     */
    void tap(String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TaskNode) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void movesTaskAndSubtreeRefusingOwnSubtreeAndCurrentParent() throws Exception {
        long a = add("A", 0, 0);
        long a1 = add("A1", a, 1);
        long a1x = add("A1x", a1, 2);
        long b = add("B", 0, 0);
        activity = Robolectric.buildActivity(SelectParentActivity.class,
                SelectParentActivity.createIntent(app, project, a1)).setup().get();
        list = activity.findViewById(R.id.list_view);
        // taskMap stays null until loading finishes, so it is polled for up to about three
        // seconds.
        for (int i = 0; i < 300 && activity.taskMap == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Row 0 is the move-to-top-level entry, not a task.
        assertEquals(app.getString(R.string.move_to_top_level_desc), ((TaskNode) list.getAdapter().getItem(0)).title);

        // A is A1's current parent, A1 is the task itself and A1x lies in its subtree, so each
        // must be refused.
        for (String refused : new String[]{"A", "A1", "A1x"}) {
            tap(refused);
            assertEquals(app.getString(R.string.select_other_task), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }

        tap("B");
        assertEquals(SelectParentActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // A1 moves under B at depth 0 + 1 = 1. A1x follows as its child at depth 2 and keeps its
        // parent.
        assertEquals(b, tasks.getTask(a1).parentId);
        assertEquals(1, tasks.getTask(a1).depth);
        assertEquals(a1, tasks.getTask(a1x).parentId);
        assertEquals(2, tasks.getTask(a1x).depth);
    }
}
