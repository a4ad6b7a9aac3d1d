/*
 * Builds and shows ready-made AppCompat dialogs. The overloads chain down to one builder method
 * per kind, turning resource ids into strings, and null titles or listeners into no title or a
 * button that only dismisses. Besides alerts, confirms, lists, single-choice and custom-view
 * dialogs, it builds a progress dialog whose text and bar carry android.R ids that ProgressHolder
 * later finds. A color picker and pickUnusedColor share one palette in which 0 means no color.
 */
package com.draroza.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.AppResources;
import com.draroza.base.common.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class Dialogs {
    /**
     * Palette of the color picker; 0 stands for "no custom color".
     */
    private static final Integer[] COLORS = {0, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF00897B,
            0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41, 0xFF757575, 0xFF000000, 0xFFFFFFFF};

    /**
     * Receives the picker outcome: true with the tapped palette entry, or false with the color the
     * picker was opened with, so a cancel can keep the old value.
     */
    public interface ColorSelectedListener {
        void onColorSelected(boolean positiveResult, int color);
    }

    /**
     * One OK button with no listener, so tapping it only dismisses.
     */
    public static AlertDialog showAlert(Context context, CharSequence message) {
        return showAlert(context, message, null);
    }

    public static AlertDialog showAlert(Context context, int messageId, OnClickListener okListener) {
        return showAlert(context, context.getString(messageId), okListener);
    }

    public static AlertDialog showAlert(Context context, CharSequence message, OnClickListener okListener) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(AppResources.Strings.ok, okListener).show();
    }

    /**
     * The wrapping listeners call both runnables unconditionally, so neither may be null.
     */
    public static AlertDialog showConfirm(Context context, int messageId, final Runnable cancelAction, final Runnable okAction) {
        return showConfirm(context, messageId, (dialog, which) -> cancelAction.run(), (dialog, which) -> okAction.run());
    }

    public static AlertDialog showConfirm(Context context, int messageId, OnClickListener cancelListener, OnClickListener okListener) {
        return showConfirm(context, null, context.getString(messageId), cancelListener, okListener);
    }

    public static AlertDialog showConfirm(Context context, CharSequence message, OnClickListener cancelListener, OnClickListener okListener) {
        return showConfirm(context, null, message, cancelListener, okListener);
    }

    /**
     * A null title leaves the title out, and a null listener makes that button only dismiss.
     */
    public static AlertDialog showConfirm(Context context, CharSequence title, CharSequence message,
                                          OnClickListener cancelListener, OnClickListener okListener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(AppResources.Strings.cancel, cancelListener)
                .setPositiveButton(AppResources.Strings.ok, okListener).show();
    }

    public static AlertDialog showListDialog(Context context, CharSequence[] items, OnClickListener listener) {
        return showListDialog(context, null, items, listener);
    }

    /**
     * Tapping a row dismisses the dialog and passes the row index as which.
     */
    public static AlertDialog showListDialog(Context context, CharSequence title, CharSequence[] items, OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).show();
    }

    /**
     * A checkedItem of -1 preselects nothing. A choice tap does not dismiss, so the listener must
     * dismiss when done. Cancel only closes.
     */
    public static AlertDialog showSingleChoiceDialog(Context context, CharSequence title, CharSequence[] items,
                                                     int checkedItem, OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, checkedItem, listener)
                .setNegativeButton(AppResources.Strings.cancel, null).show();
    }

    /**
     * OK dismisses the dialog after okListener runs, so read the view's state inside okListener.
     */
    public static AlertDialog showViewDialog(Context context, CharSequence title, View view, OnClickListener okListener) {
        return new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setNegativeButton(AppResources.Strings.cancel, null)
                .setPositiveButton(AppResources.Strings.ok, okListener).show();
    }

    public static AlertDialog showProgressDialog(Context context) {
        // Untitled and without a Cancel button.
        return showProgressDialog(context, null, 0);
    }

    public static AlertDialog showProgressDialog(Context context, OnClickListener cancelListener, int titleId) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityUtil.dpToPx(context, 24);
        layout.setPadding(padding, padding, padding, padding);
        TextView loadingText = new TextView(context);
        // These android.R ids let ProgressHolder find the text and the bar in the shown dialog.
        loadingText.setId(android.R.id.text1);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(android.R.id.progress);
        // Starts indeterminate; ProgressHolder can switch it to determinate.
        progressBar.setIndeterminate(true);
        layout.addView(loadingText);
        layout.addView(progressBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
        // A titleId of 0 means no title.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        // Without a listener there is no Cancel button.
        if (cancelListener != null) {
            builder.setNegativeButton(AppResources.Strings.cancel, cancelListener);
        }
        return builder.show();
    }

    public static AlertDialog showColorPicker(Context context, final int color, final ColorSelectedListener listener) {
        // Each palette row is 40dp high.
        final int height = DensityUtil.dpToPx(context, 40);
        // Resource 0 is never inflated, because getView builds plain Views itself.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context, 0, COLORS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; only their height and background are set.
                View view = convertView != null ? convertView : new View(getContext());
                view.setMinimumHeight(height);
                view.setBackgroundColor(COLORS[position]);
                return view;
            }
        };
        return new AlertDialog.Builder(context)
                .setAdapter(adapter, (dialog, which) -> listener.onColorSelected(true, COLORS[which]))
                .setNegativeButton(AppResources.Strings.cancel, (dialog, which) -> listener.onColorSelected(false, color))
                .show();
    }

    /**
     * Picks at random among the non-zero palette entries that are absent from usedColors. For
     * example, with usedColors empty, each of the 13 non-zero entries can come back. At least one
     * entry must stay unused, since Random.nextInt(0) throws IllegalArgumentException.
     */
    public static int pickUnusedColor(int[] usedColors) {
        List<Integer> unused = new ArrayList<>();
        for (int color : COLORS) {
            // 0 starts out marked as used, so it is never picked.
            boolean used = color == 0;
            for (int usedColor : usedColors) {
                // Duplicates in usedColors do no harm, because the flag only turns on.
                used |= usedColor == color;
            }
            if (!used) {
                unused.add(color);
            }
        }
        return unused.get(new Random().nextInt(unused.size()));
    }

    /**
     * Finds the views of a dialog from showProgressDialog by their android.R ids. For a dialog
     * without those views the bar is null, and every call on it fails.
     */
    public static final class ProgressHolder {
        public final TextView loadingText;
        private final ProgressBar progressBar;

        public ProgressHolder(Dialog dialog, boolean determinate) {
            loadingText = dialog.findViewById(android.R.id.text1);
            progressBar = dialog.findViewById(android.R.id.progress);
            // With determinate true, the bar shows setProgress values on its range, which is 0 to
            // 100 by default.
            progressBar.setIndeterminate(!determinate);
        }

        public void setProgress(int progress) {
            progressBar.setProgress(progress);
        }
    }
}
