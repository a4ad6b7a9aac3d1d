/*
 * Tests the project table: addProject appends at the end of the order, getAllProjects lists in
 * that order, updateById changes name and colour, updateOrder stores a rearranged list, and
 * deleting a project together with its tasks leaves neither readable. Tasks are inserted through
 * the task table so the delete step has a task to remove.
 */
package com.draroza.tasks.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draroza.base.ServiceLocator;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.dto.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Projects: add at the end, list in order, rename/recolour, reorder after a drag, delete with its tasks. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTableTest {
    private final ProjectTable projects = ServiceLocator.getOrCreate(ProjectTable.class);
    private final TaskTable tasks = ServiceLocator.getOrCreate(TaskTable.class);

    /**
     * Keeps only the wanted ids, in the order list holds them, so projects left by other code
     * don't upset the order check; for example list [x, b, a] with wanted a, b gives [b, a].
     */
    private List<Long> ids(List<Project> list, long... wanted) {
        List<Long> order = new ArrayList<>();
        for (Project p : list)
            for (long id : wanted)
                if (p.id == id) order.add(id);
        return order;
    }

    @Test
    public void addListEditReorderDelete() {
        long a = projects.addProject("A");
        long b = projects.addProject("B");
        Project pa = projects.getProject(a);
        assertEquals("A", pa.name);
        assertEquals(0, pa.color);
        // B is added right after A, so its order is exactly one more than A's.
        assertEquals(pa.order + 1, projects.getProject(b).order);
        assertEquals(Arrays.asList(a, b), ids(projects.getAllProjects(), a, b));

        projects.updateById(a, new ValuesBuilder().put(ProjectTable.nameColumn, "A2").put(ProjectTable.colorColumn, 0xFF00FF00).values);
        assertEquals("A2", projects.getProject(a).name);
        assertEquals(0xFF00FF00, projects.getProject(a).color);

        // Moving the last project to the front on a copy imitates a drag; since B was added last,
        // updateOrder must make it read first.
        List<Project> all = new ArrayList<>(projects.getAllProjects());
        Project moved = all.remove(all.size() - 1);
        all.add(0, moved);
        assertTrue(projects.updateOrder(all));
        assertEquals(b, projects.getAllProjects().get(0).id);

        // Inserts a task under A so the delete step has one to remove.
        long t = tasks.insertTask(a, "task", null, 0, 0, 0, 0, 0, false, new AlarmSettings(), 0, null);
        assertTrue(projects.deleteById(a) > 0);
        // The project row is deleted first and its tasks by a separate call; both lookups then
        // return null.
        tasks.deleteByProjectId(a);
        assertNull(projects.getProject(a));
        assertNull(tasks.getTask(t));
    }
}
