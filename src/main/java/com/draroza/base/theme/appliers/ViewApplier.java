/*
 * Lets a theme apply one stored style to a view.
 */
package com.draroza.base.theme.appliers;

import android.view.View;

public interface ViewApplier {
  boolean apply(View target, DrawableCache drawableCache);
}
