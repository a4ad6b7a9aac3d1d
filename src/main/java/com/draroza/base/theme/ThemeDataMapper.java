/*
 * Supplies ThemeManager with name-resource-to-attribute-array mappings and a pair of theme ids.
 */
package com.draroza.base.theme;

import android.util.Pair;
import android.util.SparseIntArray;

public interface ThemeDataMapper
{
    SparseIntArray getAttrs();

    Pair<Integer, Integer> getThemeIds();
}
