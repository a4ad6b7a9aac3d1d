/*
 * Drives TaskWriteActivity under Robolectric to create and edit tasks in a new project "P", then
 * reads the results back from TaskTable and the other stores. Each test opens the activity with
 * one of its intent factories through open(), fills its fields, runs a toolbar action with menu(),
 * and checks the saved row through savedId(). That helper expects RESULT_OK, a finishing activity
 * and the new id in the "id" extra. Posted main-looper work is flushed with idle() after each
 * action, and alarms, notifications and toasts are read from Robolectric shadows.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.draroza.base.ServiceLocator;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.main.MainActivity;
import com.draroza.tasks.activity.main.TaskNotifier;
import com.draroza.tasks.alarm.AlarmScheduler;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.NotificationTable;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.NotificationDto;
import com.draroza.tasks.dto.TaskNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Creating and editing tasks in TaskWriteActivity, started through its own intent factories. */
@RunWith(RobolectricTestRunner.class)
public class TaskWriteActivityTest {
    Context app;
    TaskTable tasks;
    long project;
    TaskWriteActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tasks = ServiceLocator.getOrCreate(TaskTable.class);
        // addProject returns the new project's id, and every task in these tests is inserted and
        // queried under it.
        project = ServiceLocator.getOrCreate(ProjectTable.class).addProject("P");
    }

    /**
     * Writes a task straight to the database with an empty note, literal zeros and false for the
     * other fields, and default AlarmSettings. Only the title, parent, depth and hashtag vary.
     */
    long insert(String title, long parent, int depth, String hashtag) {
        return tasks.insertTask(project, title, "", depth, parent, 0, 0, 0, false, new AlarmSettings(), 0, hashtag);
    }

    void open(Intent intent) {
        activity = Robolectric.buildActivity(TaskWriteActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the toolbar item with this id as if it were tapped, then flushes the looper so the
     * resulting save or toast has run. In these tests item 1 saves a new task and item 3 saves an
     * edit.
     */
    void menu(int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        activity.onOptionsItemSelected(bar.getMenu().findItem(id));
        idle();
    }

    /**
     * Fails unless the activity finished with RESULT_OK. The returned id is 0 when the result
     * carries no id extra.
     */
    long savedId() {
        assertEquals(TaskWriteActivity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getLongExtra("id", 0);
    }

    /**
     * The looper is flushed first because the toast is posted rather than shown at once.
     */
    void assertToast(int text) {
        idle();
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    CharSequence title() {
        return activity.getSupportActionBar().getTitle();
    }

    @Test
    public void addsTopLevelTaskAndSubTask() {
        open(TaskWriteActivity.newProjectIntent(app, project));
        assertEquals(app.getString(R.string.write_new_task), title());
        activity.editText.setText("Parent");
        menu(1);
        TaskNode parent = tasks.getTask(savedId());
        assertEquals("Parent", parent.title);
        assertEquals(project, parent.getProjectId());
        assertEquals(0, parent.depth);
        assertEquals(0, parent.parentId);

        // The sub-task intent is built from the saved parent node. The header names the parent,
        // and the saved child gets the parent's id, depth 0 + 1 = 1 and the same project.
        open(TaskWriteActivity.newSubTaskIntent(app, parent));
        assertEquals(app.getString(R.string.write_sub_task), title());
        assertEquals(app.getString(R.string.parent_task_fmt, "Parent"), activity.nameView.getText().toString());
        activity.editText.setText("Child");
        menu(1);
        TaskNode child = tasks.getTask(savedId());
        assertEquals(parent.id, child.parentId);
        assertEquals(1, child.depth);
        assertEquals(project, child.getProjectId());
    }

    @Test
    public void emptyTitleIsRefused() {
        open(TaskWriteActivity.newProjectIntent(app, project));
        menu(1);
        assertToast(R.string.input_value_empty);
        assertFalse(activity.isFinishing());
        // A second argument of -1 lists the project's tasks at any level, so an empty list shows
        // that nothing was inserted.
        assertTrue(tasks.getTasksByProject(project, -1).isEmpty());
    }

    @Test
    public void outlineBecomesTaskTree() {
        open(TaskWriteActivity.newProjectIntent(app, project));
        // Each leading dot is one outline level. Traced: A is a root; ..B is still attached to A,
        // the only task above it; .C is a child of A at depth 1; ..D is a child of C at depth 2; E
        // has no dots and goes back to the top at depth 0.
        activity.editText.setText("A\n..B\n.C\n..D\nE");
        activity.memoEdit.setText("memo");
        menu(1);
        // Saving multi-line text brings up a dialog, and its positive button lets the save go
        // ahead.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // savedId gives the task for the first line, and only that task gets the memo, so E's note
        // stays null.
        TaskNode first = tasks.getTask(savedId());
        assertEquals("A", first.title);
        assertEquals("memo", first.note);
        TaskNode b = find("B"), c = find("C"), d = find("D"), e = find("E");
        assertEquals(first.id, b.parentId);
        assertEquals(first.id, c.parentId);
        assertEquals(1, c.depth);
        assertEquals(c.id, d.parentId);
        assertEquals(2, d.depth);
        assertEquals(0, e.parentId);
        assertEquals(0, e.depth);
        assertNull(e.note);
    }

    /**
     * Looks a task up by title among all of the project's tasks, and fails the test if none
     * matches.
     */
    TaskNode find(String title) {
        for (TaskNode t : tasks.getTasksByProject(project, -1)) {
            if (title.equals(t.title)) return t;
        }
        throw new AssertionError(title);
    }

    @Test
    public void editSavesAllFields() {
        long id = insert("Old", 0, 0, "");
        open(TaskWriteActivity.newEditIntent(app, id));
        assertEquals(app.getString(R.string.edit_task), title());
        activity.editText.setText("New");
        activity.memoEdit.setText("note");
        // Each click toggles a checkbox from its loaded state. The task was inserted with false,
        // so one click is expected to leave it checked.
        activity.completeCheck.performClick();
        activity.boldCheck.performClick();
        activity.italicCheck.performClick();
        // Two presses of the size button are expected to leave textSize at 2.
        activity.findViewById(R.id.text_size_plus).performClick();
        activity.findViewById(R.id.text_size_plus).performClick();
        // Each picker opens a list dialog. The saved colour is the entry at the clicked position:
        // 1 for the text colour and 4 for the background.
        activity.findViewById(R.id.color_picker).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        activity.findViewById(R.id.bg_color_picker).performClick();
        dialog().getListView().performItemClick(null, 4, 4);
        // The leading # is typed as a user would type it. Once trimmed, the stored hashtag must
        // read "garden work", and a hashtag search for garden must find this task.
        activity.hashtagEdit.setText("#garden work");
        menu(3);
        assertEquals(id, savedId());
        TaskNode t = tasks.getTask(id);
        assertEquals("New", t.title);
        assertEquals("note", t.note);
        assertTrue(t.checked);
        assertEquals(3, t.style);
        assertEquals(2, t.textSize);
        assertEquals(0xFFE53935, t.color);
        assertEquals(0xFF43A047, t.bgColor);
        assertEquals("garden work", t.hashtag.trim());
        assertEquals(id, tasks.searchTasks("garden", true).get(0).id);
    }

    @Test
    public void hashtagPopupListsFrequentTagsAndAppendsOne() {
        // Two tasks share the tag work. The double space in the first one must not produce an
        // empty tag.
        insert("x", 0, 0, "work  home");
        insert("y", 0, 0, "work");
        open(TaskWriteActivity.newProjectIntent(app, project));
        // The tags load off the main thread. The loop waits up to 300 rounds of idle plus a 10 ms
        // sleep, about 3 seconds, for them to arrive.
        for (int i = 0; i < 300 && activity.hashtagPopup.tags == null; i++) {
            idle();
            sleep();
        }
        assertEquals(View.VISIBLE, activity.hashtagIconView.getVisibility());
        assertEquals("work", activity.hashtagPopup.tags[0]);
        assertFalse(Arrays.asList(activity.hashtagPopup.tags).contains(""));
        activity.hashtagEdit.setText("#urgent");
        // Tapping the icon fills the flow layout with one view per tag. Tapping a tag adds it
        // after the text already typed and ends it with a space, giving "#urgent work ".
        activity.hashtagIconView.performClick();
        TextView first = (TextView) activity.hashtagPopup.flowLayout.getChildAt(0);
        assertEquals("work", first.getText().toString());
        first.performClick();
        assertEquals("#urgent work ", activity.hashtagEdit.getText().toString());
        // a child given plain layout params gets the flow layout's own
        activity.hashtagPopup.flowLayout.addView(new TextView(app), new ViewGroup.LayoutParams(100, 20));
        // Measures at an exact width of 300 with a height spec of 0, which is UNSPECIFIED with
        // size 0. This runs a layout pass over that child; nothing is asserted, so the test only
        // needs it not to throw.
        activity.hashtagPopup.flowLayout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);

        // The appended text is saved with the new task, so a search for the tag urgent finds it.
        activity.editText.setText("Tagged");
        menu(1);
        long id = savedId();
        assertEquals(id, tasks.searchTasks("urgent", true).get(0).id);
    }

    /**
     * Sleeping gives background threads time to progress between looper flushes. An interrupt is
     * rethrown unchecked so the test fails.
     */
    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the date picker and calls its date-set callback directly with the calendar's year,
     * month and day, skipping the dialog's buttons. Calendar.MONTH is zero-based, which is also
     * what DatePickerDialog expects.
     */
    void pickDate(Calendar day) {
        activity.findViewById(R.id.date_picker).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).getOnDateSetListenerCallback().onDateSet(d.getDatePicker(),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** The scheduler is a process-wide singleton that keeps the context it was first made with. */
    List<ShadowAlarmManager.ScheduledAlarm> alarms() throws Exception {
        // The field is private, so reflection is used to read the kept context. The shadow
        // AlarmManager is then taken from that context instead of from this test's application.
        Field field = AlarmScheduler.class.getDeclaredField("context");
        field.setAccessible(true);
        Context scheduler = (Context) field.get(AlarmScheduler.getInstance());
        return shadowOf((AlarmManager) scheduler.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void oneTimeAlarmInFutureIsScheduledAndPastRefused() throws Exception {
        open(TaskWriteActivity.newProjectIntent(app, project));
        activity.editText.setText("Call");
        activity.setAlarmCheck.performClick();
        Calendar day = Calendar.getInstance();
        // Yesterday's date is refused on save: the past-time toast is shown and the activity stays
        // open.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(day);
        menu(1);
        assertToast(R.string.set_alarm_failed_pick_time_is_past);
        assertFalse(activity.isFinishing());

        // Adding 2 moves the date from yesterday to tomorrow, which is in the future. The save
        // then goes through, and an alarm must be armed at exactly the stored time.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(day);
        menu(1);
        TaskNode t = tasks.getTask(savedId());
        assertTrue(t.alarmOn);
        assertTrue(t.alarmTime > System.currentTimeMillis());
        assertTrue(armed(t.alarmTime));
    }

    /**
     * True when some scheduled alarm triggers at exactly this millisecond value.
     */
    boolean armed(long at) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (alarm.getTriggerAtMs() == at) return true;
        }
        return false;
    }

    @Test
    public void weeklyRepeatSchedulesNextTrigger() throws Exception {
        open(TaskWriteActivity.newProjectIntent(app, project));
        activity.editText.setText("Gym");
        activity.setAlarmCheck.performClick();
        // Turning repeat on shows the weekday buttons.
        activity.setRepeatCheck.performClick();
        assertEquals(View.VISIBLE, activity.repeatLayout.getVisibility());
        View first = activity.findViewById(R.id.repeat_1), third = activity.findViewById(R.id.repeat_3);
        first.performClick();
        third.performClick();
        menu(1);
        TaskNode t = tasks.getTask(savedId());
        // Each weekday button's tag is a bit flag, and the saved repeatFlags must equal the OR of
        // the two chosen tags.
        int days = (int) first.getTag() | (int) third.getTag();
        assertEquals(days, t.repeatFlags);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(t.alarmTime);
        // The bit tested is 1 shifted by Calendar's day of week. For example, for a trigger on a
        // Monday DAY_OF_WEEK is 2, so bit 4 must be set. The next alarm must therefore fall on one
        // of the chosen days.
        assertTrue((days & (1 << next.get(Calendar.DAY_OF_WEEK))) != 0);
        assertTrue(t.alarmTime > System.currentTimeMillis());
        assertTrue(armed(t.alarmTime));
    }

    @Test
    public void createStickyPostsTaskNotification() {
        open(TaskWriteActivity.newProjectIntent(app, project));
        activity.editText.setText("Pinned");
        activity.createStickyCheck.performClick();
        menu(1);
        long id = savedId();
        // Saving with this option must leave a NotificationTable row for the task and exactly one
        // posted notification.
        assertTrue(row(id) != null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Returns the NotificationTable entry for this task id, or null when there is none.
     */
    static NotificationDto row(long taskId) {
        for (NotificationDto dto : NotificationTable.TableTag.getInstance().getAll()) {
            if (dto.getTaskId() == taskId) return dto;
        }
        return null;
    }

    @Test
    public void openFromNotificationRemovesItAndReturnsToProject() {
        long id = insert("Noted", 0, 0, "");
        // Posts a notification for the task, which also records the NotificationTable row whose id
        // is read back below.
        new TaskNotifier(app).notifyTask(tasks.getTask(id));
        NotificationDto dto = row(id);
        int notificationId = (int) dto.getId() + 1000000;
        // Opening from the notification must cancel that notification, delete its row and load the
        // task for editing.
        open(TaskWriteActivity.newFromNotificationIntent(app, project, id, notificationId, dto.getId()));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(notificationId));
        assertNull(row(id));
        assertEquals("Noted", activity.editText.getText().toString());

        // Pressing Up is expected to start MainActivity, going back to the project list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
