/*
 * Converts dp to pixels as round(dp × density), using either the system display metrics or a given
 * context's.
 */
package com.draroza.base.common;

import android.content.Context;
import android.content.res.Resources;

public final class DensityUtil {
    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPx(float dp) {
        // For example, 3 dp at density 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
