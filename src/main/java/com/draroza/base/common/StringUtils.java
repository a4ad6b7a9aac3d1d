/*
 * Null-safe emptiness checks. hasText also rejects text that is only whitespace, so "  " is not
 * empty yet has no text.
 */
package com.draroza.base.common;

import android.text.TextUtils;

public final class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    public static boolean hasText(CharSequence text) {
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }
}
