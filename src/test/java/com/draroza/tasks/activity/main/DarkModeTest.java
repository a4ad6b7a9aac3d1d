/*
 * Opens SettingsActivity with the intent that MainActivity sends from its settings item, chooses
 * the second dark mode option, and checks that the saved preference is MODE_NIGHT_YES. A new
 * MainActivity is then started, one task is added to its current project, and the list is
 * refreshed. The window background, the row background and the row's name text are then checked by
 * luminance. Waiting and dialog picks reuse the static helpers of MainActivityTest.
 */
package com.draroza.tasks.activity.main;

import static com.draroza.tasks.activity.main.MainActivityTest.await;
import static com.draroza.tasks.activity.main.MainActivityTest.idle;
import static com.draroza.tasks.activity.main.MainActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.draroza.base.ServiceLocator;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.SettingsActivity;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.TaskTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Dark mode "On" from Settings (its own class: night mode recreates every activity still alive in the process). */
@RunWith(RobolectricTestRunner.class)
public class DarkModeTest {
    @Test
    public void darkModeOnFromSettingsDarkensTheMainList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        main.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The first MainActivity is paused and stopped before Settings starts, as it would be once
        // covered by the new screen.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.dark_mode).performClick();
        pick(1);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, TaskPrefs.darkMode.getInt());

        // A new MainActivity is built after the switch. Its list is filled by inserting a task and
        // refreshing, then waiting for the adapter to hold it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TaskListController list = main.getCurrentProject();
        await(() -> list.rootTasks != null);
        ServiceLocator.getOrCreate(TaskTable.class).insertTask(list.projectId, "T", "", 0, 0, 0, 0, 0, false,
                new AlarmSettings(), 0, "");
        list.refresh();
        await(() -> list.adapter.getTaskCount() == 1);
        View row = list.adapter.getView(0, null, list.listView);
        // Color.luminance runs from 0 for black to 1 for white. Both backgrounds must be below 0.1
        // and the name text above 0.5, so the row shows light text on a dark background.
        assertTrue(Color.luminance(((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor()) < 0.1f);
        assertTrue(Color.luminance(((ColorDrawable) row.getBackground()).getColor()) < 0.1f);
        assertTrue(Color.luminance(((TextView) row.findViewById(R.id.name)).getCurrentTextColor()) > 0.5f);
    }
}
