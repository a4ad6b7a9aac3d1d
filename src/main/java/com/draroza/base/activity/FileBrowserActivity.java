/*
 * Lists the entries of one directory and lets the user open subdirectories or act on files.
 * onCreate picks the directory from the launching intent. A "param" or "extra_internal" extra
 * chooses the app's private data directory or the parent of its external cache directory;
 * otherwise "extra_path" gives the path directly. The listing is kept in files so the two click
 * listeners can map a row position back to its File. Tapping a directory starts a new instance of
 * this same activity on the nested path, so going back pops one level at a time.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.common.AppInfo;
import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.logging.Logger;

import java.io.File;

public class FileBrowserActivity extends BaseActivity {

    /**
     * Sets only "extra_path", so the screen it opens always takes the explicit-path branch of
     * onCreate.
     */
    public static Intent createIntent(Context context, String s) {
        Intent intent = new Intent(context, FileBrowserActivity.class);
        intent.putExtra("extra_path", s);
        return intent;
    }

    ListView listView;

    // internals
    String currentPath;
    /**
     * Same order as the adapter's labels, so a list position indexes it directly; it stays null if
     * listing fails.
     */
    File[] files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.file_browser);

        listView = findViewById(AppResources.AttrIds.listView);

        // The "param" extra wins over "extra_internal". isInternal stays null when neither extra
        // is set, or when "param" holds any value other than INTERNAL or EXTERNAL, and both cases
        // fall through to the explicit path.
        Intent intent = getIntent();
        Boolean isInternal = null;
        if (intent.hasExtra("param")) {
            String param = intent.getStringExtra("param");
            if ("INTERNAL".equals(param)) {
                isInternal = true;
            } else if ("EXTERNAL".equals(param)) {
                isInternal = false;
            } else {
                Logger.logUnreached();
            }
        } else if (intent.hasExtra("extra_internal")) {
            if (intent.getBooleanExtra("extra_internal", false)) {
                isInternal = true;
            } else {
                isInternal = false;
            }
        }

        if (isInternal != null) {
            if (isInternal) {
                // Built from the package name, so a package com.example.app gives
                // /data/data/com.example.app.
                currentPath = "/data/data/" + getPackageName();
                getSupportActionBar().setTitle("Internal storage");
            } else {
                // The external cache directory ends in cache under the app's own external
                // directory, so its parent is that app directory one level up.
                currentPath = getExternalCacheDir().getParent();
                getSupportActionBar().setTitle("External storage");
            }
        } else {
            currentPath = getIntent().getStringExtra("extra_path");
            // Takes the text after the last slash, e.g. /sdcard/Download gives Download; with no
            // slash, lastIndexOf returns -1 and the whole string is used.
            getSupportActionBar().setTitle(currentPath.substring(currentPath.lastIndexOf("/") + 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Any failure here leaves the list empty and is told in an alert. This includes listFiles
        // returning null, which makes files.length throw.
        try {
            files = new File(currentPath).listFiles();

            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Only the label gets the "[Dir] " prefix; files still holds the File itself for
                // the listeners.
                names[i] = file.isDirectory() ? "[Dir] " + file.getName() : file.getName();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, AppResources.LayoutIds.file_brower_item, AppResources.AttrIds.textView, names);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
        } catch (Exception e) {
            Dialogs.showAlert(context, "Cannot list " + currentPath);
        }
    }

    /**
     * Directory taps push a new activity for the nested path. File taps reuse the long-click
     * handler, so both gestures open the same action menu for a file.
     */
    AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        File file = files[position];
        if (file.isDirectory()) {
            String nestedPath = currentPath + "/" + file.getName();
            startActivity(createIntent(FileBrowserActivity.this, nestedPath));
        } else {
            FileBrowserActivity.this.itemLongClickListener.onItemLongClick(parent, view, position, id);
        }
    };

    /**
     * Files get view, delete and copy actions and directories only delete. Each label is paired
     * with an int code, and the chosen row is mapped back to it through items.getValue.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = (parent, view, position, id) -> {
        final File file = files[position];

        ChoiceItems.Builder builder = new ChoiceItems.Builder();
        if (file.isFile()) {
            builder.addItem("View by text file", 4);
            builder.addItem("View by image file", 5);
            builder.addItem("Delete file", 1);
            builder.addItem("Copy to external dir", 3);
        } else {
            builder.addItem("Delete directory", 2);
        }

        ChoiceItems items = builder.build();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FileBrowserActivity.this);
        // which is the row index into the label array. getValue turns it into the code given to
        // addItem, so reordering the addItem calls does not change the handling below.
        dialogBuilder.setItems(items.getLabels(), (dialog, which) -> {
            int value = items.getValue(which);
            if (value == 1) {
                // The alert only appears when File.delete returns true; a failed delete shows
                // nothing.
                if (file.delete()) {
                    Dialogs.showAlert(context, "Deleted");
                }
            } else if (value == 2) {
                ToastHelper.showToastInternal("Not implemented", false);
            } else if (value == 3) {
                try {
                    // Copies into an external-storage directory named log- plus the package's
                    // simple name. Any exception is only logged.
                    String dirName = String.format("log-%s", AppInfo.getPackageSimpleName());
                    FileUtils.copyFile(file, FileUtils.getExternalStorageFile(dirName, file.getName()));
                    ToastHelper.showToastInternal(String.format("Copy to %s\nsucceeded!", dirName), false);
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            } else if (value == 4) {
                // Opens the text viewer on the file's absolute path; option 5 does the same with
                // the image viewer.
                context.startActivity(
                        TestViewerActivity.createTextFileIntent(context, "Text viewer", file.getAbsolutePath()));

            } else if (value == 5) {
                context.startActivity(
                        TestViewerActivity.createImageIntent(context, "Image viewer", file.getAbsolutePath()));
            }
        });
        dialogBuilder.show();

        return true;
    };

}
