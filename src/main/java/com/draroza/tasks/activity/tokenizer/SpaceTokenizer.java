/*
 * Splits text at spaces for a MultiAutoCompleteTextView, so each word can be completed on its own
 * and a completed word gets a trailing space.
 */
package com.draroza.tasks.activity.tokenizer;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public final class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public final int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the nearest space before the cursor, or to 0; e.g. "buy milk"
        // with cursor 8 gives 4.
        int start = cursor;
        while (start > 0 && text.charAt(start - 1) != ' ') {
            --start;
        }
        while (start < cursor && text.charAt(start) == ' ') {
            ++start;
        }
        return start;
    }

    @Override
    public final int findTokenEnd(CharSequence text, int cursor) {
        // Returns the first space at or after the cursor, or the length; e.g. "buy milk" with
        // cursor 1 gives 3.
        int length = text.length();
        while (cursor < length) {
            if (text.charAt(cursor) == ' ') {
                return cursor;
            }
            ++cursor;
        }
        return length;
    }

    @Override
    public final CharSequence terminateToken(CharSequence text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            --end;
        }
        if (end > 0 && text.charAt(end - 1) == ' ') {
            return text;
        }
        // Spanned input keeps its formatting: its spans are copied onto the new string at the same
        // offsets, and the added space stays unstyled.
        if (text instanceof Spanned) {
            SpannableString spannableString = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannableString, 0);
            return spannableString;
        }
        return text + " ";
    }
}
