/*
 * Collects settings for a one-field text input dialog through chained setters and public fields.
 * create() then builds an AlertDialog around an inflated layout, applies text, hint, line and
 * length limits to its EditText, shows the dialog and returns it. Button handlers are attached
 * only after show(). The positive button checks the text before passing it to inputListener or
 * okListener. Showing the keyboard is deferred through UiThread and guarded, so it happens only
 * when the dialog is showing and the field has focus.
 */
package com.draroza.base.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.AppResources;
import com.draroza.base.common.StringUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.task.UiThread;
import com.draroza.tasks.R;

/**
 * InputDialog Builder
 */
public final class InputDialogBuilder {
    /**
     * 확인 버튼을 누르면 입력값을 전달받는 리스너
     */
    public interface OkListener {
        /**
         * Receives the field's text once the empty check passes; the dialog is dismissed right
         * after this returns.
         */
        void onOk(String inputText);
    }

    /**
     * Takes priority over OkListener and also receives the dialog. The builder does not dismiss
     * the dialog in this case, so the listener decides when to close it.
     */
    public interface InputListener {
        void onInput(Dialog dialog, String inputText);
    }

    final Context context;
    private String message;
    private String hint;
    public String title;
    public String text;
    /**
     * When false, an empty field shows a toast and keeps the dialog open instead of calling any
     * listener.
     */
    boolean allowEmpty = false;
    /**
     * Zero or less leaves the layout's own line setting; 1 also switches the field to single-line
     * mode.
     */
    public int maxLines;
    /**
     * Zero or less adds no length filter.
     */
    private int maxLength;
    public OkListener okListener;
    public InputListener inputListener;

    public InputDialogBuilder(Context context) {
        this.context = context;
    }

    public final InputDialogBuilder setTitle(int stringResourceId) {
        this.title = context.getString(stringResourceId);
        return this;
    }

    public final InputDialogBuilder setText(String defaultText) {
        this.text = defaultText;
        return this;
    }

    public final InputDialogBuilder setDefaultHint() {
        this.hint = context.getString(R.string.hint_search);
        return this;
    }

    public final InputDialogBuilder setSingleLine() {
        this.maxLines = 1;
        return this;
    }

    public final InputDialogBuilder setOkListener(OkListener listener) {
        this.okListener = listener;
        return this;
    }

    public final Dialog create() {
        /* Inflate custom layout */
        @SuppressLint("InflateParams")
        View root = LayoutInflater.from(context).inflate(AppResources.Layouts.input_dialog, null);


        // Both buttons get null listeners here because the real handlers are attached after
        // show(). Title and message are set only when non-empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(AppResources.Strings.ok, null)
                .setNegativeButton(AppResources.Strings.cancel, null);
        if (StringUtils.isNotEmpty(title)) {
            builder.setTitle(title);
        }
        if (StringUtils.isNotEmpty(message)) {
            builder.setMessage(message);
        }

        final AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes();

        dialog.getWindow().setGravity(Gravity.TOP);
        final EditText editText = root.findViewById(AppResources.AttrIds.editText);
        if (StringUtils.isNotEmpty(text)) {
            editText.setText(text);
        }

        // the hint is set only if it has at least one non-whitespace character
        boolean blankHint = true;
        if (hint != null) {
            for (int i = 0; i < hint.length(); i++) {
                if (!Character.isWhitespace(hint.charAt(i))) {
                    blankHint = false;
                    break;
                }
            }
        }
        if (!blankHint) {
            editText.setHint(hint);
        }
        if (maxLines > 0) {
            editText.setMaxLines(maxLines);
            editText.setSingleLine(maxLines == 1);
        }
        if (maxLength > 0) {
            // setFilters replaces any filters the layout declared with this single length cap.
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
        }

        dialog.setCanceledOnTouchOutside(true);
        // Queued before show() and checked again inside showKeyboard, so the keyboard opens only
        // if, by the time it runs, the dialog is showing and the field has focus.
        UiThread.post(() -> showKeyboard(dialog, editText));
        editText.requestFocus();
        dialog.show();

        // getButton returns the buttons only after show() has built the dialog's views, which is
        // why this follows show(). Setting the button's own click listener bypasses AlertDialog's
        // automatic dismiss, so the dialog stays open unless dismiss() is called.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = editText.getText().toString();
                        if (!allowEmpty && TextUtils.isEmpty(text)) {
                            ToastHelper.show(AppResources.Strings.input_value_empty);
                            return;
                        }
                        if (inputListener != null) {
                            inputListener.onInput(dialog, text);
                            return;
                        }
                        if (okListener != null) {
                            okListener.onOk(text);
                        }
                        dialog.dismiss();
                    }
                });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        return dialog;
    }

    /**
     * Opens the soft keyboard and puts the cursor after the last character, so preset text can be
     * extended. Does nothing if the dialog closed or focus moved first.
     */
    private void showKeyboard(final AlertDialog dialog, final EditText editText) {
        if (dialog.isShowing() && editText.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            editText.setSelection(editText.getText().length());
        }
    }
}
