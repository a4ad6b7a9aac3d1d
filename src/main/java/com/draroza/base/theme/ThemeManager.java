/*
 * Holds the process-wide theme state and turns theme descriptors into cached ThemeStyle objects.
 * The singleton's constructor reads the current theme id and checks its version. It then points
 * the drawable cache at that theme's directory and parses theme.json when a version was found.
 * loadStyle layers three sources onto a style: a night attribute array, an array chosen by the
 * data mapper, and the JSON section named after the style. The result is cached per descriptor
 * name. applyTheme, getColor and ThemeHelper all obtain styles through loadStyle, so each style is
 * built once and reused.
 */
package com.draroza.base.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.draroza.base.AppContext;
import com.draroza.base.AppDatabaseProvider.ServiceKey;
import com.draroza.base.AppDatabaseProvider.Holder;
import com.draroza.base.AppResources;
import com.draroza.base.common.FileUtils;
import com.draroza.base.logging.Logger;
import com.draroza.base.theme.appliers.ColorTintApplier;
import com.draroza.base.theme.appliers.DrawableCache;
import com.draroza.base.theme.appliers.StyleParser;
import com.draroza.base.theme.appliers.ViewApplier;

import java.io.File;

import org.json.JSONObject;

public final class ThemeManager
{
    final Context context = AppContext.getApplication();
    /**
     * Sentinel returned when building a style fails; it is compared by identity, has no views and
     * is never marked modified.
     */
    static final ThemeStyle EMPTY_STYLE = new ThemeStyle();

    /**
     * Keyed by the descriptor's name resource; it is cleared only in the constructor, so a style
     * stays cached for the life of the process.
     */
    private final SparseArray<ThemeStyle> styleCache = new SparseArray<>();

    final DrawableCache themeCache;

    private final StyleParser themeJson = new StyleParser();

    private int themeId;
    private int version;

    private boolean hasTheme;

    /**
     * Maps a descriptor's name resource to a typed array resource of view/attr/value entries; null
     * when no mapper component is registered.
     */
    private SparseIntArray dataMapping;
    public Pair<Integer, Integer> themeIds;

    /**
     * Field initializers run before the constructor body, so the mapper, and the context above it,
     * are ready when the constructor reads them.
     */
    private final ThemeDataMapper dataMapper = (ThemeDataMapper)Holder.getInstance().getComponent(ServiceKey.ThemeDataMapperProvider);

    /**
     * Holder idiom: the instance is created on first call during class initialization, which the
     * JVM runs exactly once.
     */
    public static ThemeManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private ThemeManager()
    {
        themeCache = new DrawableCache();

        themeId = ThemeHelper.CURRENT_THEME_ID.getInt();
        version = ThemeHelper.readVersion(context, themeId);
        // readVersion's negative codes (-1 no file text, -2 unreadable) both mean no installed
        // theme, so theme.json is not read.
        hasTheme = version >= 0;

        dataMapping = dataMapper != null ? dataMapper.getAttrs() : null;
        themeIds = dataMapper != null ? dataMapper.getThemeIds() : null;

        DrawableCache cache = themeCache;
        // File-based drawables from the theme then resolve against this theme's directory, and the
        // evictions drop anything cached for another theme.
        cache.cacheDir = new File(ThemeHelper.getThemeDir(cache.context, themeId));
        cache.bitmapCache.evictAll();
        cache.drawableCache.evictAll();

        themeJson.json = null;
        if(hasTheme)
        {
            try
            {
                String json = FileUtils.readFileText(ThemeHelper.getThemeJsonPath(AppContext.getApplication(), themeId));
                themeJson.json = new JSONObject(json);
            }
            catch(Exception ex)
            {
                // On failure the JSON stays null and loadStyle skips the JSON layer.
                Logger.logThrowable(ex);
            }
        }

        styleCache.clear();
    }

    public final boolean isDefaultTheme()
    {
        // Non-positive ids, including the stored default of 0, mean no custom theme.
        return themeId <= 0;
    }

    /**
     * For each configured view that has a ViewTheme and is present under content, applies its
     * attributes; views missing from the layout are skipped silently.
     */
    public final void applyTheme(View content, ThemeDescriptor theme)
    {
        ThemeStyle style = loadStyle(theme);
        if(style != EMPTY_STYLE && style.modified)
        {
            Context context = this.context;
            DrawableCache cache = this.themeCache;
            for(int i = 0; i < style.ids.length; i++)
            {
                if(style.views[i] == null)
                    continue;
                View view = content.findViewById(style.ids[i]);
                if(view == null)
                    continue;
                style.views[i].apply(context, view, cache, style.useNightAttrs);
            }
        }
    }

    /**
     * Layers values in a fixed order: night attrs into the night slot, then the mapped array and
     * the JSON section into the day slot. Any exception caches EMPTY_STYLE for this descriptor, so
     * a broken style is not retried.
     */
    final ThemeStyle loadStyle(ThemeDescriptor theme)
    {
        ThemeStyle style = styleCache.get(theme.nameRes);
        if(style != null)
            return style;

        try
        {
            String name = context.getString(theme.nameRes);
            String[] names = context.getResources().getStringArray(theme.namesRes);
            TypedArray idArray = context.getResources().obtainTypedArray(theme.idsRes);
            int[] ids = new int[idArray.length()];
            for(int i = 0; i < idArray.length(); i++)
                ids[i] = idArray.getResourceId(i, 0);
            idArray.recycle();

            style = new ThemeStyle(name, names, ids);

            boolean otherStyleLoaded = false;
            // A nightRes of 0 means the descriptor has no night array.
            if(theme.nightRes != 0)
                parseAttrs(style, theme.nightRes, true);

            if(dataMapping != null)
            {
                // SparseIntArray.get returns 0 for a missing key, so unmapped descriptors skip
                // this layer.
                int id = dataMapping.get(theme.nameRes);
                if(id != 0)
                    otherStyleLoaded |= parseAttrs(style, id, false);
            }

            if(hasTheme && themeJson.json != null)
            {
                // The JSON is looked up by the style's name string, then by each view name.
                // ViewTheme slot i is filled from names[i], so names must run in the same order as
                // ids; a names array longer than ids throws and yields EMPTY_STYLE.
                JSONObject json = themeJson.json.optJSONObject(style.name);
                if(json != null)
                {
                    // Set as soon as the style's section exists, even if none of its view entries
                    // match.
                    otherStyleLoaded = true;
                    for(int i = 0; i < style.names.length; i++)
                    {
                        JSONObject attrs = json.optJSONObject(style.names[i]);
                        if(attrs == null)
                            continue;
                        ViewTheme view = style.getOrCreateViewTheme(i);
                        String selector = style.names[i];
                        StyleParser.applyDrawableStyle(view, attrs, AppResources.AttrIds.thk_background_drawable, "background");
                        StyleParser.applyDrawableStyle(view, attrs, AppResources.AttrIds.thk_image_drawable, "image");
                        StyleParser.applyDrawableStyle(view, attrs, AppResources.AttrIds.thk_foreground_drawable, "foreground");
                        StyleParser.applyDrawableStyle(view, attrs, AppResources.AttrIds.thk_text_drawable, "text_image");
                        StyleParser.applyColorStyle(view, selector, attrs, AppResources.AttrIds.thk_text_color, "text_color");
                        StyleParser.applyColorStyle(view, selector, attrs, AppResources.AttrIds.thk_image_tint_color, "image_tintcolor");
                        StyleParser.applyColorStyle(view, selector, attrs, AppResources.AttrIds.thk_background_tint_color, "background_tintcolor");
                        StyleParser.applyBackgroundStyle(view, selector, attrs, AppResources.AttrIds.thk_background_color, "background_color");
                        StyleParser.applyBackgroundStyle(view, selector, attrs, AppResources.AttrIds.thk_color, "color");
                        StyleParser.applyBackgroundStyle(view, selector, attrs, AppResources.AttrIds.thk_text_hint_color, "text_hint_color");
                        StyleParser.applyBackgroundStyle(view, selector, attrs, AppResources.AttrIds.thk_text_shadow_color, "text_shadow_color");
                        // The raw integer goes into the day attribute slot alongside resolved
                        // colors.
                        if(attrs.has("data"))
                            view.putAttr(false, AppResources.AttrIds.thk_data, attrs.optInt("data"));
                    }
                }
            }
            // The night attrs are only used when no other style was loaded
            style.useNightAttrs = !otherStyleLoaded;

            styleCache.put(theme.nameRes, style);
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex);
            // Caching the sentinel makes later calls return it at once without touching resources
            // again.
            styleCache.put(theme.nameRes, EMPTY_STYLE);
            return EMPTY_STYLE;
        }
        return style;
    }

    // The array holds a view id followed by its attr/value pairs, repeated for each view
    private boolean parseAttrs(ThemeStyle style, int mapId, boolean night)
    {
        boolean changed = false;
        TypedArray ta = null;
        try
        {
            ta = context.getResources().obtainTypedArray(mapId);
            int i = 0;
            // The first entry is always read as a view id.
            int viewId = ta.getResourceId(i++, 0);
            while(i < ta.length())
            {
                int viewIndex = style.indexOf(viewId);
                // An id outside the style is skipped one entry at a time; each following entry is
                // tried as the next view id.
                if(viewIndex < 0)
                {
                    viewId = ta.getResourceId(i++, 0);
                    continue;
                }
                while(i < ta.length())
                {
                    // Inside a known view's run, entries alternate between attr id and value until
                    // an entry is not one of the listed attrs.
                    int attrId = ta.getResourceId(i++, 0);
                    if(attrId == AppResources.AttrIds.thk_background_drawable || attrId == AppResources.AttrIds.thk_foreground_drawable
                            || attrId == AppResources.AttrIds.thk_image_drawable || attrId == AppResources.AttrIds.thk_image_tint_color_list
                            || attrId == AppResources.AttrIds.thk_text_color_list || attrId == AppResources.AttrIds.thk_background_tint_color_list)
                    {
                        // Drawable and color-list attrs keep the resource id; it is resolved only
                        // when the attr is applied.
                        style.getOrCreateViewTheme(viewIndex).putAttr(night, attrId, ta.getResourceId(i++, 0));
                    }
                    else if(attrId == AppResources.AttrIds.thk_color || attrId == AppResources.AttrIds.thk_background_color
                            || attrId == AppResources.AttrIds.thk_background_tint_color || attrId == AppResources.AttrIds.thk_image_tint_color
                            || attrId == AppResources.AttrIds.thk_text_color || attrId == AppResources.AttrIds.thk_text_hint_color
                            || attrId == AppResources.AttrIds.thk_text_shadow_color)
                    {
                        int colorId = ta.getResourceId(i++, 0);
                        try
                        {
                            // Color attrs are resolved to a color int now, against the current
                            // configuration; a non-color resource throws here and only that pair
                            // is dropped.
                            int color = context.getResources().getColor(colorId);
                            style.getOrCreateViewTheme(viewIndex).putAttr(night, attrId, color);
                        }
                        catch(Exception ex)
                        {
                            // values that are not colors are skipped
                        }
                    }
                    else
                    {
                        // An unrecognised attr ends the run and is taken as the next view id. For
                        // example, with [v1, thk_color, @color/a, v2, thk_image_drawable,
                        // @drawable/b], v1 gets a color, v2 ends v1's run, and v2 gets the
                        // drawable.
                        viewId = attrId;
                        break;
                    }
                }
            }
            // Reaching the end without an exception counts as loaded, even when no view matched.
            changed = true;
        }
        catch(Exception ex)
        {
            Logger.logThrowable(ex);
        }
        finally
        {
            // Recycled in finally so the TypedArray is returned on both success and failure.
            if(ta != null)
                ta.recycle();
        }
        return changed;
    }

    /**
     * Looks up, in order, a color state list's default color and then the raw value in the active
     * attribute set. It returns 0 when the style is empty or unmodified, or when the view or attr
     * is absent.
     */
    public final int getColor(ThemeDescriptor theme, int viewId, int attrId)
    {
        ThemeStyle style = loadStyle(theme);
        if(style != EMPTY_STYLE && style.modified)
        {
            ViewTheme view = style.getViewTheme(viewId);
            if(view != null)
            {
                ColorStateList tint = view.getColorStateList(context, attrId, style.useNightAttrs);
                if(tint != null)
                    return tint.getDefaultColor();
                if(style.useNightAttrs)
                {
                    // In night mode the raw value is the color int stored by parseAttrs for color
                    // attrs.
                    int index = view.nightAttrs.indexOfKey(attrId);
                    if(index >= 0)
                        return view.nightAttrs.valueAt(index);
                }
                else
                {
                    ViewApplier applier = view.styles.get(attrId);
                    if(applier instanceof ColorTintApplier)
                        return ((ColorTintApplier)applier).tint.getDefaultColor();
                    // Day values can come from the mapped array or from JSON "data", so the int is
                    // returned as stored.
                    int index = view.attrs.indexOfKey(attrId);
                    if(index >= 0)
                        return view.attrs.valueAt(index);
                }
            }
        }
        return 0;
    }

    /**
     * Nested holder so the singleton is built lazily on first getInstance call.
     */
    static final class InstanceHolder
    {
        private static final ThemeManager INSTANCE = new ThemeManager();
    }
}
