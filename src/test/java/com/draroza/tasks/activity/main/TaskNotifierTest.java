/*
 * Tests posting a task or a free-text note as an ongoing notification, using a TaskListTest
 * instance to drive the screen. setUp runs that instance's setUp and empties NotificationTable, so
 * the first row read belongs to the current test. The tests expect each stored row to be shown
 * under notification id row id plus 1000000. A task is sent from its long-press menu with the
 * saved NotiConfig. A note is typed into a main-menu dialog that also sets the custom view and the
 * text size.
 */
package com.draroza.tasks.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.database.NotificationTable;
import com.draroza.tasks.dto.NotificationDto;
import com.draroza.tasks.receiver.NotificationEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** "Send to notification" for a task (task menu) and for a free-text note (main menu). */
@RunWith(RobolectricTestRunner.class)
public class TaskNotifierTest {
    /**
     * Only a helper here: JUnit does not run its setUp for this class, so setUp below calls it by
     * hand.
     */
    final TaskListTest screen = new TaskListTest();
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        screen.setUp();
        // Deletes every stored notification row so that rows().get(0) and the size checks see only
        // this test's rows.
        for (NotificationDto dto : rows()) {
            NotificationTable.TableTag.getInstance().deleteById(dto.getId());
        }
        // The shadow lets the tests read posted notifications by id.
        notifications = shadowOf((NotificationManager) screen.app.getSystemService(NotificationManager.class));
    }

    static List<NotificationDto> rows() {
        return NotificationTable.TableTag.getInstance().getAll();
    }

    @Test
    public void taskNotificationUsesConfigAndCloses() {
        // customView together with centerAlign selects the noti_item_center_align layout; the
        // background colour and the 20 sp text size are applied to that view.
        TaskPrefs.NotiConfig config = new TaskPrefs.NotiConfig();
        config.customView = true;
        config.centerAlign = true;
        config.backgroundColor = 0xFF00AA00;
        config.textSize = 20;
        TaskPrefs.setNotiConfig(config);
        screen.launch();
        screen.longPress("B");
        TaskListTest.choose(R.string.send_to_notification);

        NotificationDto dto = rows().get(0);
        assertEquals(screen.b, dto.getTaskId());
        // A task's notification id is its stored row id plus 1000000.
        Notification n = notifications.getNotification((int) dto.getId() + 1000000);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.noti_item_center_align, n.contentView.getLayoutId());
        // Inflates the RemoteViews into a FrameLayout so the real background and text views can be
        // inspected.
        View v = n.contentView.apply(screen.app, new FrameLayout(screen.app));
        assertEquals(0xFF00AA00, ((ColorDrawable) v.findViewById(R.id.noti_layout).getBackground()).getColor());
        TextView name = v.findViewById(R.id.noti_name);
        assertEquals("B", name.getText().toString());
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, screen.app.getResources().getDisplayMetrics());
        // 20 sp is converted to pixels with the display metrics and compared within 0.5 px.
        assertEquals(px, name.getTextSize(), 0.5f);

        // Sending the same task again with customView off keeps a single stored row and replaces
        // the notification with one that carries a Close action.
        config.customView = false;
        TaskPrefs.setNotiConfig(config);
        screen.longPress("B");
        TaskListTest.choose(R.string.send_to_notification);
        assertEquals(1, rows().size());
        n = notifications.getNotification((int) dto.getId() + 1000000);
        assertEquals(screen.app.getString(R.string.close), n.actions[0].title.toString());
        // Robolectric does not route a broadcast PendingIntent to manifest receivers, so its intent goes to the receiver here
        new NotificationEventReceiver().onReceive(screen.app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        // After the receiver handles Close, the notification is cancelled and its stored row is
        // deleted.
        assertNull(notifications.getNotification((int) dto.getId() + 1000000));
        assertEquals(0, rows().size());
    }

    @Test
    public void freeTextNoteIsStoredAndShown() {
        screen.launch();
        screen.select(R.id.action_send_to_notification);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty name, a toast reports input_value_empty, the dialog stays open and nothing
        // is stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(screen.app.getString(R.string.input_value_empty), TaskListTest.toast());
        assertTrue(dialog.isShowing());
        assertEquals(0, rows().size());

        ((EditText) dialog.findViewById(R.id.name)).setText("Buy milk");
        ((CheckBox) dialog.findViewById(R.id.custom_view)).setChecked(true);
        // The text size row opens a list; after saving, picking large is shown as its label and
        // stored as textSize 20 in NotiConfig.
        dialog.findViewById(R.id.text_size_layout).performClick();
        TaskListTest.choose(R.string.large);
        assertEquals(screen.app.getString(R.string.large), ((TextView) dialog.findViewById(R.id.text_size)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TaskListTest.idle();

        NotificationDto dto = rows().get(0);
        assertEquals("Buy milk", dto.getTitle());
        // A free-text note is stored with task id 0.
        assertEquals(0, dto.getTaskId());
        assertEquals(20, TaskPrefs.getNotiConfig().textSize);
        Notification n = notifications.getNotification((int) dto.getId() + 1000000);
        assertNotNull(n.contentView);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
