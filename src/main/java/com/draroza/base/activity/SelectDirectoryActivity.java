/*
 * Lets the user pick a directory and returns its path to the caller as the "path" result extra. A
 * FileBrowser drawing into the directory_browser container handles navigation, showing directories
 * only, sorted by name ignoring case. This activity adds back navigation, a root chooser,
 * directory creation, refresh and the final selection on top of it. The first root is opened only
 * once storage permission is held, either here in onCreate or later in handlePermissionResult.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.ViewUtils;
import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.permission.PermissionResult;
import com.draroza.base.permission.PermissionUtils;
import com.draroza.base.view.AutoResizeTextView;
import com.draroza.base.view.FileBrowser;
import com.draroza.base.view.FileSelectView;
import com.draroza.base.view.FileSelectView.CreateDirectoryListener;
import com.draroza.base.view.RootSelectListener;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

public class SelectDirectoryActivity extends BaseActivity {

    /**
     * No extras are needed; the chosen path comes back through setResult.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SelectDirectoryActivity.class);
        return intent;
    }

    private FileBrowser directoryBrowser;
    /**
     * Only directories pass, so plain files never appear.
     */
    private final FileFilter directoryFilter = new FileFilter() {
        @Override public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    private final Comparator<File> directoryComparator = new Comparator<File>() {
        @Override public int compare(File lhs, File rhs) {
            // Case-insensitive, so "alpha" sorts before "Beta"; plain compareTo would put the
            // capital B first.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.select_directory);

        directoryBrowser = new FileBrowser((FrameLayout) ViewUtils.findView(this, AppResources.AttrIds.directory_browser));
        directoryBrowser.fileFilter = directoryFilter;
        directoryBrowser.fileComparator = directoryComparator;
        // The first root is opened here only when requestPermissions returns true. Otherwise
        // handlePermissionResult opens it once the permission for request code 1002 is granted.
        if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 1002)) {
            directoryBrowser.openFirstRoot();
        }

        // A single-line white title at 20 dp is built in code and wrapped in a vertical
        // LinearLayout.
        AutoResizeTextView titleTextView = new AutoResizeTextView(context);
        titleTextView.setMaxTextSize(DensityUtil.dpToPx(context, 20));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setSingleLine();
        titleTextView.setText(AppResources.StringIds.select_directory);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(titleTextView);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(layout, lp);
    }

    @Override
    public void onBackPressed() {
        // Steps up one level while the parent path still starts with the current root. With root
        // /storage/emulated/0 and current /storage/emulated/0/DCIM, back opens the root with false
        // as the second argument. From the root itself, the parent /storage/emulated falls outside
        // it, so the activity closes as usual.
        FileBrowser browser = directoryBrowser;
        boolean handled = false;
        if (browser.currentPanel != null) {
            String parentPath = browser.currentPanel.getParentPath();
            if (parentPath.startsWith(browser.currentPath)) {
                browser.showPanel(parentPath, !TextUtils.equals(browser.currentPath, parentPath));
                handled = true;
            }
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(AppResources.MenuIds.menu_select_directory, menu);

        // With fewer than two roots there is nothing to switch to, so the SD-card item is hidden.
        if (directoryBrowser.roots.length < 2) {
            menu.findItem(AppResources.AttrIds.menu_select_sdcard).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each non-null root becomes a choice carrying its array index. Roots after the first get
        // an SD-card suffix numbered from 2, so index 1 reads "<path> SD-card(2)". No roots, or
        // only null ones, end in an error toast instead of an empty dialog.
        if (item.getItemId() == AppResources.AttrIds.menu_select_sdcard) {
            FileBrowser browser = directoryBrowser;
            if (browser.roots.length == 0) {
                ToastHelper.showResourceToastDefault(AppResources.StringIds.error_unknown);
            } else {
                ChoiceItems.Builder builder = new ChoiceItems.Builder();
                for (int i = 0; i < browser.roots.length; i++) {
                    if (browser.roots[i] != null) {
                        builder.addItem(i > 0 ? browser.roots[i].getAbsolutePath() + " SD-card(" + (i + 1) + ")"
                                : browser.roots[i].getAbsolutePath(), i);
                    }
                }
                ChoiceItems items = builder.build();
                if (items.getLabels().length == 0) {
                    ToastHelper.showResourceToastDefault(AppResources.StringIds.error_unknown);
                } else {
                    // items keeps each row's root index, which differs from the row number when
                    // null roots were skipped.
                    Dialogs.showListDialog(browser.container.getContext(), items.getLabels(), new RootSelectListener(browser, items));
                }
            }

        } else if (item.getItemId() == AppResources.AttrIds.menu_create_directory) {
            FileBrowser browser = directoryBrowser;
            // Creating and refreshing need an open directory; without one these items do nothing
            // but are still reported as handled.
            if (browser.currentPanel != null) {
                FileSelectView selectView = browser.currentPanel;
                InputDialogBuilder dialogBuilder = new InputDialogBuilder(selectView.rootView.getContext())
                        .setTitle(AppResources.StringIds.create_directory);
                dialogBuilder.inputListener = new CreateDirectoryListener(selectView);
                dialogBuilder.create();
            }

        } else if (item.getItemId() == AppResources.AttrIds.menu_refresh_directory) {
            FileBrowser browser = directoryBrowser;
            if (browser.currentPanel != null) {
                browser.currentPanel.load();
            }

        } else if (item.getItemId() == AppResources.AttrIds.menu_select_directory) {
            // Returns the shown directory's path, or an empty string if none was ever opened, with
            // RESULT_OK in both cases.
            Intent intent = new Intent();
            intent.putExtra("path", directoryBrowser.currentPanel != null ? directoryBrowser.currentPanel.path : "");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final boolean handlePermissionResult(PermissionResult permissionResult) {
        // Only results for this activity are acted on. A denial shows a non-cancelable alert whose
        // button closes the screen, and every result is still passed to super.
        if (permissionResult.isForActivity(this)) {
            if (permissionResult.granted) {
                directoryBrowser.openFirstRoot();
            } else {
                Dialogs.showAlert(this, AppResources.StringIds.need_external_storage_permission, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false);
            }
        }
        return super.handlePermissionResult(permissionResult);
    }
}
