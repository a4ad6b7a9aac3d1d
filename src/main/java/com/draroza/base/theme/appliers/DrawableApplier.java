/*
 * Resolves a drawable from theme files or color strings and installs it on a view according to the
 * theme attribute: as a background (or a CheckBox button), an image, a FrameLayout foreground, or
 * a TextView compound drawable. Each applier holds either one file name or a map from state names
 * ("pressed", "selected", "disabled", "checked", "normal") to file names or colors. load turns
 * that into a Drawable through the DrawableCache, which caches by applier instance so repeated
 * apply calls reuse the built state. Optional padding is applied after the drawable is set.
 */
package com.draroza.base.theme.appliers;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroza.base.AppResources;

import java.util.HashMap;

public final class DrawableApplier implements ViewApplier {

  /**
   * Bit flags read by the text-drawable branch: FLAG_USE clears the text, and the others pick the
   * sides that get the drawable; for example flags 0x3 clears the text and puts the drawable on
   * the left only.
   */
  public static final int FLAG_USE = 0x1;
  public static final int FLAG_LEFT = 0x2;
  public static final int FLAG_TOP = 0x4;
  public static final int FLAG_RIGHT = 0x8;
  public static final int FLAG_BOTTOM = 0x10;

  private final int attrId;
  private final String drawableName;
  private final HashMap<String, String> stateDrawables;
  private boolean repeat;

  /**
   * Padding in pixels; a side of -1 keeps the view's current padding for that side, and null means
   * the padding is not changed.
   */
  private Rect padding;
  private final int flags;

  private boolean hasFlag(final int flag) {
    return (flags & flag) > 0;
  }

  /**
   * Single-drawable form: drawableName is a file name loaded through DrawableCache.loadDrawable.
   */
  public DrawableApplier(final int attrId, final String drawableName, Rect padding, boolean repeat, int flags) {
    this.attrId = attrId;
    this.drawableName = drawableName;
    this.stateDrawables = null;
    this.padding = padding;
    this.repeat = repeat;
    this.flags = flags;
  }

  /**
   * State form: keys are state names, and values are file names, or color strings when attrId is
   * thk_background_color.
   */
  public DrawableApplier(final int attrId, final HashMap<String, String> stateDrawables, Rect padding, boolean repeat, final int flags) {
    this.attrId = attrId;
    this.drawableName = null;
    this.stateDrawables = stateDrawables;
    this.padding = padding;
    this.repeat = repeat;
    this.flags = flags;
  }

  @Override public final boolean apply(final View target, final DrawableCache drawableCache) {
    final Drawable drawable = load(drawableCache);

    if (drawable != null) {
      if (attrId == AppResources.AttrIds.thk_background_drawable || attrId == AppResources.AttrIds.thk_background_color) {
        // On a CheckBox the background attributes replace the check button graphic rather than the
        // view background.
        if (target instanceof CheckBox) {
          ((CheckBox) target).setButtonDrawable(drawable);
        } else {
          target.setBackgroundDrawable(drawable);
        }

        applyPadding(target);

        return true;
      } else if (attrId == AppResources.AttrIds.thk_image_drawable) {
        // Views that are not images fall back to showing the drawable as their background.
        if (target instanceof ImageView) {
          ((ImageView) target).setImageDrawable(drawable);
        } else {
          target.setBackgroundDrawable(drawable);
        }

        applyPadding(target);

        return true;
      } else if (attrId == AppResources.AttrIds.thk_foreground_drawable) {
        if (target instanceof FrameLayout) {
          ((FrameLayout) target).setForeground(drawable);

          applyPadding(target);

          return true;
        }
      } else if (attrId == AppResources.AttrIds.thk_text_drawable) {
        if (target instanceof TextView) {
          final TextView textView = (TextView) target;
          if (hasFlag(DrawableApplier.FLAG_USE)) {
            // clear text.
            textView.setText("");
          }

          // The same drawable instance is placed on every flagged side; unflagged sides are
          // cleared to null.
          textView.setCompoundDrawablesWithIntrinsicBounds(
              hasFlag(FLAG_LEFT) ? drawable : null,
              hasFlag(FLAG_TOP) ? drawable : null,
              hasFlag(FLAG_RIGHT) ? drawable : null,
              hasFlag(FLAG_BOTTOM) ? drawable : null);

          if (padding != null) {
            // Only padding.left is used, as the gap between the text and the compound drawables.
            textView.setCompoundDrawablePadding(padding.left);
          }
        }
      }
    }

    return false;
  }

  /**
   * Overrides only the sides that are not -1; for example padding (16, -1, 16, -1) on a view
   * padded 4 on all sides gives 16, 4, 16, 4.
   */
  private void applyPadding(final View target) {
    if (padding != null) {
      int p_left = target.getPaddingLeft();
      int p_top = target.getPaddingTop();
      int p_right = target.getPaddingRight();
      int p_bottom = target.getPaddingBottom();
      if (padding.left != -1) p_left = padding.left;
      if (padding.top != -1) p_top = padding.top;
      if (padding.right != -1) p_right = padding.right;
      if (padding.bottom != -1) p_bottom = padding.bottom;
      target.setPadding(p_left, p_top, p_right, p_bottom);
    }
  }

  /**
   * Returns a fresh drawable from the cached constant state when there is one; otherwise builds it
   * and stores it. A file that fails to load yields null and is not cached, so later calls retry
   * the load.
   */
  public final Drawable load(final DrawableCache drawableCache) {
    Drawable drawable = drawableCache.getCached(this);
    if (drawable == null) {
      if (drawableName != null) {
        drawable = drawableCache.loadDrawable(drawableName, repeat);
        if (drawable != null) {
          // cache it
          drawableCache.putCached(this, drawable);
        }
      } else if (stateDrawables != null) {
        // Background color maps hold color strings, not file names, so they are built as
        // ColorDrawables instead of being loaded from files.
        if (attrId == AppResources.AttrIds.thk_background_color) {
          drawable = buildColorStateDrawable();
          drawableCache.putCached(this, drawable);
        } else {
          drawable = buildDrawableStateList(drawableCache);
          drawableCache.putCached(this, drawable);
        }
      }
    }
    return drawable;
  }

  /**
   * StateListDrawable uses the first entry whose state set matches, so the order sets priority:
   * pressed beats selected, which beats disabled. Empty or unparseable colors are skipped.
   */
  private Drawable buildColorStateDrawable() {
    final StateListDrawable stateListDrawable = new StateListDrawable();

    String c_name;

    c_name = stateDrawables.get("pressed");
    if (!TextUtils.isEmpty(c_name)) {
      final Integer color = parseColor(c_name);
      if (color != null) {
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
      }
    }

    c_name = stateDrawables.get("selected");
    if (!TextUtils.isEmpty(c_name)) {
      final Integer color = parseColor(c_name);
      if (color != null) {
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
      }
    }

    c_name = stateDrawables.get("disabled");
    if (!TextUtils.isEmpty(c_name)) {
      final Integer color = parseColor(c_name);
      if (color != null) {
        // A negative attribute matches when that state is off, so this entry applies to views that
        // are not enabled.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(color));
      }
    }

    c_name = stateDrawables.get("normal");
    if (!TextUtils.isEmpty(c_name)) {
      final Integer color = parseColor(c_name);
      if (color != null) {
        // empty state set matches any state, so it is added last
        stateListDrawable.addState(new int[]{}, new ColorDrawable(color));
      }
    }

    return stateListDrawable;
  }

  /**
   * Returns null instead of throwing when Color.parseColor does not accept the string.
   */
  private static Integer parseColor(final String colorName) {
    try {
      return Color.parseColor(colorName);
    } catch (Exception err) {
    }
    return null;
  }

  /**
   * Uses the same order as the color version, with an extra "checked" entry; names whose file
   * cannot be loaded are skipped.
   */
  private StateListDrawable buildDrawableStateList(final DrawableCache drawableCache) {
    final StateListDrawable listDrawable = new StateListDrawable();

    String d_name;
    Drawable d;

    d_name = stateDrawables.get("pressed");
    if (d_name != null) {
      d = drawableCache.loadDrawable(d_name, repeat);
      if (d != null) {
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, d);
      }
    }

    d_name = stateDrawables.get("selected");
    if (d_name != null) {
      d = drawableCache.loadDrawable(d_name, repeat);
      if (d != null) {
        listDrawable.addState(new int[]{android.R.attr.state_selected}, d);
      }
    }

    d_name = stateDrawables.get("disabled");
    if (d_name != null) {
      d = drawableCache.loadDrawable(d_name, repeat);
      if (d != null) {
        listDrawable.addState(new int[]{-android.R.attr.state_enabled}, d);
      }
    }

    boolean hasState = false;
    d_name = stateDrawables.get("checked");
    if (d_name != null) {
      d = drawableCache.loadDrawable(d_name, repeat);
      if (d != null) {
        listDrawable.addState(new int[]{android.R.attr.state_checked}, d);
        hasState = true;
      }
    }

    d_name = stateDrawables.get("normal");
    if (d_name != null) {
      d = drawableCache.loadDrawable(d_name, repeat);
      if (d != null) {
        // When a checked drawable exists, normal becomes the unchecked state; for example
        // {checked: a, normal: b} gives checked to a and not checked to b.
        if (hasState) {
          listDrawable.addState(new int[]{-android.R.attr.state_checked}, d);
        } else {
          // empty state set matches any state, so it is added last
          listDrawable.addState(new int[]{}, d);
        }
      }
    }

    return listDrawable;
  }
}
