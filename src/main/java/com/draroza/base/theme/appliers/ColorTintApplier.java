/*
 * Applies a ColorStateList to a view according to the theme attribute it was built for: image tint
 * on an ImageView, text color on a TextView, or background tint on any view. apply returns true
 * when the attribute and view type matched and the color was set, and false otherwise.
 */
package com.draroza.base.theme.appliers;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroza.base.AppResources;

public final class ColorTintApplier implements ViewApplier {

  /**
   * Theme attribute id from AppResources.AttrIds; it selects which of the three branches apply
   * takes.
   */
  private final int attrId;
  public final ColorStateList tint;

  public ColorTintApplier(final int attrId, final ColorStateList tint) {
    this.attrId = attrId;
    this.tint = tint;
  }

  @Override public final boolean apply(final View target, final DrawableCache drawableCache) {
    if (attrId == AppResources.AttrIds.thk_image_tint_color || attrId == AppResources.AttrIds.thk_image_tint_color_list) {
      if (target instanceof ImageView) {
        // Before Lollipop there is no tint list, so only the default color is applied as a
        // SRC_ATOP filter and the per-state colors are lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          ((ImageView) target).setImageTintList(tint);
        } else {
          //noinspection deprecation
          ((ImageView) target).setColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
        }
        return true;
      }
    } else if (attrId == AppResources.AttrIds.thk_text_color || attrId == AppResources.AttrIds.thk_text_color_list) {
      if (target instanceof TextView) {
        ((TextView) target).setTextColor(tint);
        return true;
      }
    } else if (attrId == AppResources.AttrIds.thk_background_tint_color || attrId == AppResources.AttrIds.thk_background_tint_color_list) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // SRC_ATOP makes the tint replace the background's colors while keeping its alpha shape.
        target.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        target.setBackgroundTintList(tint);
      } else {
        final Drawable background = target.getBackground();
        if (background != null) {
          // A plain color background is recolored directly; other drawables are mutated first so
          // the filter does not spread to drawables sharing the same state.
          if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(tint.getDefaultColor());
          } else {
            //noinspection deprecation
            background.mutate().setColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
          }
        }
      }
      return true;
    }
    return false;
  }
}
