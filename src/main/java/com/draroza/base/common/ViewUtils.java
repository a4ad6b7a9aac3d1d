/*
 * View lookups and null-safe visibility switches (hidden means GONE).
 */
package com.draroza.base.common;

import android.app.Activity;
import android.view.View;

public final class ViewUtils {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) root.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static void show(View view) {
        setVisible(view, true);
    }

    public static void hide(View view) {
        setVisible(view, false);
    }

    /**
     * A null view is ignored. Hidden means GONE, so unlike INVISIBLE the view also gives up its
     * layout space.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
