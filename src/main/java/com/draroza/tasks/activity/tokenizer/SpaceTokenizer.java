package com.draroza.tasks.activity.tokenizer;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public final class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public final int findTokenStart(CharSequence charSequence, int n) {
        int n2 = n;
        while (n2 > 0 && charSequence.charAt(n2 - 1) != ' ') {
            --n2;
        }
        while (n2 < n && charSequence.charAt(n2) == ' ') {
            ++n2;
        }
        return n2;
    }

    @Override
    public final int findTokenEnd(CharSequence charSequence, int n) {
        int n2 = charSequence.length();
        while (n < n2) {
            if (charSequence.charAt(n) == ' ') {
                return n;
            }
            ++n;
        }
        return n2;
    }

    @Override
    public final CharSequence terminateToken(CharSequence charSequence) {
        int n = charSequence.length();
        while (n > 0 && charSequence.charAt(n - 1) == ' ') {
            --n;
        }
        if (n > 0 && charSequence.charAt(n - 1) == ' ') {
            return charSequence;
        }
        if (charSequence instanceof Spanned) {
            SpannableString spannableString = new SpannableString(charSequence + " ");
            TextUtils.copySpansFrom((Spanned) charSequence, 0, charSequence.length(), Object.class, spannableString, 0);
            return spannableString;
        }
        return charSequence + " ";
    }
}
