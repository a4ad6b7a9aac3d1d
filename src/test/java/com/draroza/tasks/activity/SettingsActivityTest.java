/*
 * Drives SettingsActivity row by row. Boolean rows flip their preference and list rows store a
 * picked value. Other rows open the change log, a mail chooser or the passcode screen, restore
 * notifications, start a purchase or ask for a promotion key. Each test starts from fresh
 * databases with no password, and any change is expected to set RESULT_OK.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.billing.BillingSettings;
import com.draroza.base.activity.LockMode;
import com.draroza.base.activity.LockState;
import com.draroza.base.activity.PassCodeActivity;
import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.tasks.ChangeLog;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.main.TaskNotifier;
import com.draroza.tasks.dto.TaskNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: each row, the feedback mail, the passcode, remove ads and the promotion key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        SearchActivityTest.freshInstall();
        // An empty password makes the passcode row start in lock mode.
        LockState.setPassword("");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only promotionKeyIsRefused sets this property, and it is cleared here so it does not
        // carry into other tests.
        System.clearProperty("remote.server");
    }

    CommonSettingsView row(int id) {
        return activity.findViewById(id);
    }

    AlertDialog dialog() {
        // Runs pending main-looper work first, so a dialog posted by a click is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(int index) {
        dialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void booleanRowsToggleTheirPreference() {
        // ids[i] pairs with prefs[i]; both arrays hold 12 entries and must stay in the same order.
        int[] ids = {R.id.complete_by_click, R.id.completed_task_italic, R.id.add_taskname_padding,
                R.id.add_task_to_top, R.id.completed_task_to_bottom, R.id.complete_child_tasks_when_completed,
                R.id.hide_done_task, R.id.slide_on_right, R.id.cannot_checked_unless_all_checked,
                R.id.check_parent_when_all_checked, R.id.hide_fast_scrollbar, R.id.uncheck_parent_task_when_child_unchecked};
        BooleanPref[] prefs = {TaskPrefs.completeTaskByClick, TaskPrefs.completedTaskItalic, TaskPrefs.addTaskNamePadding,
                TaskPrefs.addTaskTopPosition, TaskPrefs.moveTaskBottomWhenCompleted, TaskPrefs.completeChildTaskListAlso,
                TaskPrefs.hideDoneTask, TaskPrefs.slideOnRight, TaskPrefs.cannotCheckUnlessAllChecked,
                TaskPrefs.checkParentAllChecked, TaskPrefs.hideFastScrollbar, TaskPrefs.uncheckParentWhenChildUnchecked};
        for (int i = 0; i < ids.length; i++) {
            boolean before = prefs[i].getBoolean();
            // The checkbox must show the stored value both before and after each click.
            assertEquals(before, row(ids[i]).checkBox.isChecked());
            row(ids[i]).performClick();
            assertEquals(!before, prefs[i].getBoolean());
            assertEquals(!before, row(ids[i]).checkBox.isChecked());
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void textSizeAndMaxLinesArePickedFromAList() {
        row(R.id.basic_text_size).performClick();
        // Index 2 of the size list is expected to store 12, and the row shows it as text.
        pick(2);
        assertEquals(12, TaskPrefs.textSize.getInt());
        assertEquals("12", row(R.id.basic_text_size).getValueText());

        row(R.id.task_name_max_lines).performClick();
        // Index 3 stores 0, which the row shows as the no-limit label.
        pick(3);
        assertEquals(0, TaskPrefs.taskNameMaxLines.getInt());
        assertEquals(activity.getString(R.string.taskname_maxline_no_limit), row(R.id.task_name_max_lines).getValueText());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void updateHistoryShowsChangeLog() {
        row(R.id.update_history).performClick();
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals(ChangeLog.getText(), message.getText().toString());
    }

    @Test
    public void sendFeedbackStartsMailChooser() {
        row(R.id.send_comment).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mailto SENDTO intent whose body carries device details such as
        // Model=.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model="));
    }

    @Test
    public void passcodeRowLocksOrUnlocks() {
        row(R.id.passcode).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassCodeActivity.class.getName(), lock.getComponent().getClassName());
        // The mode extra holds a LockMode ordinal: Lock while there is no password, Unlock once
        // one is set.
        assertEquals(LockMode.Lock.ordinal(), lock.getIntExtra("mode", -1));

        LockState.setPassword("1234");
        row(R.id.passcode).performClick();
        assertEquals(LockMode.Unlock.ordinal(), shadowOf(activity).getNextStartedActivity().getIntExtra("mode", -1));
    }

    @Test
    public void restoreStickyNotificationsRepostsThem() {
        TaskNode task = new TaskNode();
        task.id = 7;
        task.title = "Sticky";
        new TaskNotifier(activity).notifyTask(task);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Clears the posted notification so that only the restore row can bring it back; one
        // notification and a done toast are expected.
        manager.cancelAll();
        row(R.id.recover_sticky_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsStaysUnpurchased() {
        // No purchase completes here, so the flag stays false and the row stays visible.
        row(R.id.remove_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillingSettings.purchased.getBoolean());
        assertTrue(row(R.id.remove_ads).isShown());
    }

    @Test
    public void promotionKeyIsRefused() throws Exception {
        // Points remote.server at port 1 on this machine, where the key check is expected to fail.
        System.setProperty("remote.server", "http://127.0.0.1:1");
        // Three long clicks on the remove-ads row open the key input dialog.
        for (int i = 0; i < 3; i++) {
            row(R.id.remove_ads).performLongClick();
        }
        AlertDialog input = dialog();
        ((TextView) input.findViewById(R.id.editText)).setText("KEY-1234");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String message = "";
        // Polls up to 300 times, 10 ms apart, re-reading the latest dialog until its message is
        // non-empty.
        for (int i = 0; i < 300 && message.isEmpty(); i++) {
            Thread.sleep(10);
            message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        }
        assertTrue(message.startsWith("Key authentication failed"));
        // A refused key must leave the purchased flag false.
        assertFalse(BillingSettings.purchased.getBoolean());
    }
}
