/*
 * Seeds two projects with tasks and opens SearchActivity by keyword or by hashtag. The tests
 * inspect the grouped list, the title bar, the menu search dialog, tag links in memos and the
 * results handed back to the caller. Every test starts from deleted database files, so ids and
 * rows come only from setUp. The search loads in the background, and await polls until the loading
 * view hides before any row is read.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.ServiceLocator;
import com.draroza.base.db.SystemDatabaseProvider;
import com.draroza.base.prefs.PreferenceBase;
import com.draroza.base.task.UiThread;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.MainDatabase;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Search results grouped by project, a new search, and what tapping or checking a result does. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    TaskTable tasks;
    long p1, p2, milk, bread, shake;
    SearchActivity activity;

    /** Empty databases and no cached settings, as on a fresh install. */
    public static void freshInstall() throws Exception {
        // Waits for queued writes first, so none is still pending while the files are deleted.
        UiThread.executor().submit(() -> { }).get();
        for (SQLiteOpenHelper db : new SQLiteOpenHelper[]{MainDatabase.getInstance(), SystemDatabaseProvider.getInstance()}) {
            // The path is read before close because getWritableDatabase opens the file.
            File file = new File(db.getWritableDatabase().getPath());
            db.close();
            SQLiteDatabase.deleteDatabase(file);
        }
        PreferenceBase.resetAll();
    }

    @Before
    public void setUp() throws Exception {
        freshInstall();
        tasks = ServiceLocator.getOrCreate(TaskTable.class);
        ProjectTable projects = ServiceLocator.getOrCreate(ProjectTable.class);
        p1 = projects.addProject("Home");
        p2 = projects.addProject("Shop");
        // "milk" matches Buy milk and Milkshake by title and Bread by its memo, while Eggs has no
        // match. The tags work and workout differ, so a tag search can be seen to match only whole
        // tags.
        milk = add(p1, "Buy milk", "", "work");
        bread = add(p1, "Bread", "with milk", "workout");
        add(p1, "Eggs", "", "");
        shake = add(p2, "Milkshake", "", "");
    }

    long add(long project, String title, String memo, String tag) {
        return tasks.insertTask(project, title, memo, 0, 0, 0, 0, 0, false, new AlarmSettings(), 0, tag);
    }

    void search(String keyword, boolean tag) {
        // The Kotlin companion builds the intent, and the boolean selects hashtag search.
        Intent intent = SearchActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), keyword, tag);
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        await();
    }

    void await() {
        View loading = activity.findViewById(R.id.loading_layout);
        // Waits up to 300 rounds of 10 ms while loading is visible; the assert below fails if it
        // never hides.
        for (int i = 0; i < 300 && loading.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertEquals(View.GONE, loading.getVisibility());
    }

    DragSortListView list() {
        return activity.findViewById(R.id.list_view);
    }

    /** Rows as shown: a header row reads "[project]". */
    List<String> rows() {
        ListAdapter adapter = list().getInputAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TaskNode t = (TaskNode) adapter.getItem(i);
            // A header is a TaskNode with a non-empty tag, shown as [tag]; every other row shows
            // its title.
            rows.add(t.tag != null && !t.tag.isEmpty() ? "[" + t.tag + "]" : t.title);
        }
        return rows;
    }

    int position(String row) {
        // Returns -1 when the row is not shown.
        return rows().indexOf(row);
    }

    void tap(String row) {
        // Clicks by position alone, passing no view and id 0.
        list().performItemClick(null, position(row), 0);
    }

    @SuppressWarnings("unchecked")
    HashSet<Long> reloadIds() {
        return (HashSet<Long>) shadowOf(activity).getResultIntent().getSerializableExtra("reload_ids");
    }

    @Test
    public void textSearchGroupsMatchesUnderProjectHeaders() {
        search("milk", false);
        assertEquals("milk", activity.getSupportActionBar().getTitle().toString());
        List<String> rows = rows();
        // Expected rows are [Home], then Buy milk and Bread in either order, then [Shop] and
        // Milkshake. That makes five rows, with Eggs left out.
        assertEquals(5, rows.size());
        assertEquals("[Home]", rows.get(0));
        assertTrue(rows.subList(1, 3).contains("Buy milk") && rows.subList(1, 3).contains("Bread"));
        assertEquals("[Shop]", rows.get(3));
        assertEquals("Milkshake", rows.get(4));
    }

    @Test
    public void hashtagSearchListsTaggedTasks() {
        search("work", true);
        assertEquals("#work", activity.getSupportActionBar().getTitle().toString());
        // A tag search for work does not match workout.
        assertEquals(List.of("[Home]", "Buy milk"), rows());
    }

    @Test
    public void newSearchFromMenuReloadsAndStoresKeyword() {
        search("milk", false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(" Eggs ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
        assertEquals("Eggs", TaskPrefs.lastSearchKeyword.getString());
        assertEquals("Eggs", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("[Home]", "Eggs"), rows());
    }

    @Test
    public void singleHashTokenFromMenuSearchesTag() {
        search("milk", false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("#work");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
        assertEquals("#work", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("[Home]", "Buy milk"), rows());
    }

    @Test
    public void tappedHashtagInResultsSearchesThatTag() {
        search("milk", false);
        int pos = position("Buy milk");
        // Builds the row view directly to reach the memo text and its clickable tag span.
        TextView memo = list().getInputAdapter().getView(pos, null, list()).findViewById(R.id.memo);
        Spanned text = (Spanned) memo.getText();
        ClickableSpan tag = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("work", text.subSequence(text.getSpanStart(tag), text.getSpanEnd(tag)).toString());
        tag.onClick(memo);
        await();
        assertEquals("#work", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("[Home]", "Buy milk"), rows());
    }

    @Test
    public void openedResultIsRefreshedOnReturn() {
        search("milk", false);
        tap("Bread");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TaskWriteActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(bread, started.intent.getLongExtra("task_id", 0));

        // Marks Bread done before returning, so the refreshed row must show the new state; the
        // result names the task by id.
        tasks.setDone(tasks.getTask(bread), true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("id", bread));
        assertTrue(((TaskNode) list().getInputAdapter().getItem(position("Bread"))).checked);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Bread's project p1 must be in the reload set.
        assertTrue(reloadIds().contains(p1));
    }

    @Test
    public void tappingHeaderActivatesItsProject() {
        search("milk", false);
        tap("[Shop]");
        assertTrue(activity.isFinishing());
        // A header tap finishes the activity and passes its project as activate_project_id.
        assertEquals(p2, shadowOf(activity).getResultIntent().getLongExtra("activate_project_id", 0));
    }

    @Test
    public void checkingResultMarksItDone() {
        search("milk", false);
        int pos = position("Milkshake");
        View row = list().getInputAdapter().getView(pos, null, list());
        // The checkbox area marks the task done in the table at once, with no other screen
        // involved.
        row.findViewById(R.id.checkbox_layout).performClick();
        assertTrue(tasks.getTask(shake).checked);
        assertTrue(reloadIds().contains(p2));
    }

    @Test
    public void searchWithoutMatchShowsEmptyView() {
        search("nothing like this", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }
}
