/*
 * Turns entries of a JSON style object into theme settings, with each method reading one key. A
 * plain string becomes either a single color attribute through ViewTheme.putAttr or a single
 * drawable name. A nested object of per-state values becomes a DrawableApplier or ColorTintApplier
 * registered with ViewTheme.putStyle under the attribute id. Missing or empty values leave the
 * theme unchanged, and color strings that cannot be parsed are skipped.
 */
package com.draroza.base.theme.appliers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.draroza.base.AppResources;
import com.draroza.base.theme.ViewTheme;
import com.draroza.base.common.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public final class StyleParser {

  public JSONObject json;
  private boolean enabled = true;

  /**
   * An object value holds state names plus optional "padding", "flag" and "tilemode"; any other
   * value is read as a single drawable file name with no padding, no tiling and no flags.
   */
  public static void applyDrawableStyle(final ViewTheme theme, final JSONObject styleObj, final int attrId, final String jsonKey) {
    final Object v = styleObj.opt(jsonKey);
    if (v != null) {
      if (v instanceof JSONObject) {
        final JSONObject s = (JSONObject) v;

        final HashMap<String, String> drawables = new HashMap<>();
        String dn;

        // 공통
        dn = s.optString("normal");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("normal", dn);
        }

        dn = s.optString("pressed");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("pressed", dn);
        }

        dn = s.optString("selected");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("selected", dn);
        }

        dn = s.optString("disabled");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("disabled", dn);
        }

        // For check-able
        dn = s.optString("checked");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("checked", dn);
        }

        final String paddingStr = s.optString("padding");
        final Rect padding = parsePadding(paddingStr, jsonKey);

        final int flag;
        flag = s.optInt("flag");

        // Only the presence of the key matters; any value turns on tiling.
        final boolean repeat = s.has("tilemode");

        if (!drawables.isEmpty()) {
          // A single entry, whatever its state key, becomes a plain drawable shown in every state;
          // for example {"pressed": "a.png"} draws a.png even when the view is not pressed.
          if (drawables.size() == 1) {
            dn = drawables.values().toArray(new String[1])[0];

            final DrawableApplier drawableApplier = new DrawableApplier(attrId, dn, padding, repeat, flag);
            theme.putStyle(attrId, drawableApplier);
            return;
          }

          final DrawableApplier drawableApplier = new DrawableApplier(attrId, drawables, padding, repeat, flag);
          theme.putStyle(attrId, drawableApplier);
        }
      } else {
        final String dn = asString(v);
        if (!TextUtils.isEmpty(dn)) {
          final DrawableApplier drawableApplier = new DrawableApplier(attrId, dn, null, false, 0);

          theme.putStyle(attrId, drawableApplier);
          return;
        }
      }
    }
  }

  /**
   * Accepts one, two or four space-separated dp values: "8" for all sides, "8 4" for left and
   * right and then top and bottom, or "l t r b" for each side. A "-1" token stays -1, which keeps
   * the view's padding; other tokens are converted to pixels. Any other count, or an empty string,
   * gives null.
   */
  private static Rect parsePadding(final String paddingStr, final String jsonKey) {
    if (!TextUtils.isEmpty(paddingStr)) {
      final String[] paddingValues = TextUtils.split(paddingStr, " ");
      final Rect rect;

      int left, top, right, bottom;
      if (paddingValues.length == 1) {
        left = top = right = bottom = "-1".equals(paddingValues[0]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[0]));
        rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
      } else if (paddingValues.length == 2) {
        left = right = "-1".equals(paddingValues[0]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[0]));
        top = bottom = "-1".equals(paddingValues[1]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[1]));
        rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
      } else if (paddingValues.length == 4) {
        left = "-1".equals(paddingValues[0]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[0]));
        top = "-1".equals(paddingValues[1]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[1]));
        right = "-1".equals(paddingValues[2]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[2]));
        bottom = "-1".equals(paddingValues[3]) ? -1 : DensityUtil.dpToPx(Float.valueOf(paddingValues[3]));

        rect = new Rect();
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
      }
    }

    return null;
  }

  /**
   * An object value is built into a ColorStateList in the priority order pressed, selected,
   * disabled, then normal as the catch-all; a string value is stored as a single parsed color
   * attribute.
   */
  public static void applyColorStyle(final ViewTheme theme, final String selector, JSONObject styleObj, final int attrId, final String jsonKey) {
    final Object colorStyleObject = styleObj.opt(jsonKey);
    if (colorStyleObject != null) {
      if (colorStyleObject instanceof JSONObject) {
        final JSONObject s = (JSONObject) colorStyleObject;

        final String normal = s.optString("normal", null);
        final String pressed = s.optString("pressed", null);
        final String selected = s.optString("selected", null);
        final String disabled = s.optString("disabled", null);

        ColorStateList colorStateList = null;
        final List<int[]> stateSet = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        Integer color;

        color = (pressed != null) ? parseColor(pressed) : null;
        if (color != null) {
          stateSet.add(new int[]{android.R.attr.state_pressed});
          colors.add(color);
        }

        color = (selected != null) ? parseColor(selected) : null;
        if (color != null) {
          stateSet.add(new int[]{android.R.attr.state_selected});
          colors.add(color);
        }

        color = (disabled != null) ? parseColor(disabled) : null;
        if (color != null) {
          stateSet.add(new int[]{-android.R.attr.state_enabled});
          colors.add(color);
        }

        // empty state set matches any state, so it is added last
        color = (normal != null) ? parseColor(normal) : null;
        if (color != null) {
          stateSet.add(new int[]{});
          colors.add(color);
        }

        // Only colors that parsed are listed, so states and colorTable stay the same length and
        // line up by index.
        if (!stateSet.isEmpty()) {
          final int[][] states = stateSet.toArray(new int[stateSet.size()][]);

          final int[] colorTable = new int[colors.size()];
          for (int i = 0; i < colors.size(); i += 1) {
            colorTable[i] = colors.get(i);
          }

          colorStateList = new ColorStateList(states, colorTable);
        }

        if (colorStateList != null) {
          final ColorTintApplier applier = new ColorTintApplier(attrId, colorStateList);
          theme.putStyle(attrId, applier);
          return;
        }
      } else {
        final String color = asString(colorStyleObject);

        if (!TextUtils.isEmpty(color)) {
          try {
            // A color string that cannot be parsed throws, is dropped by the empty catch, and
            // leaves the attribute unset.
            theme.putAttr(false, attrId, Color.parseColor(color));
            return;
          } catch (Exception e) {
          }
        }
      }
    }
  }

  public static void applyBackgroundStyle(final ViewTheme theme, final String selector, JSONObject styleObj, final int attrId, final String jsonKey) {
    Object colorStyle = styleObj.opt(jsonKey);
    if (colorStyle instanceof String) {
      String bg = (String) colorStyle;
      if (!TextUtils.isEmpty(bg)) {
        try {
          theme.putAttr(false, attrId, Color.parseColor(bg));
          return;
        } catch (Exception e) {
        }
      }
    } else if (colorStyle instanceof JSONObject) {
      // Object values are used only for the background color attribute and are ignored for other
      // ids.
      if (attrId == AppResources.AttrIds.thk_background_color) {

        final JSONObject s = (JSONObject) colorStyle;

        final HashMap<String, String> drawables = new HashMap<>();
        String dn;

        // 공통
        dn = s.optString("normal");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("normal", dn);
        }

        dn = s.optString("pressed");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("pressed", dn);
        }

        dn = s.optString("selected");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("selected", dn);
        }

        dn = s.optString("disabled");
        if (!TextUtils.isEmpty(dn)) {
          drawables.put("disabled", dn);
        }

        final String paddingStr = s.optString("padding");
        final Rect padding = parsePadding(paddingStr, jsonKey);

        // Unlike applyDrawableStyle, even one entry stays in the state map, because the values are
        // color strings that DrawableApplier builds into ColorDrawables only through the map path;
        // for example {"normal": "#fff"} becomes a one-entry state list, not a file name.
        if (!drawables.isEmpty()) {
          // Tiling and flags do not apply to color backgrounds, so they are fixed at false and 0.
          final DrawableApplier drawableApplier = new DrawableApplier(attrId, drawables, padding, false, 0);
          theme.putStyle(attrId, drawableApplier);
        }
      }
    }
  }

  /**
   * Values that are not strings, such as numbers, are turned into their string form; null gives
   * null.
   */
  private static String asString(final Object o) {
    if (o instanceof String) {
      return (String) o;
    } else if (o != null) {
      return String.valueOf(o);
    }
    return null;
  }

  /**
   * Returns null when the string is not a valid color, so callers can skip that state.
   */
  private static Integer parseColor(final String colorName) {
    try {
      return Color.parseColor(colorName);
    } catch (Exception err) {
    }
    return null;
  }
}
