/*
 * Runs the main screen: a pager of project task-list tabs, a drawer listing projects, an action
 * bar with an auto-resizing title, optional ads and billing, and an options menu for export,
 * import, search, Drive backup and shortcuts. onCreate builds the views, restores the saved tab
 * snapshot and picks the active tab, honouring an "activate_project_id" extra; onNewIntent and
 * search results reuse activateProject for the same extra. The drawer reports edits through
 * projectListener, which keeps the pager's tabs, the title and the snapshot consistent. Tab state
 * is persisted by serializing the adapter plus the current page into TabSnapshotSetting, either
 * directly or posted to the UI thread handler.
 */
package com.draroza.tasks.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.billing.BillingHelper;
import com.app.billing.BillingSettings;
import com.app.billing.PurchaseCompletedEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;
import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.BaseActivity;
import com.draroza.base.ServiceLocator;
import com.draroza.base.activity.SelectDirectoryActivity;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.logging.Logger;
import com.draroza.base.logging.RemoteLogger;
import com.draroza.base.task.SharedHolder;
import com.draroza.base.task.UiThread;
import com.draroza.base.permission.PermissionResult;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.util.StringBuilderPool;
import com.draroza.base.version.VersionCheckCallback;
import com.draroza.base.version.VersionChecker;
import com.draroza.base.view.AutoResizeTextView;
import com.draroza.tasks.BuildConfig;
import com.draroza.tasks.ChangeLog;
import com.draroza.tasks.R;
import com.draroza.tasks.TabSnapshotSetting;
import com.draroza.tasks.TaskJson;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.SearchActivity;
import com.draroza.tasks.activity.SettingsActivity;
import com.draroza.tasks.activity.TaskWriteActivity;
import com.draroza.tasks.activity.main.tabs.AdapterChangeListener;
import com.draroza.tasks.activity.main.tabs.DialogOkListener;
import com.draroza.tasks.activity.main.tabs.PagerTabsSync;
import com.draroza.tasks.activity.main.tabs.ProjectTabFragment;
import com.draroza.tasks.activity.main.tabs.TabFragmentModel;
import com.draroza.tasks.activity.main.tabs.TabOrderView;
import com.draroza.tasks.activity.main.tabs.TabPagerAdapter;
import com.draroza.tasks.ads.AdHolder;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.drive.DriveBackupHelper;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.dto.TaskNode;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MainActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; that method
     * also accepts the literal 2 together with REQUEST_ADD_TASK and REQUEST_SETTINGS, while the
     * two export codes are matched by none of its branches and so reach the current list
     * controller.
     */
    private static final int REQUEST_ADD_TASK = 1;
    private static final int REQUEST_SETTINGS = 3;
    private static final int REQUEST_EXPORT_CSV = 4;
    private static final int REQUEST_SEARCH = 5;
    private static final int REQUEST_EXPORT_JSON = 6;

    /**
     * Custom title view created in onCreate in place of the built-in action bar title;
     * setTitleText is the only path that writes project names into it.
     */
    AutoResizeTextView titleView;
    TabPagerAdapter pagerAdapter;
    /**
     * Created lazily on the first Drive menu choice and then reused; onActivityResult and
     * handlePermissionResult route Drive request codes to it only while it is non-null.
     */
    DriveBackupHelper driveHelper;
    /**
     * Created in onCreate only when billing is enabled; onDestroy disposes its client only if it
     * was created.
     */
    BillingHelper billingHelper;
    AdHolder adsController;

    DrawerLayout drawerLayout;
    /**
     * Drawer controller that calls back into projectListener; onDrawerClosed and the remove-tab
     * fallback read its edit flag and adapter directly.
     */
    ProjectListController projectDrawer;
    View navView;
    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Both stay null until onCreateOptionsMenu runs, which is why showUpdateNotice, onBackPressed
     * and updateTitleForCurrentTab check them before use.
     */
    MenuItem editMenuItem;
    MenuItem updateNoticeMenuItem;

    /**
     * Builds the package's launch intent carrying the project id under "activate_project_id";
     * CLEAR_TOP plus SINGLE_TOP makes an already running top instance receive it in onNewIntent,
     * while a fresh start reads the same extra in onCreate.
     */
    public static Intent newActivateProjectIntent(Context context, long projectId) {
        PackageManager m = context.getPackageManager();
        Intent intent = m.getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("activate_project_id", projectId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Setup order matters: the pager and adapter exist before first-launch projects are added,
     * listeners are attached before the snapshot restore, and notifyDataSetChanged runs once after
     * every tab addition, just before the active page is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering on the shared holder is what delivers the @Subscribe method
        // onPurchaseItemCompleted; onDestroy unregisters the same instance.
        SharedHolder.get().register(this);

        setContentView(R.layout.activity_main);

        //
        // initialize actionBar
        //
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The built-in title display is switched off above and this white text view takes its
        // place: at most two lines, 20 dip by default and capped at 20 dp converted to pixels.
        AutoResizeTextView titleTextView = new AutoResizeTextView(context);
        titleTextView.setMaxTextSize(DensityUtil.dpToPx(context, 20));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setText(R.string.app_name);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setMaxLines(2);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.addView(titleTextView);

        // MATCH_PARENT in both directions lets the vertical, centre-gravity LinearLayout centre
        // the title across the full action bar height.
        ActionBar.LayoutParams titleParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(titleLayout, titleParams);
        titleView = titleTextView;

        //
        // initialize
        //
        drawerLayout = findViewById(R.id.drawer_layout);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // tabViewFactory supplies each tab's custom view; the two listeners keep tab selection and
        // page selection in step in both directions, and since AdapterChangeListener is added
        // before setAdapter below, it is notified when that adapter is set.
        PagerTabsSync pagerTabsSync = new PagerTabsSync(
                tabLayout, tabViewFactory, viewPager);
        pagerTabsSync.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(pagerTabsSync.tabLayout));
        pagerTabsSync.tabLayout.addOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(pagerTabsSync.viewPager));
        pagerTabsSync.viewPager.addOnAdapterChangeListener(new AdapterChangeListener(pagerTabsSync));

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(3); // allow cache left/right 3 pages

        navView = findViewById(R.id.nav_view);

        // isFirst is cleared right after the two sample projects are inserted and added as tabs,
        // so they are created only on the first launch; the drawer opening is posted with a 100 ms
        // delay instead of being done during onCreate.
        if (TaskPrefs.isFirst.get()) {
            // initialize two sample project at first launch
            pagerAdapter.addTabFromDb(ServiceLocator.getOrCreate(ProjectTable.class).addProject("1st Project"));
            pagerAdapter.addTabFromDb(ServiceLocator.getOrCreate(ProjectTable.class).addProject("2nd Project"));

            TaskPrefs.isFirst.set(false);
            UiThread.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.openDrawer(navView);
                }
            }, 100);
        }

        // ads
        View root = findViewById(R.id.nav_main);
        adsController = new AdHolder(root);
        addListener(adsController);

        // Ads load only while the purchase flag is unset; the stub's view is created before it is
        // made visible, then the AdView is looked up inside it and given a default request.
        // onPurchaseItemCompleted hides the stub later.
        if (!BillingSettings.purchased.get()) {
            AdHolder holder = adsController;
            holder.adStub.getView(); // create first
            holder.adStub.setVisible(true);
            holder.adView = holder.adStub.getView().findViewById(R.id.ad_view);
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
        }

        // init
        projectDrawer = new ProjectListController(
                projectListener, findViewById(R.id.nav_view));

        // listeners
        viewPager.addOnPageChangeListener(pageChangeListener);
        drawerLayout.setDrawerListener(drawerListener);

        // check version, at most once a day
        if (Math.abs(System.currentTimeMillis() - AppSettings.lastVersionCheckTime.get())
                >= DateUtils.DAY_IN_MILLIS) {
            // Math.abs also treats a stored time in the future as elapsed: a stored check two days
            // ahead of now gives a two-day difference, which is at least DAY_IN_MILLIS, so the
            // remote check runs.
            RemoteLogger.getInstance().checkVersion(new VersionCheckCallback(this));
        } else {
            // Local checks run in order, each only when the previous one returned false: minimum
            // version, then recommended version, then the log-interval check.
            if (!VersionChecker.checkMinVersion(this)) {
                if (!VersionChecker.checkRecommendVersion(this)) {
                    VersionChecker.checkLogIntervalVersion(this);
                }
            }
        }

        // show update notification, later
        UiThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showUpdateNotice();
            }
        }, 500);

        // If the billing client has already finished setup, refunds are checked immediately;
        // otherwise setup starts with the helper's listener. Any exception is logged and startup
        // continues without billing.
        if (BillingSettings.isEnabled()) {
            if (billingHelper == null)
                billingHelper = new BillingHelper();
            BillingHelper helper = billingHelper;
            try {
                if (helper.client.setupDone) {
                    helper.checkRefundPurchase();
                } else {
                    helper.client.startSetup(helper.setupListener);
                }
            } catch (Exception e) {
                Logger.logThrowableMessage(e, "BillingHelper checkRefundPurchase > startSetup");
            }
        }

        //
        // restore last snapshot of tabs ( list of projects' id )
        //
        int activePosition;
        // dirty marks an active tab that differs from the restored snapshot and must be saved. No
        // extra: restored position, clean. Extra id already at the restored position: clean. Id in
        // another tab: that tab, dirty. Id without a tab: addTabFromDb's position, dirty, or if
        // negative, the restored position, clean. Example: restore returns 0 and the id sits at
        // tab 2, so activePosition is 2, dirty is true, and the snapshot is rewritten after
        // switching.
        boolean dirty = true;
        int restoredPosition = pagerAdapter.restore(TabSnapshotSetting.getInstance().tabSnapshot.get());

        // activate a given project
        if (getIntent().hasExtra("activate_project_id")) {
            long activateProjectId = getIntent().getLongExtra("activate_project_id", 0);
            activePosition = pagerAdapter.positionOf(activateProjectId);
            if (activePosition >= 0) {
                // the project already has a tab
                if (activePosition == restoredPosition) {
                    dirty = false;
                }
            } else {
                // add a new tab for the project
                activePosition = pagerAdapter.addTabFromDb(activateProjectId);
                if (activePosition < 0) {
                    activePosition = restoredPosition;
                    dirty = false;
                }
            }
        } else {
            activePosition = restoredPosition;
            dirty = false;
        }

        // Restoring and activation may leave the pager empty, so the last project id is loaded as
        // a tab; activePosition is not recomputed here, so a negative value skips setCurrentItem
        // and the pager keeps its default page.
        if (pagerAdapter.getCount() == 0) {
            long lastProjectId = TaskPrefs.lastProjectId.get();
            pagerAdapter.addTabFromDb(lastProjectId);
        }

        // A single notification after every addition rebuilds the pages and, through
        // AdapterChangeListener, the tabs, before setCurrentItem selects one of them.
        pagerAdapter.notifyDataSetChanged();

        if (activePosition >= 0) {
            viewPager.setCurrentItem(activePosition);

            // The save is posted to the UI handler rather than done inline; saveCurrentProjectId
            // records whatever page is current when the posted task runs.
            if (dirty) {
                scheduleSaveCurrentProject();
            }
        }
    }

    /**
     * The size is reset to 20 sp before each new text, while onCreate set the same value in dip
     * units and a dp-based maximum; visibility is forced on each call.
     */
    public final void setTitleText(CharSequence titleText) {
        final AutoResizeTextView textView = titleView;
        textView.setVisibility(View.VISIBLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(titleText);
    }

    /**
     * Shows the item only when the menu exists and the stored notice version is below 131;
     * dismissing the notice stores VERSION_CODE - 1, so the item stays hidden on later launches
     * only once that value reaches 131.
     */
    private void showUpdateNotice() {
        if (updateNoticeMenuItem != null
                && TaskPrefs.updateNoticeVersion.get() < 131) {
            updateNoticeMenuItem.setVisible(true);
        }
    }

    //region listeners
    private final DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
        // Closing the drawer always leaves project edit mode when it is on: the XOR flips the
        // known-true flag to false, dragging is disabled to match, rows are redrawn and the button
        // text returns to Edit.
        @Override
        public final void onDrawerClosed(View drawerView) {
            // leave project edit mode
            ProjectListController drawer = projectDrawer;
            if (drawer.editMode) {
                drawer.editMode ^= true;
                drawer.listView.setDragEnabled(drawer.editMode);
                drawer.adapter.notifyDataSetChanged();
                drawer.editButton.setText(R.string.edit);
            }
        }
    };

    /**
     * Callbacks from ProjectListController into this activity; tabs are keyed by
     * String.valueOf(project id), so every lookup converts the id the same way before searching
     * the adapter.
     */
    private final ProjectListener projectListener = new ProjectListener() {

        // Opens the drawer in every case; with editMode true it also switches the drawer into edit
        // mode and starts a fresh ProjectLoader to reload its list. The add-task path calls this
        // with false just to reveal the drawer.
        @Override
        public final void setEditMode(boolean editMode) {
            // close drawer
            drawerLayout.openDrawer(navView);

            // toggle Project edit mode, showing projects added meanwhile
            if (editMode) {
                projectDrawer.onClickEdit();
                projectDrawer.new ProjectLoader().execute();
            }
        }

        // A project without an open tab leaves the pager untouched; the title changes only when
        // the current tab's controller shows the same project id, so renaming a background project
        // does not retitle the screen.
        @Override
        public final void onProjectChanged(Project project) {
            // update tab
            TabFragmentModel tab = pagerAdapter.getItemByKey(String.valueOf(project.id));
            if (tab != null) {
                tab.setProjectName(project.name);
                tab.setColor(project.color);

                // refresh
                pagerAdapter.notifyDataSetChanged();
            }

            TaskListController projectView = getCurrentProject();
            if (projectView != null && projectView.projectId == project.id) {
                setTitleText(project.name);
            }
        }

        // Refreshes the given project's tab only if its fragment currently exists; a project with
        // no tab or a fragment not yet created is ignored.
        @Override
        public final void deselectProject(long id) {
            // event for target
            ProjectTabFragment tabFragment = (ProjectTabFragment)
                    pagerAdapter.getFragmentByKey(String.valueOf(id));
            if (tabFragment != null) {
                tabFragment.refresh();
            }
        }

        // Switches to the project's tab if it exists; otherwise inserts a new tab right after the
        // current page and selects it. Example: current page 1 of 3 tabs puts the new tab at 2 and
        // shifts the old tab 2 to 3. A result outside 0..count falls back to 0. Only the insertion
        // path schedules a snapshot save.
        @Override
        public final void selectProject(Project project) {
            final int existingTabPosition = pagerAdapter.indexOfKey(String.valueOf(project.id));
            if (existingTabPosition >= 0) {
                viewPager.setCurrentItem(existingTabPosition);
            } else {
                int newTabPosition = viewPager.getCurrentItem() + 1;
                if (newTabPosition < 0 || newTabPosition > pagerAdapter.getCount()) {
                    newTabPosition = 0;
                }
                // new one, add
                pagerAdapter.items.add(newTabPosition,
                        new TabFragmentModel(project.id, project.name, project.color));
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(newTabPosition);

                scheduleSaveCurrentProject();
            }

            // With a single tab its position is 0 and the pager is usually already on item 0, and
            // ViewPager does not call onPageSelected for an unchanged item, so the title is
            // refreshed by a posted call after pending changes run.
            if (pagerAdapter.getCount() == 1) {
                // update the title of the only tab
                UiThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTitle();
                    }
                });
            }
        }

        private void refreshTitle() {
            updateTitleForCurrentTab();
        }

        @Override
        public final void clearSelection() {
            // close drawer
            closeDrawerIfOpen();
        }

        // Removes the deleted project's tab if it is open. When that empties the pager and a
        // replacement project was given, selectProject adds it as a new tab and saves through its
        // own path; otherwise saving and the title refresh are posted so they see the updated
        // pager.
        @Override
        public final void onProjectDeleted(long projectId, Project selectedProject) {
            int tabPos = pagerAdapter.indexOfKey(String.valueOf(projectId));
            if (tabPos >= 0) {
                pagerAdapter.items.remove(tabPos);
                pagerAdapter.notifyDataSetChanged();

                if (pagerAdapter.getCount() == 0 && selectedProject != null) {
                    // select selectedProject
                    selectProject(selectedProject);
                } else {
                    UiThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateAfterDelete();
                        }
                    });
                }
            }
        }

        private void updateAfterDelete() {
            saveCurrentProjectId();
            updateTitleForCurrentTab();
        }
    };

    /**
     * Returns whether a close was started; onBackPressed relies on this to consume the back press.
     */
    boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(navView)) {
            drawerLayout.closeDrawer(navView);
            return true;
        } else
            return false;
    }

    /**
     * Back is consumed by the first step that applies: close the drawer, then leave drag mode of
     * the current list and reset the edit label, and only then the default behaviour.
     */
    @Override
    public void onBackPressed() {
        TaskListController currentProject = getCurrentProject();

        if (closeDrawerIfOpen()) {
            // closed drawer
        } else if (currentProject != null && currentProject.dragMode) {
            //  close drag mode
            currentProject.toggleDragMode();
            if (editMenuItem != null) {
                editMenuItem.setTitle(R.string.edit);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so other methods can relabel or show these items after the menu exists; both are
        // looked up by id on every menu creation.
        editMenuItem = menu.findItem(R.id.action_edit);
        updateNoticeMenuItem = menu.findItem(R.id.action_update_notice);

        return true;
    }

    /**
     * controller is the current tab's list controller and may be null when the adapter has no
     * primary fragment; each case decides separately what to do on null. Cases that break return
     * true at the end, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final TaskListController controller = getCurrentProject();

        switch (item.getItemId()) {
            case R.id.action_edit: {
                closeDrawerIfOpen();

                // toggleDragMode returns the new mode, which picks Done or Edit for the item; with
                // no controller the label is set back to Edit.
                boolean enabled = false;
                if (controller != null) {
                    enabled = controller.toggleDragMode();
                }
                editMenuItem.setTitle(enabled ? R.string.done : R.string.edit);
                break;
            }
            case R.id.action_add: {
                // Activity result = add a new Task
                closeDrawerIfOpen();
                if (controller != null) {
                    // With project id 0 the editor is not opened: a toast asks to create a project
                    // first and the drawer is shown through the callback. Otherwise the editor is
                    // started with REQUEST_ADD_TASK, and a RESULT_OK later refreshes the active
                    // tab in onActivityResult.
                    if (controller.projectId == 0) {
                        ToastHelper.showResourceToastDefault(R.string.first_create_project);
                        // open drawer
                        controller.callback.setEditMode(false);
                        break;
                    }
                    ((Activity) controller.context).startActivityForResult(
                            TaskWriteActivity.newProjectIntent(controller.context, controller.projectId),
                            REQUEST_ADD_TASK);
                }
                break;
            }
            case R.id.action_export_import_project: {
                // Dialog positions 0 to 3 follow this array order (JSON export, JSON import, CSV
                // export, plain-text share); the click handler branches on the same indices, so
                // reordering the array requires changing both.
                final String[] options = {
                        getString(R.string.export_to_json_file),
                        getString(R.string.import_from_json_file),
                        getString(R.string.export_to_csv_file),
                        getString(R.string.share_project_plain_text),
                };
                Dialogs.showListDialog(context, options, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int position) {
                        if (controller == null) {
                            // XXX: unexpected situation
                            return;
                        }
                        // Both exports first launch the directory picker and show a toast instead
                        // when the list is empty; the picker result arrives with an export code
                        // that onActivityResult hands to the current controller.
                        if (position == 0) {
                            // export
                            if (controller.adapter.getCount() > 0) {
                                ((Activity) controller.context).startActivityForResult(
                                        SelectDirectoryActivity.createIntent(controller.context),
                                        REQUEST_EXPORT_JSON);
                            } else {
                                ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                            }
                        } else if (position == 1) {
                            // from File
                            showImportFileDialog();
                        } else if (position == 2) {
                            // CSV
                            if (controller.adapter.getCount() > 0) {
                                ((Activity) controller.context).startActivityForResult(
                                        SelectDirectoryActivity.createIntent(controller.context),
                                        REQUEST_EXPORT_CSV);
                            } else {
                                ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                            }
                        } else if (position == 3) {
                            // share project
                            if (controller.adapter.getCount() == 0) {
                                ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                                return;
                            }
                            // The shared text is every root task appended in order through
                            // appendTaskText; recycle produces the final string and sb is not used
                            // after that call.
                            StringBuilder sb = StringBuilderPool.obtain();
                            for (TaskNode node : controller.rootTasks) {
                                controller.appendTaskText(sb, node);
                            }
                            String text = StringBuilderPool.recycle(sb);
                            ChangeLog.shareText(controller.context, text);
                        }
                    }
                });
                break;
            }
            case R.id.action_send_to_notification: {
                new TaskNotifier(context).showConfigDialog(null);
                break;
            }
            case R.id.action_update_notice: {
                // The positive action stores VERSION_CODE - 1 and hides the item; the negative
                // button is relabelled on the dialog that showConfirm returns, which relies on
                // that dialog already being shown for getButton to return a button.
                Dialogs.showConfirm(context,
                        context.getString(R.string.update_notice),
                        ChangeLog.getUpdateNotice(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // hide only newer version
                                TaskPrefs.updateNoticeVersion.set(BuildConfig.VERSION_CODE - 1);
                                updateNoticeMenuItem.setVisible(false);
                            }
                        },
                        null)
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setText(R.string.hide_new);
                break;
            }
            case R.id.action_remove_project_tab: {
                // The last remaining tab is never removed: a toast is shown and the method returns
                // without touching the pager.
                if (pagerAdapter.getCount() == 1) {
                    ToastHelper.showResourceToastDefault(R.string.can_not_remove_last_one);
                    return true;
                }

                if (controller != null) {
                    // remove tab
                    long projectId = controller.projectId;

                    // Removal goes by the project id key rather than by position; the snapshot
                    // save and title update are posted so they run after the pager has processed
                    // the data change.
                    pagerAdapter.removeItemByKey(String.valueOf(projectId));
                    pagerAdapter.notifyDataSetChanged();

                    // fallback to Project drawer
                    if (pagerAdapter.getCount() == 0) {
                        ProjectListController drawer = projectDrawer;
                        if (drawer.adapter.getCount() > 0) {
                            Project firstItem = drawer.adapter.getItem(0);
                            drawer.listener.selectProject(firstItem);
                        }
                    }

                    UiThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAfterProjectRemoval();
                        }
                    });
                }
                break;
            }
            case R.id.action_create_shortcut: {
                // The project is read again from the table so the dialog is prefilled with its
                // stored name; the text the user confirms becomes the shortcut label, and a
                // project missing from the table shows no dialog.
                TaskListController currentProject = getCurrentProject();
                if (currentProject != null) {
                    ProjectTable table = ServiceLocator.getOrCreate(ProjectTable.class);
                    final Project project = table.getProject(currentProject.projectId);
                    if (project != null) {
                        InputDialogBuilder shortcutDialog = new InputDialogBuilder(this)
                                .setTitle(R.string.create_shortcut);
                        shortcutDialog.text = project.name;
                        shortcutDialog.okListener = new InputDialogBuilder.OkListener() {
                            @Override
                            public void onOk(String text) {
                                installShortcut(project.id, text);
                            }
                        };
                        shortcutDialog.create();
                    }
                }
                return true;
            }
            case R.id.action_change_tab_order: {
                // saveCurrentProjectId runs before TabOrderView is created, so the stored snapshot
                // matches the current tabs and page at that moment.
                saveCurrentProjectId();
                TabOrderView tabOrderView = new TabOrderView(MainActivity.this, new Function1<Object, Unit>() {
                    @Override
                    public final Unit invoke(Object o) {
                        return applyTabSnapshot((String) o);
                    }

                    // Replaces all tabs from the snapshot string: items are cleared before restore
                    // so tabs are replaced rather than appended, the pager moves to the restored
                    // position when it is not negative, and the string becomes the new stored
                    // snapshot. Returns null in place of Unit.
                    private Unit applyTabSnapshot(String tabSnapshot) {
                        pagerAdapter.items.clear();
                        int activePosition = pagerAdapter.restore(tabSnapshot);
                        pagerAdapter.notifyDataSetChanged();
                        if (activePosition >= 0) {
                            viewPager.setCurrentItem(activePosition);
                        }
                        TabSnapshotSetting.getInstance().tabSnapshot.set(tabSnapshot);
                        return null;
                    }
                });
                new androidx.appcompat.app.AlertDialog.Builder(tabOrderView.getContext()).setTitle(R.string.change_tab_order)
                        .setPositiveButton(R.string.ok, new DialogOkListener(new TabOrderView.OkFunctionAdapter(tabOrderView)))
                        .setNegativeButton(R.string.cancel, null)
                        .setView(tabOrderView.createView())
                        .show();
                return true;
            }
            case android.R.id.home: {
                if (drawerLayout.isDrawerOpen(navView)) {
                    drawerLayout.closeDrawer(navView);
                } else {
                    drawerLayout.openDrawer(navView);
                }
                break;
            }
            case R.id.action_search: {
                // The single-line dialog is prefilled with the last keyword, which performSearch
                // stores already trimmed.
                InputDialogBuilder searchDialog = new InputDialogBuilder(context)
                        .setTitle(R.string.search);
                searchDialog.maxLines = 1;
                searchDialog = searchDialog.setDefaultHint();
                searchDialog.text = TaskPrefs.lastSearchKeyword.get();
                searchDialog.okListener = text -> performSearch(text);
                searchDialog.create();
                break;
            }
            case R.id.action_expand_collapse_all: {
                // A null controller does nothing and an empty list shows a toast; the options are
                // ordered expand, then collapse, and BulkActionClickListener receives the clicked
                // position.
                if (controller == null) {
                    break;
                } else if (controller.isEmpty()) {
                    ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                    return true;
                }
                String[] options = {
                        controller.context.getString(R.string.expand_all),
                        controller.context.getString(R.string.collapse_all)
                };
                Dialogs.showListDialog(controller.context,
                        options,
                        new BulkActionClickListener(controller));
                break;
            }
            case R.id.action_uncheck_all_tasks: {
                if (controller == null)
                    break;
                else if (controller.adapter.getCount() == 0) {
                    ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                    break;
                }

                // The confirm dialog's positive button is relabelled to Uncheck all after the
                // dialog is returned; an empty list shows a toast instead of the dialog.
                Dialogs.showConfirm(controller.context,
                        R.string.uncheck_all_tasks_confirm,
                        null,
                        new ActionClickListener(controller))
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setText(R.string.uncheck_all);
                break;
            }
            case R.id.action_delete_done_tasks: {
                // Unlike the other cases, a null controller still shows the confirm dialog;
                // deleteDoneTasks then does nothing for null.
                if (controller != null && controller.isEmpty()) {
                    ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                    return true;
                }

                Dialogs.showConfirm(context,
                        R.string.delete_done_tasks_confirm,
                        null,
                        (dialog, which) -> deleteDoneTasks(controller, dialog, which))
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setText(R.string.delete);
                break;
            }
            case R.id.action_backup_restore_google_drive: {
                // Choices 0 and 1 share one helper and differ only in backupMode before startSync;
                // choice 2 removes the account name from the activity's private preferences and
                // clears it on the credential, so the next sync starts without a selected account.
                final String[] items = {
                        getString(R.string.backup_google_drive),
                        getString(R.string.restore_google_drive),
                        getString(R.string.reset_google_drive_account_name)
                };

                Dialogs.showListDialog(context, items, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            if (driveHelper == null)
                                driveHelper = new DriveBackupHelper(MainActivity.this);
                            driveHelper.backupMode = true;
                            driveHelper.startSync();
                        } else if (which == 1) {
                            if (driveHelper == null)
                                driveHelper = new DriveBackupHelper(MainActivity.this);
                            driveHelper.backupMode = false;
                            driveHelper.startSync();
                        } else if (which == 2) {
                            if (driveHelper == null)
                                driveHelper = new DriveBackupHelper(MainActivity.this);
                            SharedPreferences.Editor editor =
                                    driveHelper.activity.getPreferences(Context.MODE_PRIVATE).edit();
                            editor.putString("accountName", null);
                            editor.apply();
                            driveHelper.credential.setSelectedAccountName(null);
                            ToastHelper.showResourceToastDefault(R.string.done);
                        }
                    }
                });
                break;
            }
            case R.id.action_copy_project: {
                if (controller != null) {
                    if (controller.adapter.getCount() == 0) {
                        ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                        return true;
                    }
                    controller.showCloneDialog(controller.rootTasks);
                }
                break;
            }
            case R.id.action_settings: {
                startActivityForResult(new Intent(context, SettingsActivity.class), REQUEST_SETTINGS);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Calls deleteIfDone for every root task inside one writable-database transaction.
     * endTransaction in finally commits only if setTransactionSuccessful was reached, so an
     * exception rolls back every deletion, shows an error and skips the refresh; on success the
     * list is reloaded once and a toast confirms.
     */
    private static void deleteDoneTasks(TaskListController controller, DialogInterface dialog, int which) {
        if (controller != null) {
            // batch the removals in a single transaction
            try {
                AppDatabaseProvider.getDatabase().getWritableDatabase().beginTransaction();
                for (TaskNode node : controller.rootTasks) {
                    controller.deleteIfDone(node);
                }
                AppDatabaseProvider.getDatabase().getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logThrowable(e);
                ToastHelper.showResourceToastDefault(R.string.error_unknown);
                return;
            } finally {
                AppDatabaseProvider.getDatabase().getWritableDatabase().endTransaction();
            }

            controller.refresh();
            ToastHelper.showResourceToastDefault(R.string.done);
        }
    }

    /**
     * The trimmed text is saved as the last keyword before parsing. A single token starting with
     * '#' becomes a tag search without the '#': "#work" gives "work" with searchByTag true, while
     * "#work home" contains a space and stays a text search including the '#'. An empty string is
     * passed on as a plain search.
     */
    private void performSearch(String text) {
        boolean searchByTag = false;
        String searchText = text.trim();
        TaskPrefs.lastSearchKeyword.set(searchText);

        if (searchText.length() > 0
                && searchText.indexOf(' ') < 0 // single token
                && searchText.charAt(0) == '#') {
            // it's token search
            searchText = searchText.substring(1);
            searchByTag = true;
        }

        startActivityForResult(SearchActivity.Companion
                        .createIntent(context, searchText, searchByTag),
                REQUEST_SEARCH);
    }

    private void refreshAfterProjectRemoval() {
        saveCurrentProjectId();
        updateTitleForCurrentTab();
    }

    /**
     * Three routes: editor and settings codes refresh tabs on success; search results reload
     * changed projects and may activate one; every other code goes first to the Drive helper's own
     * codes, then to the current list controller, and finally to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_TASK
                || requestCode == 2
                || requestCode == REQUEST_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                // Task edits refresh only the primary fragment; a settings result also refreshes
                // every other tab fragment that currently exists, skipping the active one that was
                // just refreshed.
                ProjectTabFragment activeTab = (ProjectTabFragment) pagerAdapter.mCurrentPrimaryItem;
                if (activeTab != null) {
                    activeTab.refresh();
                }
                if (requestCode == REQUEST_SETTINGS) {
                    // reload all tabs
                    for (int n = 0; n < pagerAdapter.getCount(); n++) {
                        String tag = pagerAdapter.getKey(n);
                        ProjectTabFragment tabFragment = (ProjectTabFragment)
                                pagerAdapter.getFragmentByKey(tag);
                        if (tabFragment != null && tabFragment != activeTab) {
                            tabFragment.refresh();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("reload_ids")) {
                    // reload_ids is a serialized set of project ids; a tab is refreshed only when
                    // its fragment exists and its project id is in the set.
                    HashSet<Long> reloadIds = (HashSet<Long>) data.getSerializableExtra("reload_ids");
                    // reload tabs of changed projects
                    for (int n = 0; n < pagerAdapter.getCount(); n++) {
                        String tag = pagerAdapter.getKey(n);
                        ProjectTabFragment tabFragment = (ProjectTabFragment)
                                pagerAdapter.getFragmentByKey(tag);
                        if (tabFragment != null && reloadIds.contains(tabFragment.getProjectId())) {
                            tabFragment.refresh();
                        }
                    }
                }
                // Runs after the reloads and switches to or opens that project's tab, the same way
                // as onNewIntent.
                if (data != null && data.hasExtra("activate_project_id")) {
                    long activeProjectId = data.getLongExtra("activate_project_id", 0);
                    activateProject(activeProjectId);
                }
            }
        } else {
            DriveBackupHelper helper = driveHelper;
            if (helper != null) {
                boolean handled = false;
                switch (requestCode) {
                    // When an account name comes back it is stored in the activity's private
                    // preferences and set on the credential before the sync resumes; a cancelled
                    // pick or missing name is still treated as handled, without syncing.
                    case 1000:
                        // account picked
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            String accountName = data.getStringExtra("authAccount");
                            if (accountName != null) {
                                SharedPreferences.Editor editor =
                                        helper.activity.getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putString("accountName", accountName);
                                editor.apply();
                                helper.credential.setSelectedAccountName(accountName);
                                helper.startSync();
                            }
                        }
                        handled = true;
                        break;
                    case 1001:
                        if (resultCode == Activity.RESULT_OK) {
                            helper.startSync();
                        }
                        handled = true;
                        break;
                    // The two remaining Drive codes resume the sync only on RESULT_OK; for 1002
                    // any other result shows the error message instead.
                    case 1002:
                        if (resultCode != Activity.RESULT_OK) {
                            helper.showError("This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
                            handled = true;
                            break;
                        }
                        helper.startSync();
                        handled = true;
                        break;
                    default:
                        break;
                }
                // A handled Drive code stops here; every other code falls through to the current
                // list controller.
                if (handled) {
                    return;
                }
            }
            TaskListController controller = getCurrentProject();
            // REQUEST_EXPORT_JSON and REQUEST_EXPORT_CSV reach this call, since no earlier branch
            // matches them; the superclass gets the result only when there is no controller or the
            // controller returns false.
            if (controller == null || !controller.onActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies the drawer side from slideOnRight on every resume, so a change made in settings
     * takes effect on return. The gravity changes only when side and preference disagree: START
     * with slideOnRight true becomes END, and any other side with it false becomes START.
     */
    @Override
    public void onResume() {
        super.onResume();

        // put the drawer on the side chosen in settings
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) navView.getLayoutParams();
        if ((layoutParams.gravity & Gravity.START) == Gravity.START) {
            if (TaskPrefs.slideOnRight.get()) {
                layoutParams.gravity = Gravity.END;
            }
        } else {
            if (!TaskPrefs.slideOnRight.get()) {
                layoutParams.gravity = Gravity.START;
            }
        }
    }

    /**
     * The bus is unregistered first so no purchase event reaches a destroyed activity; the tab
     * snapshot is saved before the superclass runs its teardown.
     */
    @Override
    public void onDestroy() {
        SharedHolder.get().unregister(this);
        if (billingHelper != null) {
            billingHelper.client.dispose();
        }
        saveCurrentProjectId();
        super.onDestroy();
    }

    /**
     * Posting defers the save until after the current message, so several tab changes in one pass
     * end with a snapshot holding the final current page.
     */
    private void scheduleSaveCurrentProject() {
        UiThread.getHandler().post(() -> closeDrawerIfOpenAndSave());
    }

    private void closeDrawerIfOpenAndSave() {
        saveCurrentProjectId();
    }

    /**
     * The snapshot encodes the adapter's tabs together with the current page index; restore reads
     * the same string back and returns a position, which onCreate and applyTabSnapshot use as the
     * active tab.
     */
    private void saveCurrentProjectId() {
        TabSnapshotSetting.getInstance().tabSnapshot.set(
                pagerAdapter.serialize(viewPager.getCurrentItem()));
    }

    /**
     * Delivered through the shared holder after a purchase; only the ad stub is hidden here.
     */
    @Subscribe
    public void onPurchaseItemCompleted(PurchaseCompletedEvent statusEvent) {
        // hide ads
        adsController.adStub.setVisible(false);
    }

    /**
     * Request code 0 is the storage request made by showImportFileDialog; when granted, that
     * method runs again to build and show its dialog. Code 1003 counts only when the result is for
     * the Drive helper's activity; a denial that needs a rationale asks again through a confirm
     * dialog, and any other denial is consumed without action.
     */
    @Override
    public final boolean handlePermissionResult(PermissionResult result) {
        if (result.requestCode == 0 && result.granted) {
            // storage granted for the import: show the file chooser now
            showImportFileDialog();
            return true;
        }
        DriveBackupHelper helper = driveHelper;
        if (helper != null && result.isForActivity(helper.activity) && result.requestCode == 1003) {
            if (result.granted) {
                helper.startSync();
            } else if (result.rationaleNeeded) {
                Dialogs.showConfirm(helper.context, R.string.need_contacts_permission, null,
                        new DriveBackupHelper.PermissionRequestListener(helper));
            }
            return true;
        }
        return false;
    }

    public final ProjectListener getProjectListener() {
        return projectListener;
    }

    /**
     * Returns null until the adapter has a primary fragment; the fragment's own controller may
     * also be null, so callers check the result.
     */
    public final TaskListController getCurrentProject() {
        Fragment fragment = pagerAdapter.mCurrentPrimaryItem;
        return fragment == null ? null : ((ProjectTabFragment) fragment).getListController();
    }

    /**
     * Looks up the current page's fragment by key and sets the edit item's label from that list's
     * drag mode. A fragment without a controller returns early without touching the title; a
     * negative position or missing fragment shows the app name, otherwise the tab model's project
     * name.
     */
    private void updateTitleForCurrentTab() {
        int position = viewPager.getCurrentItem();

        String tag = pagerAdapter.getKey(position);
        Fragment fragment = pagerAdapter.getFragmentByKey(tag);

        if (fragment != null) {
            ProjectTabFragment tabFragment = (ProjectTabFragment) fragment;
            TaskListController projectView = tabFragment.getListController();
            if (projectView == null)
                // the fragment has no controller yet
                return;
            boolean editMode = projectView.dragMode;
            if (editMenuItem != null) {
                editMenuItem.setTitle(editMode ? R.string.done : R.string.edit);
            }
        }

        if (position < 0 || fragment == null) {
            // no tab
            setTitleText(context.getString(R.string.app_name));
        } else {
            setTitleText(pagerAdapter.getItem(position).getProjectName());
        }
    }

    /**
     * Handles the same extra as onCreate when this instance is reused by a shortcut or an
     * activation intent with CLEAR_TOP and SINGLE_TOP.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null && intent.hasExtra("activate_project_id")) {
            activateProject(intent.getLongExtra("activate_project_id", 0));
        }
        super.onNewIntent(intent);
    }

    /**
     * Selects an existing tab, saving only when the page actually changes, or loads the project as
     * a new tab and selects it; a negative position from addTabFromDb leaves the pager and the
     * snapshot unchanged.
     */
    private void activateProject(long projectId) {
        int position = pagerAdapter.positionOf(projectId);
        if (position >= 0) {
            if (position != viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(position);
                scheduleSaveCurrentProject();
            }
        } else {
            int newPosition = pagerAdapter.addTabFromDb(projectId);
            if (newPosition >= 0) {
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(newPosition);
                scheduleSaveCurrentProject();
            }
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Every page change, by swipe or by tab tap, retitles the action bar and relabels the edit
        // item through updateTitleForCurrentTab.
        @Override
        public final void onPageSelected(int position) {
            MainActivity.this.updateTitleForCurrentTab();
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds each tab's custom view from the adapter model at that index; a color of 0 keeps the
     * layout's default text color.
     */
    private final PagerTabsSync.TabTitleProvider tabViewFactory
            = new PagerTabsSync.TabTitleProvider() {
        @Override
        public final TabLayout.Tab createTab(int index) {
            TabFragmentModel model = (TabFragmentModel) pagerAdapter.getItem(index);

            TabLayout tabs = tabLayout;
            LayoutInflater layoutInflater = LayoutInflater.from(tabs.getContext());
            View tabView = layoutInflater.inflate(R.layout.project_tab_item, null);
            TextView labelView = tabView.findViewById(R.id.tab_name);
            labelView.setText(model.getProjectName());
            if (model.getColor() != 0) {
                labelView.setTextColor(model.getColor());
            }

            TabLayout.Tab tab = tabs.newTab();
            tab.setCustomView(tabView);
            return tab;
        }
    };
    //endregion

    private void importProjectFile(String filePath, File path) {
        // Reads the whole file and parses it as task JSON; a null result shows a generic error and
        // any thrown error shows its message as a toast. Parsed tasks go to the current
        // controller's clone dialog and are dropped when there is no current tab.
        try {
            List<TaskNode> tasks = TaskJson.fromJson(
                    FileUtils.readFileWithScanner(path));
            if (tasks == null) {
                ToastHelper.showResourceToastDefault(R.string.error_unknown);
                return;
            }
            TaskListController controller = getCurrentProject();
            if (controller != null) {
                controller.showCloneDialog(tasks);
            }
        } catch (Throwable t) {
            ToastHelper.showToastInternal(t.getMessage(), false);
        }
    }

    private void showImportFileDialog() {
        // Configures this object, builds an AlertDialog titled import_from_json_file with the list
        // adapter it returns and with the object as click listener, and shows it; its callback
        // field receives a lambda that passes the chosen path and file to importProjectFile.
        com.b.a.a.a.a_2 chooser = new com.b.a.a.a.a_2();
        chooser.b = this;
        // The File stored first is the external storage path; when it is not a directory its
        // parent is used, and a null parent falls back to the storage directory again.
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (absolutePath != null) {
            chooser.a = new File(absolutePath);
        } else {
            chooser.a = Environment.getExternalStorageDirectory();
        }
        if (!chooser.a.isDirectory()) {
            chooser.a = chooser.a.getParentFile();
        }
        if (chooser.a == null) {
            chooser.a = Environment.getExternalStorageDirectory();
        }
        String[] extensions = {"json"};
        chooser.f = false;
        chooser.g = new com.b.a.a.a.a.a_2(chooser.f, extensions);
        // Only the "json" extension is passed in, and the same false value is stored and passed
        // along with it; because that value is false, no positive button is added further down.
        chooser.e = (path, file) -> importProjectFile(path, file);
        chooser.h = R.string.import_from_json_file;
        chooser.i = R.string.ok;
        chooser.j = R.string.cancel;
        if (chooser.h == 0 || chooser.i == 0 || chooser.j == 0) {
            throw new RuntimeException("withResources() should be called at first.");
        }
        com.b.a.a.a.b.a_2 listAdapter = chooser.a();
        AlertDialog.Builder builder = new AlertDialog.Builder(chooser.b);
        builder.setTitle(chooser.h);
        builder.setAdapter(listAdapter, chooser);
        if (chooser.k != -1) {
            builder.setIcon(chooser.k);
        }
        if (-1 != chooser.l && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(chooser.l);
        }
        if (chooser.f) {
            builder.setPositiveButton(chooser.i, new com.b.a.a.a.a_2.OkClickListener(chooser));
        }
        if (chooser.m == null) {
            chooser.m = new com.b.a.a.a.a_2.CancelClickListener(chooser);
        }
        builder.setNegativeButton(chooser.j, chooser.m);
        if (chooser.n != null) {
            builder.setOnCancelListener(chooser.n);
        }
        chooser.c = builder.create();
        chooser.d_3 = chooser.c.getListView();
        chooser.d_3.setOnItemClickListener(chooser);
        if (chooser.c == null || chooser.d_3 == null) {
            throw new RuntimeException("call build() before show().");
        }
        // On API 23 and later the dialog is shown only when read storage permission is already
        // granted; otherwise permission is requested with code 0 and handlePermissionResult calls
        // this method again to rebuild the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(chooser.b, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                chooser.c.show();
            } else {
                ActivityCompat.requestPermissions((Activity) chooser.b,
                        new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
            }
            return;
        }
        chooser.c.show();
    }

    /**
     * The intent targets this activity with NEW_TASK plus CLEAR_TOP and SINGLE_TOP and carries the
     * project id, so a tap is handled by onNewIntent on a running instance or by onCreate on a new
     * one.
     */
    private void installShortcut(long projectId, String label) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("activate_project_id", projectId);
        // The id is stable per project, so project 42 always gives "open_project_42" and pinning
        // that project again reuses the same id.
        String shortcutId = "open_project_".concat(String.valueOf(projectId));
        // On API 26 and later with pin support, the system pin request is used and ACTION_VIEW is
        // set only on that path; without pin support, and on older versions,
        // ChangeLog.addLegacyShortcut receives the intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                shortcutManager.requestPinShortcut(new ShortcutInfo.Builder(this, shortcutId)
                        .setIcon(Icon.createWithResource(this, R.drawable.icon_shortcut))
                        .setShortLabel(label).setIntent(intent.setAction(Intent.ACTION_VIEW)).build(), null);
                return;
            }
            ChangeLog.addLegacyShortcut(this, label, intent);
            return;
        }
        ChangeLog.addLegacyShortcut(this, label, intent);
    }
}
