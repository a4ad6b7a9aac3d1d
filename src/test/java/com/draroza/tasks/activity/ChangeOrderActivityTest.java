/*
 * Builds a parent with three children in a fresh project and opens ChangeOrderActivity on that
 * parent. It drags one row, then checks the new sibling order in the task table and the activity's
 * result code. Loading and saving run asynchronously, so the test polls the main looper until the
 * expected state appears.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draroza.base.ServiceLocator;
import com.draroza.tasks.R;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Reordering the children of one parent on the read-only order screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangeOrderActivityTest {
    /**
     * These fields are set up per test instance, so each test gets its own new project.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final TaskTable tasks = ServiceLocator.getOrCreate(TaskTable.class);
    final long project = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");

    long add(String title, long parent, int depth) {
        return tasks.insertTask(project, title, "", depth, parent, 0, 0, 0, false, new AlarmSettings(), 0, "");
    }

    /**
     * Concatenates the titles of the parent's children in the order the table returns them.
     */
    String order(long parent) {
        StringBuilder s = new StringBuilder();
        for (TaskNode t : tasks.getTasksByProject(project, parent)) s.append(t.title);
        return s.toString();
    }

    /**
     * Polls up to 300 times, 10 ms apart, for about three seconds in all. On timeout it returns
     * quietly, and the assert that follows reports the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void dragReordersSiblingsAndReturnsOk() throws Exception {
        long p = add("P", 0, 0);
        add("A", p, 1);
        add("B", p, 1);
        add("C", p, 1);
        // A top-level task outside the parent; the count of 3 shows that it is not listed.
        add("Other", 0, 0);
        ChangeOrderActivity activity = Robolectric.buildActivity(ChangeOrderActivity.class,
                ChangeOrderActivity.createIntent(app, project, p)).setup().get();
        DragSortListView list = activity.findViewById(R.id.list_view);
        waitFor(() -> list.getInputAdapter().getCount() == 3);
        assertEquals(3, list.getInputAdapter().getCount());

        // Moving A from position 0 to position 2 turns ABC into BCA.
        list.moveItem(0, 2);
        waitFor(() -> order(p).equals("BCA"));
        assertEquals("BCA", order(p));
        assertEquals(ChangeOrderActivity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
