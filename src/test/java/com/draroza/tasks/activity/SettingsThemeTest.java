/*
 * Writes a theme pack for theme id 7 into the folder ThemeHelper gives for that id, makes 7 the
 * current theme, then opens SettingsActivity and checks one settings row's subject label. The pack
 * holds a version file and a theme file that sets the normal text colour of the subject in
 * common_settings_view to #ff0000, which the test expects to equal Color.RED.
 */
package com.draroza.tasks.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.draroza.base.theme.ThemeHelper;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.tasks.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A theme pack under files/themes/<current theme id>/ restyles the settings rows (its own class: ThemeManager is read once per process). */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {
    @Test
    public void themePackOnDiskRestylesASettingsRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(ThemeHelper.getThemeDir(context, 7));
        dir.mkdirs();
        Files.write(new File(dir, "version.json").toPath(), "{\"version\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "theme.json").toPath(),
                "{\"common_settings_view\":{\"subject\":{\"text_color\":{\"normal\":\"#ff0000\"}}}}".getBytes(StandardCharsets.UTF_8));
        ThemeHelper.CURRENT_THEME_ID.setInt(7);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CommonSettingsView row = activity.findViewById(R.id.complete_by_click);
        TextView label = row.findViewById(R.id.subject_text);
        // isShown is true only if the label and every one of its ancestors are visible, so this
        // checks the row is really on screen before its colour is compared.
        assertTrue(label.isShown());
        assertEquals(Color.RED, label.getCurrentTextColor());
    }
}
