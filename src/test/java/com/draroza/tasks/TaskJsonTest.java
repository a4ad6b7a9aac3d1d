/*
 * Builds a two-level TaskNode tree, exports it with TaskJson, checks the export's dbVersion,
 * imports it back and compares the fields one by one. The same text with the package name swapped
 * is expected to be rejected with null.
 */
package com.draroza.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draroza.tasks.dto.TaskNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Export of a task tree to JSON and import back; a file of another app is refused. */
@RunWith(RobolectricTestRunner.class)
public class TaskJsonTest {
    @Test
    public void treeToJsonAndBack() throws Exception {
        TaskNode root = new TaskNode();
        root.title = "root";
        root.note = "memo";
        root.color = 0xFF102030;
        root.bgColor = 0xFF405060;
        // The tag is set through setHashtag and read back from the hashtag field, keeping the
        // space.
        root.setHashtag("a b");
        root.checked = true;
        TaskNode child = new TaskNode();
        child.title = "child";
        child.depth = 1;
        child.alarmOn = true;
        // Round-tripped as a raw int; the test does not depend on what it means.
        child.repeatFlags = 6;
        root.addChild(child);

        String json = TaskJson.toJson(Collections.singletonList(root));
        assertEquals(9, new JSONObject(json).getInt("dbVersion"));
        List<TaskNode> back = TaskJson.fromJson(json);

        TaskNode r = back.get(0);
        assertEquals("root", r.title);
        assertEquals("memo", r.note);
        assertEquals(0xFF102030, r.color);
        assertEquals(0xFF405060, r.bgColor);
        assertEquals("a b", r.hashtag);
        assertTrue(r.checked);
        TaskNode c = r.children.get(0);
        assertEquals("child", c.title);
        assertEquals(1, c.depth);
        assertTrue(c.alarmOn);
        assertEquals(6, c.repeatFlags);

        // The export must carry the package name, and any other name makes the import return null.
        assertNull(TaskJson.fromJson(json.replace("com.draroza.tasks", "com.other.app")));
    }
}
