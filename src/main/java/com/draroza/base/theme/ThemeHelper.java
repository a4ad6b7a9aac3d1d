/*
 * Works out where a theme's files live under the app's files directory, reads a theme's version
 * number, and colors an activity's status bar and action bar from the activity theme descriptor.
 * Paths take the form <filesDir>/themes/<id>/. ThemeManager uses readVersion's result to decide
 * whether an installed theme is present. applyActivityTheme reads colors and drawables from the
 * ThemeManager singleton. It does nothing for the default theme and leaves a bar untouched when no
 * value resolves.
 */
package com.draroza.base.theme;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.draroza.base.AppResources;
import com.draroza.base.common.FileUtils;
import com.draroza.base.logging.Logger;
import com.draroza.base.prefs.IntPref;

import org.json.JSONObject;

public final class ThemeHelper
{
    /**
     * Persisted id of the selected theme; ThemeManager treats 0 and any negative id as the default
     * theme.
     */
    public static final IntPref CURRENT_THEME_ID = new IntPref("currentThemeId", 0);
    private static final IntPref INSTALL_FAILED_THEME_ID = new IntPref("InstallFailedLastThemeId", -1);

    /**
     * Each descriptor pairs a style name string with parallel arrays of view names and view ids;
     * ThemeManager caches the built style under the name resource.
     */
    public static final ThemeDescriptor ACTIVITY_THEME =
            new ThemeDescriptor(AppResources.Strings.thk_activity, AppResources.ThemeArrayIds.thk_activity_names, AppResources.ThemeArrayIds.thk_activity_ids);
    public static final ThemeDescriptor COMMON_SETTINGS_THEME = new ThemeDescriptor(AppResources.Strings.thk_common_settings_view,
            AppResources.ThemeArrayIds.thk_common_settings_view_names, AppResources.ThemeArrayIds.thk_common_settings_view_ids);

    /**
     * Returns -1 when version.json yields no text, and -2 when the text can't be parsed or has no
     * integer "version". ThemeManager treats any negative result as "no installed theme".
     */
    public static int readVersion(Context context, int themeId)
    {
        final String versionJsonFile = getThemeDir(context, themeId) + "version.json";
        String json = FileUtils.readFileText(versionJsonFile);
        if(TextUtils.isEmpty(json))
            return -1;
        try
        {
            JSONObject j = new JSONObject(json);
            return j.getInt("version");
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex);
            return -2;
        }
    }

    public static String getThemeDir(Context context, int themeId)
    {
        // The trailing slash lets callers append file names directly, e.g. themeId 3 gives
        // <filesDir>/themes/3/, and getThemeJsonPath then appends theme.json.
        return context.getFilesDir().getAbsolutePath() + "/themes/" + themeId + "/";
    }

    public static String getThemeJsonPath(Context context, int themeId)
    {
        return getThemeDir(context, themeId) + "theme.json";
    }

    public static void applyActivityTheme(androidx.appcompat.app.AppCompatActivity activity)
    {
        // The default theme keeps the system and appcompat colors untouched.
        if(ThemeManager.getInstance().isDefaultTheme())
        {
            return;
        }

        // Window.setStatusBarColor exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int color = ThemeManager.getInstance().getColor(ACTIVITY_THEME, AppResources.AttrIds.theme_status_bar, AppResources.AttrIds.thk_color);
            // getColor returns 0 when nothing resolves, so 0 keeps the existing status bar color;
            // this also means fully transparent black can never be applied.
            if(color != 0)
            {
                activity.getWindow().setStatusBarColor(color);
            }
        }

        androidx.appcompat.app.ActionBar ab = activity.getSupportActionBar();
        if(ab != null)
        {
            ThemeManager manager = ThemeManager.getInstance();
            ThemeStyle style = manager.loadStyle(ACTIVITY_THEME);
            Drawable drawable = null;
            // A drawable is looked up only for a style that got at least one ViewTheme; the
            // style's night flag picks which attribute set supplies it.
            if(style != ThemeManager.EMPTY_STYLE && style.modified)
            {
                ViewTheme view = style.getViewTheme(AppResources.AttrIds.theme_action_bar);
                if(view != null)
                    drawable = view.getDrawable(manager.context, manager.themeCache, AppResources.AttrIds.thk_background_drawable, style.useNightAttrs);
            }
            // A themed background drawable takes priority over the plain action bar color, which
            // is the fallback.
            if(drawable != null)
                ab.setBackgroundDrawable(drawable);
            else
            {
                int color = ThemeManager.getInstance().getColor(ACTIVITY_THEME, AppResources.AttrIds.theme_action_bar, AppResources.AttrIds.thk_color);
                if(color != 0)
                    ab.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }
}
