/*
 * Checks that SelectDirectoryActivity's create-directory menu action makes a folder, named in its
 * dialog, inside the directory the screen opens on, the first external files directory.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.R;
import com.draroza.base.common.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectDirectoryActivityTest {
    @Test
    public void createDirectoryMakesTheFolderInTheOpenDirectory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before the screen starts so it can list and write the
        // directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SelectDirectoryActivity activity = Robolectric.buildActivity(SelectDirectoryActivity.class).setup().get();
        // Up to about a second of idling and sleeping lets background listing post its results to
        // the main thread before the menu is used.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_create_directory));
        shadowOf(Looper.getMainLooper()).idle();
        // The menu action must have shown an AlertDialog holding the name field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Notes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check follows the click with no idle, so the folder must exist as soon as the
        // positive button returns.
        assertTrue(new File(FileUtils.getExternalFilesDirs()[0], "Notes").isDirectory());
    }
}
