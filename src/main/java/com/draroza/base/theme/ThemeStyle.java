/*
 * Holds one descriptor's theme: parallel view names and view ids plus a lazily filled ViewTheme
 * per index. idIndex turns a view id into that index. getOrCreateViewTheme marks the style
 * modified the first time any slot is filled. The no-argument form builds an empty style whose
 * lookups always return -1 or null.
 */
package com.draroza.base.theme;

import android.util.SparseIntArray;

public final class ThemeStyle
{
    final ViewTheme[] views;
    /**
     * If a view id appears twice, the later index wins.
     */
    private final SparseIntArray idIndex = new SparseIntArray();
    public final String name;
    public final String[] names;
    public final int[] ids;

    boolean modified;
    /**
     * True only when no mapped array or JSON section was loaded; apply and lookups then read the
     * night attribute set.
     */
    boolean useNightAttrs;

    ThemeStyle(String name, String[] names, int[] ids)
    {
        this.name = name;
        this.names = names;
        this.ids = ids;
        if(ids != null)
        {
            views = new ViewTheme[ids.length];
            for(int i = 0; i < ids.length; i++)
            {
                idIndex.put(ids[i], i);
            }
        }
        else
            views = null;
    }

    ThemeStyle()
    {
        this(null, null, null);
    }

    // Returns -1 when the view id is not part of this style
    public final int indexOf(int viewId)
    {
        return idIndex.get(viewId, -1);
    }

    public final ViewTheme getViewTheme(int viewId)
    {
        int idx = indexOf(viewId);
        if(idx >= 0)
            return views[idx];
        return null;
    }

    public final ViewTheme getOrCreateViewTheme(int index)
    {
        // Must not be called on the empty style, whose views array is null.
        if(views[index] == null)
        {
            views[index] = new ViewTheme();
            modified = true;
        }
        return views[index];
    }
}
