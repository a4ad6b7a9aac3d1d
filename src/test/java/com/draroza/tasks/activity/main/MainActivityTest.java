/*
 * Exercises MainActivity's project tabs, the project drawer and the toolbar actions, starting each
 * case through SearchActivityTest.freshInstall. launch() builds and sets up the activity. Helpers
 * then press toolbar items, type into or click the latest dialog, and pick list entries, each
 * followed by a looper flush. Work from the background executor is polled with await();
 * DarkModeTest also imports await(), idle() and pick(). Results are checked against the tabs'
 * custom views, the drawer adapter, ProjectTable and TaskPrefs.
 */
package com.draroza.tasks.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.app.billing.BillingSettings;
import com.app.billing.PurchaseCompletedEvent;
import com.draroza.base.ServiceLocator;
import com.draroza.base.task.SharedHolder;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.SearchActivity;
import com.draroza.tasks.activity.SearchActivityTest;
import com.draroza.tasks.activity.SettingsActivity;
import com.draroza.tasks.activity.main.tabs.ProjectTabFragment;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.Project;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main screen's start, project tabs and drawer, driven through the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context app;
    ProjectTable projects;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts each case as a fresh install: empty databases, no cached settings. */
    @Before
    public void setUp() throws Exception {
        SearchActivityTest.freshInstall();
        app = RuntimeEnvironment.getApplication();
        projects = ServiceLocator.getOrCreate(ProjectTable.class);
    }

    /**
     * The controller is kept so a test can later deliver new intents to the same activity.
     */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work of the background executor to reach the UI. */
    static void await(BooleanSupplier done) {
        // Polls up to 300 times, flushing the main looper and sleeping 10 ms each round, about 3
        // seconds in all. The test then fails if the condition still does not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    ProjectListController drawer() {
        // Waits until the drawer adapter holds at least one project before returning the drawer.
        ProjectListController drawer = activity.projectDrawer;
        await(() -> drawer.adapter.getDataCount() > 0);
        return drawer;
    }

    List<String> tabNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = activity.tabLayout.getTabAt(i);
            // Each tab's title is read from the tab_name label in its custom view, not from the
            // tab's own text.
            names.add(((TextView) tab.getCustomView().findViewById(R.id.tab_name)).getText().toString());
        }
        return names;
    }

    void select(int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        activity.onOptionsItemSelected(bar.getMenu().findItem(id));
        idle();
    }

    static AlertDialog dialog() {
        // The looper is flushed first, so a dialog posted by the last action is the latest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest input dialog and presses OK. */
    static void input(String text) {
        ((EditText) dialog().findViewById(R.id.editText)).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    static void pick(int index) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    void longPress(ProjectListController drawer, int position) {
        // The long-click listener is called directly, with no item view and an id of 0.
        drawer.listView.getOnItemLongClickListener().onItemLongClick(drawer.listView, null, position, 0);
        idle();
    }

    /**
     * Returns the first project with this name, or null when none has it.
     */
    Project project(String name) {
        for (Project p : projects.getAllProjects()) {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    @Test
    public void firstLaunchShowsSampleProjectsAsTabsAndOpensDrawer() {
        launch();
        // A fresh install creates two sample projects, opens both as tabs and clears the
        // first-launch flag.
        assertEquals(2, projects.getAllProjects().size());
        assertEquals(List.of("1st Project", "2nd Project"), tabNames());
        assertFalse(TaskPrefs.isFirst.get());
        // the drawer slides in over the frames drawn after 100 ms
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // Forty steps of 16 ms move the clock forward by 640 ms, and the whole window is drawn
        // after each step.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.navView));
    }

    @Test
    public void drawerTapOpensTabAndDragReordersProjects() {
        // Third is added before launch and is listed first in the drawer, ahead of the sample
        // projects.
        long third = projects.addProject("Third");
        launch();
        ProjectListController drawer = drawer();
        assertEquals("Third", drawer.adapter.getItem(0).name);
        drawer.listView.performItemClick(null, 0, 0);
        idle();
        // Tapping it opens it as a tab right after the first tab, selects that tab, and stores its
        // id as the last project.
        assertEquals(List.of("1st Project", "Third", "2nd Project"), tabNames());
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(third, TaskPrefs.lastProjectId.get());

        // Dragging the first drawer row to position 2 reorders the adapter at once. The saved
        // order is written in the background, so it is awaited.
        drawer.listView.moveItem(0, 2);
        assertEquals("Third", drawer.adapter.getItem(2).name);
        await(() -> projects.getAllProjects().get(2).id == third);
    }

    @Test
    public void drawerAddRefusesEmptyNameThenRenamesRecoloursDeletes() {
        launch();
        ProjectListController drawer = drawer();
        activity.findViewById(R.id.add).performClick();
        // An empty name is refused with a toast and the input dialog stays open, so the next input
        // goes into the same dialog.
        input("");
        assertEquals(app.getString(R.string.input_value_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals(2, projects.getAllProjects().size());
        input("Work");
        assertNotNull(project("Work"));
        assertEquals(3, drawer.adapter.getDataCount());

        // In edit mode the button reads Done, and tapping a row opens a rename dialog filled with
        // the current name.
        activity.findViewById(R.id.edit_button).performClick();
        assertEquals(app.getString(R.string.done), drawer.editButton.getText().toString());
        drawer.listView.performItemClick(null, 2, 2);
        idle();
        assertEquals("Work", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        input("Home");
        assertNull(project("Work"));
        assertEquals("Home", drawer.adapter.getItem(2).name);

        // Long-pressing a row opens a menu whose entry 0 renames the project.
        longPress(drawer, 0);
        pick(0);
        input("First");
        assertEquals("First", tabNames().get(0));

        longPress(drawer, 0);
        // Menu entry 1 leads to a colour list. Picking entry 1 there gives a non-zero colour,
        // which the tab label then uses as its text colour.
        pick(1);
        pick(1);
        int colour = project("First").color;
        assertTrue(colour != 0);
        TextView label = activity.tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_name);
        assertEquals(colour, label.getCurrentTextColor());

        long id = project("First").id;
        // The delete button is found in a row view taken fresh from the adapter. Confirming
        // removes the project from the table, the tabs and the drawer.
        drawer.listView.getAdapter().getView(0, null, drawer.listView).findViewById(R.id.delete).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(projects.getProject(id));
        assertFalse(tabNames().contains("First"));
        assertEquals(2, drawer.adapter.getDataCount());
    }

    @Test
    public void projectCopiedToANewProjectAppearsInTheDrawer() {
        launch();
        TaskListController list = activity.getCurrentProject();
        await(() -> list.rootTasks != null);
        ServiceLocator.getOrCreate(TaskTable.class).insertTask(list.projectId, "T", "", 0, 0, 0, 0, 0, false,
                new AlarmSettings(), 0, "");
        list.refresh();
        await(() -> list.adapter.getTaskCount() == 1);
        ProjectListController drawer = drawer();
        select(R.id.action_copy_project);
        // Copy is the first entry of the copy dialog, followed by a name for the new project. The
        // copy is listed last and leaves the drawer in edit mode.
        pick(0);
        input("Copy");
        await(() -> drawer.adapter.getDataCount() == 3);
        assertEquals("Copy", drawer.adapter.getItem(2).name);
        assertTrue(drawer.editMode);
    }

    @Test
    public void changeTabOrderThenRemoveTabsButNotTheLast() {
        launch();
        select(R.id.action_change_tab_order);
        AlertDialog order = dialog();
        ((com.mobeta.android.dslv.DragSortListView) order.findViewById(R.id.list_view)).moveItem(0, 1);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("2nd Project", "1st Project"), tabNames());
        assertEquals(1, activity.viewPager.getCurrentItem());

        // Removing a tab closes the selected one. When only one tab is left, the action is refused
        // with a toast.
        select(R.id.action_remove_project_tab);
        assertEquals(List.of("2nd Project"), tabNames());
        select(R.id.action_remove_project_tab);
        assertEquals(app.getString(R.string.can_not_remove_last_one), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.tabLayout.getTabCount());
    }

    @Test
    public void searchBoxStartsSearchAndSettingsResultRefreshesTabs() {
        launch();
        select(R.id.action_search);
        // A leading # marks a hashtag search. The keyword is passed without the # and with the
        // hashtag flag set, while the full text is kept as the last search.
        input("#work");
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals("work", search.intent.getStringExtra("extra_keyword"));
        assertTrue(search.intent.getBooleanExtra("extra_is_hashtag", false));
        assertEquals("#work", TaskPrefs.lastSearchKeyword.get());

        select(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        List<TaskListController> lists = new ArrayList<>();
        // Tasks are written straight to the database for both tabs, so the lists show them only
        // after they reload.
        for (int n = 0; n < 2; n++) {
            TaskListController list = ((ProjectTabFragment) activity.pagerAdapter.getFragmentByKey(
                    activity.pagerAdapter.getKey(n))).getListController();
            await(() -> list.rootTasks != null);
            assertEquals(0, list.adapter.getTaskCount());
            ServiceLocator.getOrCreate(TaskTable.class).insertTask(list.projectId, "T", "", 0, 0, 0, 0, 0, false,
                    new AlarmSettings(), 0, "");
            lists.add(list);
        }
        // An OK result from Settings must reload the list of every open tab, and each list then
        // holds one task.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        for (TaskListController list : lists) {
            await(() -> list.adapter.getTaskCount() == 1);
        }
    }

    @Test
    public void createShortcutPinsOneOpeningTheProject() {
        launch();
        select(R.id.action_create_shortcut);
        // The shortcut name starts as the current project's name. The pinned shortcut's id and its
        // intent extra both carry that project's id.
        assertEquals("1st Project", ((EditText) dialog().findViewById(R.id.editText)).getText().toString());
        input("Mine");
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        long id = project("1st Project").id;
        assertEquals("open_project_" + id, pinned.get(0).getId());
        assertEquals("Mine", pinned.get(0).getShortLabel().toString());
        assertEquals(id, pinned.get(0).getIntent().getLongExtra("activate_project_id", 0));
    }

    @Test
    public void relaunchWithActivateProjectIdSelectsThatProject() {
        launch();
        long third = projects.addProject("Third");
        // A new intent for a project without a tab appends a tab for it and selects it.
        controller.newIntent(MainActivity.newActivateProjectIntent(app, third));
        idle();
        assertEquals(List.of("1st Project", "2nd Project", "Third"), tabNames());
        assertEquals(2, activity.viewPager.getCurrentItem());
        // A project already open as a tab is only selected, and no tab is added.
        controller.newIntent(MainActivity.newActivateProjectIntent(app, project("1st Project").id));
        idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(3, activity.tabLayout.getTabCount());
    }

    @Test
    public void purchaseCompletedEventHidesTheAd() {
        launch();
        assertFalse(BillingSettings.purchased.get());
        View ad = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // No looper flush follows the post, so the ad must already be hidden when post returns.
        SharedHolder.get().post(new PurchaseCompletedEvent());
        assertEquals(View.GONE, ad.getVisibility());
    }
}
